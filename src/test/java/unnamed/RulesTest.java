package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

// The rules and error paths the jobs rest on
@RunWith(EmulatorRunner.class)
public class RulesTest
{
	private static String text(ExecutionContext script, String name)
	{
		return script.lookup(name).getText();
	}

	@Test
	public void scriptLanguage()
	{
		ExecutionContext s = new ExecutionContext();
		// sum = 1 + 2 + 4 + 5, since i == 3 takes the empty branch. p = 2 + 12 - 2. 'n' + 1 joins
		// as text. false && nothing never evaluates nothing. ssize(1234) counts 4 digits.
		s.load("function fact(n) { if (n <= 1) return 1; else return n * fact(n - 1); }"
				+ "function local() { tmp = 5; return tmp; }"
				+ "i = 0; sum = 0; while (i < 5) { i = i + 1; if (i == 3) { } else sum = sum + i; }"
				+ "p = 2 + 3 * 4 - (6 - 2) / 2; f = fact(5); l = local(); c = 'n' + 1;"
				+ "b = !(1 > 2) && (false || 3 >= 3); q = false && nothing; k = ssize(1234);");
		assertEquals("12", text(s, "sum"));
		assertEquals("12", text(s, "p"));
		assertEquals("120", text(s, "f"));
		assertEquals("5", text(s, "l"));
		// tmp is local to the function, so it is undefined after the call.
		assertNull(s.lookup("tmp"));
		assertEquals("n1", text(s, "c"));
		assertEquals("true", text(s, "b"));
		assertEquals("false", text(s, "q"));
		assertEquals("4", text(s, "k"));
		// errors stop the script, not the game
		s.execute("y = 1; x = ; y = 2;");
		s.invoke("missing");
		assertEquals("1", text(s, "y"));
	}

	// icons under 173 come from the 16x16 sheet, 173.. index frameMap, 5000.. are figures
	@Test
	public void frameIds()
	{
		GameData r = GameScreen.resources;
		Image image = Image.createImage(176, 220);
		int[] pixel = new int[1];
		// Icon 151 is under 173, so it is one 16x16 cell; (15, 15) is its last pixel.
		r.drawFrame(image.getGraphics(), 151, 0, 0, 0);
		assertEquals(16, r.getWidth(151));
		image.getRGB(pixel, 0, 1, 15, 15, 1, 1);
		assertEquals(0xC0C0C0, pixel[0] & 0xFFFFFF);
		// frameMap[186 - 173]: sheet 3, 9x8
		r.drawFrame(image.getGraphics(), 186, 40, 0, 0);
		assertEquals(8, r.getHeight(186));
		// Drawn at x 40, the pixel (48, 7) is the last column and row of the 9x8 frame.
		image.getRGB(pixel, 0, 1, 48, 7, 1, 1);
		assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
		// a figure's frame with an empty slot (frame 0, slot 10) measures its other parts
		r.drawFrame(image.getGraphics(), 6000, 80, 0, 0);
		assertEquals(16, r.getWidth(6000));
		assertEquals(32, r.getHeight(6000));
		// Figure frame 6000 is drawn at x 80. Its parts still give it 16x32 although slot 10 is
		// empty.
		image.getRGB(pixel, 0, 1, 88, 16, 1, 1);
		assertEquals(0x3050F0, pixel[0] & 0xFFFFFF);
	}

	// a lost connection shows message 33 and the main menu, on a new connection
	@Test
	public void lostConnection()
	{
		final NetworkConnection old = GameScreen.connection;
		// Closing the connection here plays the part of a lost one.
		old.close();
		assertTrue(new Play()
		{
			public boolean done()
			{
				return GameScreen.connection != old && GameScreen.state == 0 && noticed(GameData.getMessage(33));
			}
		}.within());
		assertSame(GameScreen.mainMenuForm, Play.screen().currentForm);
	}

	// a refused connection closes; a frame whose checksum fails closes the connection and is not delivered
	@Test
	public void brokenConnections() throws Exception
	{
		// Binding and closing gives a port that nothing listens on.
		ServerSocket none = new ServerSocket(0);
		final NetworkConnection refused = new NetworkConnection("socket://127.0.0.1:" + none.getLocalPort(), true);
		none.close();
		refused.send(0x06000000, "x");
		assertTrue(new Play()
		{
			public boolean done()
			{
				return refused.isClosed();
			}
		}.within());
		Method encrypt = NetworkConnection.class.getDeclaredMethod("encrypt", byte[].class);
		encrypt.setAccessible(true);
		// message code 29, its checksum byte changed
		byte[] frame = (byte[]) encrypt.invoke(new NetworkConnection(null, true), new byte[] { 0, 1, 0, 16, 0, 29 });
		frame[0]++;
		NetworkConnection c = new NetworkConnection(null, true);
		// The length is sent as two bytes with the high byte 0, so this only holds for frames
		// under 256 bytes.
		c.buffer.append(new byte[] { 0, (byte) frame.length });
		c.buffer.append(frame);
		try
		{
			// The IOException is expected; the checks are on the state it leaves.
			c.dispatchMessages();
		}
		catch (IOException e)
		{
		}
		assertTrue(c.isClosed());
		assertFalse(Play.noticed(GameData.getMessage(29)));
	}
}
