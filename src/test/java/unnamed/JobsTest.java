package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// One short test a job (shared/JOBS.md), played in order on the running game
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	@Test
	public void job01Start()
	{
		assertEquals("main", Play.form().name);
		Play.key('2');
		assertEquals("help", Play.form().name);
		Play.key(-7);
		assertEquals("main", Play.form().name);
		Play.key('3');
		assertEquals("about", Play.form().name);
		Play.key(-7);
		assertSame(GameScreen.mainMenuForm, Play.form());
	}

	@Test
	public void job07Forms()
	{
		final Form form = Play.show("<form nm=\"t7\" tl=\"T\" open=\"got = 0;\"><s>function onSend() { got = cmd; }</s><tb><tr><td w=\"50%\"><a cmd=\"m:kid\" hk=\"1\">.kid</a></td>"
				+ "<td al=\"c\"><a>cell</a></td></tr></tb><br/><a>name</a><i nm=\"who\" val=\"ann\"/><br/>"
				+ "<a nm=\"send\" cmd=\"ping\" oc=\"onSend\">.send</a><form nm=\"kid\" tl=\"K\"><a cmd=\"s:x\" hk=\"1\">.pick</a></form></form>");
		Play.sleep(200);
		MenuItem kid = (MenuItem) form.focused;
		Widget input = form.findByName("who");
		assertTrue(input.top > kid.top);
		Play.action(javax.microedition.lcdui.Canvas.DOWN);
		assertNotSame(kid, form.focused);
		Play.key('1');
		assertEquals("kid", Play.form().name);
		Play.key('1');
		assertSame(form, Play.form());
		MenuItem send = (MenuItem) form.findByName("send");
		Play.tap(send.left + 1, send.top + 1);
		assertSame(send, form.focused);
		Play.tap(send.left + 1, send.top + 1);
		assertEquals("ping:who=ann", form.getScript().lookup("got").getText());
		Play.key(-7);
		assertNull(Play.screen().currentForm);
	}

	@Test
	public void job08FormScripts()
	{
		Form form = Play.show("<form nm=\"t8\" open=\"n = 3;\"><s>function twice(x) { return x * 2; } s = \"ab,cde\";"
				+ "function onGo() { r = twice(n) + mod(7, 4); "
				+ "t = substr(s, idxOf(s, \",\") + 1, ssize(s)); a = new int[2][3]; a[1][2] = valueOf(\"12\"); "
				+ "z = asize(a) + a[1][2]; d = isDef(\"nothing\"); close(); }</s><a nm=\"go\" cmd=\"x\" oc=\"onGo\">.go</a></form>");
		Play.sleep(200);
		ExecutionContext script = form.getScript();
		script.execute("r = 0; t = 0; z = 0; d = 1; this is not a script");
		((MenuItem) form.findByName("go")).execute();
		assertEquals("9", script.lookup("r").getText());
		assertEquals("cde", script.lookup("t").getText());
		assertEquals("14", script.lookup("z").getText());
		assertEquals("false", script.lookup("d").getText());
		assertNull(Play.screen().currentForm);
	}

	@Test
	public void job13RecordStore()
	{
		GameData.saveBytes(new byte[] { 1, 2, 3 }, "job13b");
		assertArrayEquals(new byte[] { 1, 2, 3 }, GameData.loadBytes("job13b"));
		GameData.saveStrings(new String[] { "ann", "bob" }, "job13s");
		assertArrayEquals(new String[] { "ann", "bob" }, GameData.loadStrings("job13s", 2));
		GameData.deleteStore("job13s");
		assertNull(GameData.loadBytes("job13s"));
	}

	@Test
	public void job14WapDownload() throws Exception
	{
		// a web server on this machine: one answer a request, naming the X-Online-Host it was asked for
		final ServerSocket web = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final String[] host = new String[1];
		new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						Socket s = web.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						String body = in.readLine().indexOf("/wml") > 0 ? "<wml>" : "page";
						for (String line; (line = in.readLine()).length() > 0;)
						{
							if (line.startsWith("X-Online-Host: "))
							{
								host[0] = line.substring(15);
							}
						}
						s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
						s.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}.start();
		String here = "127.0.0.1:" + web.getLocalPort();
		System.setProperty("wap.gateway", here);
		WapDownloader page = new WapDownloader("http://game.example/page");
		page.startLoad();
		page.join();
		assertEquals(1, page.status);
		assertEquals("page", new String(page.result));
		assertEquals("game.example", host[0]);
		WapDownloader wml = new WapDownloader("http://" + here + "/wml", null, (byte) 1);
		wml.startLoad();
		wml.join();
		web.close();
		assertEquals(2, wml.status);
		assertEquals(3, wml.attempts);
	}
}
