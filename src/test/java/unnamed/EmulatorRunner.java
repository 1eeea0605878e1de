package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

import server.GameServer;

// Runs a test class the way MicroEmulator runs the game: the stand-in server starts, the
// MIDlet starts headless, and the test class is loaded again through the MIDlet's class loader,
// so that resources, Font, Image and the record store work and the statics are the running game's.
public class EmulatorRunner extends BlockJUnit4ClassRunner
{
	/**
	 * There is one emulator for the whole JVM, shared by every test class, so game statics carry
	 * over from one class to the next.
	 */
	private static ClassLoader loader;
	private final Class twin;

	public EmulatorRunner(Class c) throws InitializationError
	{
		super(c);
		try
		{
			// JUnit still finds the test methods on c; twin is the copy, loaded by the MIDlet's
			// loader, that actually runs.
			twin = start().loadClass(c.getName());
		}
		catch (Exception e)
		{
			throw new InitializationError(e);
		}
	}

	private static synchronized ClassLoader start() throws Exception
	{
		if (loader == null)
		{
			// Port 0 lets the server pick a free port. The property is set before the MIDlet
			// starts so the game reads it.
			System.setProperty("game.server", "socket://127.0.0.1:" + GameServer.start(0));
			Headless.main(new String[] { "main.MainMidlet" });
			// Headless.main returns before the MIDlet exists, so this polls until it does.
			while (MIDletBridge.getCurrentMIDlet() == null)
			{
				Thread.sleep(50);
			}
			// The loader is then given the test classes' location so it can load the tests
			// themselves.
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			((MIDletClassLoader) loader).addURL(EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation());
		}
		return loader;
	}

	// the annotations do not survive the emulator's instrumentation: the test runs by name
	protected Object createTest() throws Exception
	{
		return twin.newInstance();
	}

	protected Statement methodInvoker(final FrameworkMethod method, final Object test)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				// The method is looked up by name on twin, because the FrameworkMethod belongs to
				// the class from the system loader.
				Method m = twin.getMethod(method.getName());
				try
				{
					m.invoke(test);
				}
				catch (InvocationTargetException e)
				{
					// Unwrapping lets JUnit report the assertion failure itself, not the
					// reflection wrapper.
					throw e.getCause();
				}
			}
		};
	}
}
