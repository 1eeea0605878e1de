/*
 * Plays the game through one session, from the main menu and login through walking, fighting,
 * menus, the world map and death, then checks inline forms, form scripts, the record store and
 * HTTP downloads. Each test starts from the state the one before it left, so the methods rely on
 * NAME_ASCENDING order. Tests act through Play's key, tap and pointer helpers, then poll shared
 * statics such as GameScreen.state, EntityList and TileMap with Play.within until the game catches
 * up.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// One short test a job, played in order on the running game
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	/**
	 * Keys 2 and 3 open the help and about forms, key code -7 closes each, and assertSame checks
	 * that the same main menu object comes back.
	 */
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
	public void job02Login()
	{
		Play.key('1');
		Form login = Play.form();
		assertEquals("login", login.name);
		((ImageNode) login.findByName("user")).value = "abc";
		((ImageNode) login.findByName("pwd")).value = "secret1";
		// As user abc the only result must be notice 26 with state still 0; as player1 the game
		// must reach state 4, show notice 22 and leave no form open.
		Play.key('1');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return noticed(GameData.getMessage(26));
			}
		}.within());
		assertEquals(0, GameScreen.state);
		((ImageNode) login.findByName("user")).value = "player1";
		Play.key('1');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return GameScreen.state == 4;
			}
		}.within());
		assertTrue(Play.noticed(GameData.getMessage(22)));
		assertNull(Play.screen().currentForm);
	}

	@Test
	public void job03EnterWorld()
	{
		Player hero = Play.hero();
		assertTrue(new Play()
		{
			public boolean done()
			{
				return EntityList.findEntityById(1001) != null;
			}
		}.within());
		assertEquals(1, hero.uid);
		// A standing hero has its target equal to its position, with targetY paired with layer and
		// targetX with heightLevel.
		assertEquals(hero.layer, hero.targetY);
		assertEquals(hero.heightLevel, hero.targetX);
		assertTrue(EntityList.entities.contains(hero));
		// Equal first and last indices prove the hero is in the list only once.
		assertEquals(EntityList.entities.indexOf(hero), EntityList.entities.lastIndexOf(hero));
		assertEquals(0, ((Unit) EntityList.findEntityById(101)).type);
		assertTrue(EntityList.findEntityById(102) instanceof NpcAlert);
		assertTrue(EntityList.findEntityById(103) instanceof Marker);
		assertTrue(EntityList.findEntityById(1001).selected);
		int width = Play.screen().screenWidth;
		int height = Play.screen().screenHeight;
		// frame() is row-major, so the pixel at x, y sits at index y * width + x, and the mask
		// drops the alpha byte.
		int[] pixels = Play.frame();
		// a shortcut cell's border, and the other player's team mark (sheet 4) over its head
		assertEquals(0x808080, pixels[(height - 19) * width + 11] & 0xFFFFFF);
		Unit other = (Unit) EntityList.findEntityById(101);
		// The mark's top row is the unit's screen y, raised by its label offset and lowered by one
		// text line.
		int top = other.getScreenY() - other.labelOffset + Cursor.lineHeight;
		assertEquals(0x00FFFF, pixels[top * width + other.getScreenX()] & 0xFFFFFF);
		// a byte table, as /spell.dat is read for the units
		assertArrayEquals(new byte[] { 1, 2, 3 }, GameData.readByteArray("/bytes.dat"));
	}

	@Test
	public void job04Walk()
	{
		final Player hero = Play.hero();
		// Start tile for the walks back; heightLevel is the row and layer the column, as arrives
		// expects.
		final short row = hero.heightLevel;
		final short col = hero.layer;
		int x = hero.tileX;
		int y = hero.tileY;
		int camera = TileMap.cameraX;
		Play.action(Canvas.RIGHT);
		assertTrue(hero.tileX > x);
		Play.sleep(500);
		// A tap takes screen coordinates, so map point 256, 136 is shifted by the camera; arrival
		// is checked at the tile that point maps to.
		Play.tap(256 - TileMap.cameraX, 136 - TileMap.cameraY);
		assertTrue(Play.arrives(TileMap.screenToTileY(256, 136), TileMap.screenToTileX(256, 136)));
		assertTrue(TileMap.cameraX < camera);
		// auto path (key 7) walks to the server's point beside the NPC, from two start tiles
		Unit npc = (Unit) EntityList.findEntityById(102);
		Play.key('7');
		// Arrival is the NPC's row and the column after its layer.
		assertTrue(Play.arrives(npc.heightLevel, npc.layer + 1));
		Play.tap(x - TileMap.cameraX, y - TileMap.cameraY);
		assertTrue(Play.arrives(row, col));
		Play.key('7');
		assertTrue(Play.arrives(npc.heightLevel, npc.layer + 1));
		Play.tap(x - TileMap.cameraX, y - TileMap.cameraY);
		assertTrue(Play.arrives(row, col));
		// the ground the view keeps, scrolled 40 times by 5 pixels (no divisor of its width) left or right, shows as drawn afresh
		final boolean[] same = new boolean[2];
		// Runs on the event thread, so no game paint falls between the camera moves and the ground
		// captures; results come back through same.
		Play.serially(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < 2; i++)
				{
					int x = TileMap.cameraX;
					int y = TileMap.cameraY;
					TileView.reset();
					for (int step = 0; step <= 40; step++)
					{
						// 2 * i - 1 is -1 on the first pass and +1 on the second, so at step 40
						// the camera is 200 pixels off in x and 80 in y.
						TileMap.setCamera(x + (2 * i - 1) * 5 * step, y + (2 * i - 1) * 2 * step);
					}
					int[] scrolled = Play.ground();
					// Resetting, then setting the camera to where it already is, draws the ground
					// from scratch as the reference.
					TileView.reset();
					TileMap.setCamera(TileMap.cameraX, TileMap.cameraY);
					same[i] = Arrays.equals(scrolled, Play.ground());
				}
			}
		});
		assertTrue(same[0]);
		assertTrue(same[1]);
	}

	@Test
	public void job05TargetAndFight()
	{
		final Unit wolf = Play.pick(1001);
		assertEquals(1001, wolf.uid);
		assertTrue(new Play()
		{
			public boolean done()
			{
				fire();
				return EntityList.findEntityById(1001) == null;
			}
		}.within());
		assertTrue(Play.hero().maxY < 100);
		// '#' while no target is set (as after the list was cleared) picks one
		EntityList.target = null;
		EntityList.selectNextTarget();
		assertNotNull(EntityList.target);
	}

	@Test
	public void job06NpcAndTargetMenus()
	{
		Play.pick(102);
		Play.fire();
		assertTrue(new Play()
		{
			public boolean done()
			{
				return form() != null;
			}
		}.within());
		// the NPC's bubble
		int[] frame = Play.frame();
		boolean bubble = false;
		for (int i = 0; i < frame.length; i++)
		{
			bubble |= (frame[i] & 0xFFFFFF) == 0xFFD067;
		}
		assertTrue(bubble);
		Play.key(-7);
		assertNull(Play.screen().currentForm);
		Play.pick(101);
		// Key code -6 on a player target opens leftMenu4, whose first leaf carries that player's
		// uid in its command.
		Play.key(-6);
		assertEquals("leftMenu4", Play.form().name);
		assertEquals("team:101", ((MenuItem) GroupNode.collectLeaves(Play.form(), null).elementAt(0)).command);
		Play.key(-7);
		// the wolf that came back: a monster has no target menu
		assertTrue(new Play()
		{
			public boolean done()
			{
				return EntityList.findEntityById(1002) != null;
			}
		}.within());
		Play.pick(1002);
		Play.key(-6);
		assertNull(Play.screen().currentForm);
		Play.pick(105);
		Play.key(-6);
		assertEquals("leftMenu5", Play.form().name);
		Play.key(-7);
		assertNull(Play.screen().currentForm);
		// soft keys that a device sends as 21 and 22 are held no more once released
		Play.screen().keyPressed(21);
		Play.screen().keyReleased(21);
		Play.screen().keyPressed(22);
		Play.screen().keyReleased(22);
		// 0x60000 covers bits 17 and 18 of keyState, both of which must be clear after the
		// releases.
		assertEquals(0, Play.screen().keyState & 0x60000);
		Play.sleep(200);
		Play.key(-7);
		assertNull(Play.screen().currentForm);
	}

	@Test
	public void job07Forms()
	{
		StringBuffer lines = new StringBuffer();
		// Fifteen filler lines push the far link below the first screen so that scrolling can be
		// checked.
		for (int i = 0; i < 15; i++)
		{
			lines.append("<a>line</a><br/>");
		}
		final Form form = Play.show("<form nm=\"t7\" tl=\"T\" open=\"got = 0;\"><s>function onSend() { got = cmd; }</s><tb><tr><td w=\"50%\"><a cmd=\"m:kid\" hk=\"1\">.kid</a></td>"
				+ "<td al=\"c\"><a>cell</a></td></tr></tb><br/><a>name</a><i nm=\"who\" val=\"ann\"/><br/>"
				+ "<a nm=\"send\" cmd=\"ping\" oc=\"onSend\">.send</a><br/>" + lines + "<a nm=\"far\" cmd=\"x\">.far</a><form nm=\"kid\" tl=\"K\"><a cmd=\"s:x\" hk=\"1\">.pick</a></form></form>");
		Play.sleep(200);
		MenuItem kid = (MenuItem) form.focused;
		Widget input = form.findByName("who");
		assertTrue(input.top > kid.top);
		Play.action(Canvas.DOWN);
		assertNotSame(kid, form.focused);
		// Hotkey 1 follows kid's m:kid command into the child form; there hotkey 1 runs s:x, which
		// must return to the parent.
		Play.key('1');
		assertEquals("kid", Play.form().name);
		Play.key('1');
		assertSame(form, Play.form());
		MenuItem send = (MenuItem) form.findByName("send");
		// The first tap only focuses send; the second runs it, and onSend stores cmd, which holds
		// ping plus the named input as who=ann.
		Play.tap(send.left + 1, send.top + 1);
		assertSame(send, form.focused);
		Play.tap(send.left + 1, send.top + 1);
		assertEquals("ping:who=ann", form.getScript().lookup("got").getText());
		Widget far = form.findByName("far");
		int top = far.top;
		Play.action(Canvas.DOWN);
		Play.action(Canvas.DOWN);
		assertTrue(far.top < top);
		// the scroll thumb, dragged twice, scrolls by the whole drag
		final int x = form.left + form.right - 4;
		Image image = Image.createImage(Play.screen().screenWidth, Play.screen().screenHeight);
		form.paint(image.getGraphics(), GameScreen.resources);
		int[] pixel = new int[1];
		int y = 0;
		// The check reads the pixel from the previous pass, so y stops one row below the first
		// thumb-coloured pixel, or at the image height if none is found.
		for (; y < image.getHeight() && (pixel[0] & 0xFFFFFF) != 0xFF609B; y++)
		{
			image.getRGB(pixel, 0, 1, x, y, 1, 1);
		}
		final int scrolled = far.top;
		// A press and two drags of 4 pixels each add up to 8, so far.top must end exactly 8 past
		// where it was.
		Play.screen().pointerPressed(x, y);
		Play.screen().pointerDragged(x, y + 4);
		Play.screen().pointerDragged(x, y + 8);
		Play.screen().pointerReleased(x, y + 8);
		assertTrue(new Play()
		{
			public boolean done()
			{
				return far.top == scrolled + 8;
			}
		}.within());
		Play.key(-7);
		assertNull(Play.screen().currentForm);
		// a small form sits a tenth of the screen in; a cell 100 wide or more shares the row;
		// a scrolling line wider than 128 pixels closes its form after scrolling twice
		Form small = Play.show("<form nm=\"t7s\" type=\"sm\"><tb><tr><td w=\"100\"><a nm=\"line\" pl=\"s\">a scrolling line of text that is wider than the screen</a></td></tr></tb></form>");
		assertEquals(Play.screen().getWidth() / 10, small.left);
		// 80% of the screen, measured in 12-pixel characters and scaled to the font
		assertEquals(24 + (Play.screen().getWidth() * 80 / 100 - 24) * Cursor.charWidth / 12, small.right);
		Widget cell = small.findByName("line").parent;
		Graphics g = image.getGraphics();
		// Paints up to 2000 frames, stopping once the form closes itself; the cell must keep a
		// positive right edge on every frame.
		for (int i = 0; i < 2000 && Play.form() == small; i++)
		{
			small.paint(g, GameScreen.resources);
			assertTrue(cell.right > 0);
		}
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
		// The presets differ from the expected values, so each assertion shows onGo wrote it; the
		// trailing words are no script, and execute must return without throwing.
		script.execute("r = 0; t = 0; z = 0; d = 1; this is not a script");
		((MenuItem) form.findByName("go")).execute();
		// r is twice(3) + mod(7, 4) = 6 + 3 = 9; t is substr of "ab,cde" from 3 to 6, "cde"; z is
		// asize(a) + 12 = 2 + 12 = 14.
		assertEquals("9", script.lookup("r").getText());
		assertEquals("cde", script.lookup("t").getText());
		assertEquals("14", script.lookup("z").getText());
		assertEquals("false", script.lookup("d").getText());
		assertNull(Play.screen().currentForm);
		// the server answers the command
		assertTrue(new Play()
		{
			public boolean done()
			{
				return !BaseCanvas.isBusy();
			}
		}.within());
	}

	@Test
	public void job09WorldMap()
	{
		Play.key('3');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return GameScreen.state == 7;
			}
		}.within());
		assertEquals(1, WorldMap.currentLevel);
		int node = WorldMap.currentNode;
		Play.action(Canvas.RIGHT);
		assertTrue(node != WorldMap.currentNode);
		// Key 3 entered the map at level 1; fire there drops to level 0, and fire at level 0
		// enters the level one past the chosen node.
		Play.fire();
		assertEquals(0, WorldMap.currentLevel);
		Play.action(Canvas.RIGHT);
		node = WorldMap.currentNode;
		Play.fire();
		assertEquals(node + 1, WorldMap.currentLevel);
		Play.tap(Play.screen().screenWidth - 20, Play.screen().screenHeight - 5);
		assertEquals(4, GameScreen.state);
	}

	@Test
	public void job10TankAndPortal()
	{
		// Key 0 then 2 swaps the screen's player for a MapPlayer; the same keys again bring the
		// hero back and remove unit 999.
		Play.key('0');
		assertEquals("menu", Play.form().name);
		Play.key('2');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return screen().player instanceof MapPlayer;
			}
		}.within());
		MapPlayer tank = (MapPlayer) Play.screen().player;
		int x = tank.tileX;
		Play.action(Canvas.LEFT);
		assertTrue(tank.tileX < x);
		Play.key('0');
		Play.key('2');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return screen().player == hero() && EntityList.findEntityById(999) == null;
			}
		}.within());
		Play.key(-7);
		assertNull(Play.screen().currentForm);
		// The tap on unit 104 must bring unit 204 with state 4 and subState 0; arrives on the
		// hero's own tile then waits for it to stand still.
		Play.tapOn(EntityList.findEntityById(104));
		assertTrue(new Play()
		{
			public boolean done()
			{
				return EntityList.findEntityById(204) != null && GameScreen.state == 4 && GameScreen.subState == 0;
			}
		}.within());
		assertTrue(Play.arrives(Play.hero().heightLevel, Play.hero().layer));
	}

	@Test
	public void job11WorldUpdates()
	{
		final Player hero = Play.hero();
		// Unit 202 with fire and key 1 must give the hero a title, three skills and a mount.
		Play.pick(202);
		Play.fire();
		Play.key('1');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return hero.title != null && Player.getSkillCount() == 3 && hero.mounted;
			}
		}.within());
		assertEquals(6, hero.stepSize[0]);
		assertNotNull(hero.subtitle);
		assertTrue(EntityList.findEntityById(900) instanceof PursuitEffect);
		assertTrue(GameScreen.chatFlags[5]);
		// the pet (figure 1001) ends its attack with the cycle
		final Unit pet = (Unit) EntityList.findEntityById(900);
		// Setting animState 2 starts the attack; the wait ends once animState is anything but 11.
		pet.setAnimState((byte) 2);
		assertTrue(new Play()
		{
			public boolean done()
			{
				return pet.animState != 11;
			}
		}.within());
		Play.key(-7);
		Play.pick(201);
		Play.key(-6);
		Play.key('1');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return hero.findById(201) != null;
			}
		}.within());
		Play.key(-7);
		assertNull(Play.screen().currentForm);
	}

	@Test
	public void job12Death()
	{
		Play.pick(202);
		Play.fire();
		// Key 2 on the same unit opens the deathatn form; key 1 on it must close every form and
		// bring the hero back to state 0.
		Play.key('2');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return form() != null && "deathatn".equals(form().name);
			}
		}.within());
		Play.key('1');
		assertTrue(new Play()
		{
			public boolean done()
			{
				return screen().currentForm == null && hero().state == 0;
			}
		}.within());
		assertSame(Play.hero(), EntityList.target);
	}

	@Test
	public void job13RecordStore()
	{
		// Each save reads back under its own store name; job13b stays, while job13s is deleted and
		// then reads back as null.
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
					// The loop ends only when web.close() makes accept throw, an IOException
					// swallowed below.
					while (true)
					{
						Socket s = web.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						String request = in.readLine();
						String body = request.indexOf("/wml") > 0 ? "<wml>" : "page";
						for (String line; (line = in.readLine()).length() > 0;)
						{
							if (line.startsWith("X-Online-Host: "))
							{
								host[0] = line.substring(15);
							}
						}
						// "/cut" declares one byte more than it sends
						int length = body.length() + (request.indexOf("/cut") > 0 ? 1 : 0);
						s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + length + "\r\n\r\n" + body).getBytes());
						s.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}.start();
		String here = "127.0.0.1:" + web.getLocalPort();
		// Downloads go through this gateway property, so a page on another host is served here and
		// its own host arrives only in X-Online-Host.
		System.setProperty("wap.gateway", here);
		WapDownloader page = new WapDownloader("http://game.example/page");
		page.startLoad();
		page.join();
		assertEquals(1, page.status);
		assertEquals("page", new String(page.result));
		assertEquals("game.example", host[0]);
		// The /wml answer must end at status 2 after 3 attempts, and /cut, one byte short of its
		// Content-Length, at status 2 with no result.
		WapDownloader wml = new WapDownloader("http://" + here + "/wml", null, (byte) 1);
		wml.startLoad();
		wml.join();
		WapDownloader cut = new WapDownloader("http://" + here + "/cut", null, (byte) 1);
		cut.startLoad();
		cut.join();
		// Closed before the assertions, so the server thread ends even if one of them fails.
		web.close();
		assertEquals(2, wml.status);
		assertEquals(3, wml.attempts);
		assertEquals(2, cut.status);
		assertNull(cut.result);
	}
}
