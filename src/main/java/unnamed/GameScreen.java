/*
 * Drives the game's one canvas. The constructor reads font metrics, loads the shared sprite and
 * effect data, connects to the server and opens the main menu. run() loops on its own thread: it
 * handles network messages, reconnects and resets when the connection closes, switches from
 * loading to playing once the map is loaded, drives server-sent auto paths and menu requests, then
 * repaints and sleeps 50 ms. The static state byte chooses what drawContent paints and where taps
 * go. Timed notices sit in two parallel vectors that addNotice and drawExtras touch only under the
 * notices lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The one canvas and the game loop
public final class GameScreen extends BaseCanvas implements Runnable
{
	/**
	 * Set by the constructor; the static helpers such as setState and addNotice use it, so the
	 * canvas must exist before they are called.
	 */
	public static GameScreen instance;
	public static GameData resources;
	public static NetworkConnection connection;
	public static byte state = 0;		// 0 menu, 3 loading, 4 playing, 7 world map
	public static byte subState = 0;	// 1 while a portal asks for the next map
	public static int animTick = 0;
	public static boolean underAttack;
	public static boolean moveActive;
	public static Form mainMenuForm;
	public static int chatIndex = 0;
	/**
	 * One flag per chat channel, indexed by the channel byte of an incoming chat packet.
	 */
	public static boolean[] chatFlags = new boolean[7];

	public Unit player;
	public MapPlayer pendingPlayer;
	/**
	 * Player.isOptionEnabled treats a nonzero entry as enabled.
	 */
	public byte[] options = new byte[16];
	public byte mapDepth;
	/**
	 * Each row is {column, row, map depth}; run() walks to a row's point when its depth equals
	 * mapDepth, then sets the depth to -1 so it fires once.
	 */
	public byte[][] mapPoints;

	private static String url;
	/**
	 * notices holds one wrapped line per entry; noticeEnds holds, at the same index, a Long giving
	 * its expiry time in milliseconds.
	 */
	private static Vector notices = new Vector();
	private static Vector noticeEnds = new Vector();
	private TileMap map;
	private Thread thread;

	public GameScreen(MIDlet midlet)
	{
		super(midlet);
		instance = this;
		screenWidth = getWidth();
		screenHeight = getHeight();

		Cursor.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Cursor.lineHeight = Cursor.font.getHeight();
		Cursor.charWidth = Cursor.font.charWidth('\u4e2d');

		resources = new GameData();
		overlay = resources;
		GameData.initSprites();
		Unit.loadResources();
		Unit.loadTile1Resources();
		Unit.loadSpriteImages();
		EffectManager.loadData();
		loadEffectImages();
		map = new TileMap();
		player = Player.getInstance();

		// The server address comes from the application property "game.server" when it is set.
		url = System.getProperty("game.server");
		if (url == null)
		{
			url = "socket://127.0.0.1:7777";
		}
		connection = new NetworkConnection(url, true);
		// Opening the main menu form comes last, after the resources it draws with are loaded.
		resetState();
	}

	// a map load drops the two effect images: load them again
	private static void loadEffectImages()
	{
		// Loads only the images that are missing, so calling this again after a map load is cheap.
		if (Unit.effectImage == null)
		{
			Unit.effectImage = StreamUtil.loadImage("/e1");
		}
		if (EffectManager.image == null)
		{
			EffectManager.image = StreamUtil.loadImage("/e2");
		}
	}

	public final void startThread()
	{
		// Replacing thread makes any earlier loop exit at its next check.
		thread = new Thread(this);
		thread.start();
	}

	public final void run()
	{
		// The loop ends when thread is cleared, as handleNotify does on "exit", or replaced.
		while (thread == Thread.currentThread())
		{
			try
			{
				connection.dispatchMessages();
				// A closed connection is replaced by a fresh one, and the game returns to the main
				// menu with notice message 33.
				if (connection.isClosed())
				{
					connection = new NetworkConnection(url, true);
					resetState();
					addNotice(GameData.getMessage(33), 3);
				}
				// Loading (3) waits here for the map, then restores the effect images before play
				// (4) starts.
				if (state == 3 && TileMap.isLoaded())
				{
					loadEffectImages();
					TileMap.dirty = true;
					state = 4;
				}
				if (state == 4)
				{
					EntityList.refreshActive();
					// auto path: walk to the server's point on this map; one on the next map waits for its load
					for (int i = 0; mapPoints != null && subState == 0 && i < mapPoints.length; i++)
					{
						if (mapPoints[i][2] == mapDepth)
						{
							mapPoints[i][2] = -1;
							Player.getInstance().autoPath = true;
							player.moveTo(mapPoints[i][1], mapPoints[i][0]);
						}
					}
					// The flag is set by Player on the key or drag that asks for the menu, and it
					// is consumed here on the loop thread.
					if (Player.getInstance().menuRequested)
					{
						Player.getInstance().menuRequested = false;
						clearKeys();
						openXmlPage("/xml/menu.xml");
					}
				}
			}
			catch (Exception e)
			{
				// The exception is only printed, so one bad pass does not stop the loop.
				e.printStackTrace();
			}
			animTick++;
			repaint();
			// serviceRepaints waits for the paint, so each pass takes the paint time plus 50 ms;
			// animTick counts passes.
			serviceRepaints();
			try
			{
				Thread.sleep(50L);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void hideNotify()
	{
		// Keys are cleared so keys held while the screen was hidden do not stay pressed.
		clearKeys();
	}

	public static void setState(byte s)
	{
		state = s;
		if (s == 3)
		{
			// loading: the open form closes, wait for the new map
			TileMap.loaded = false;
			instance.accept((Form) null);
		}
	}

	public static void setSubState(byte s)
	{
		subState = s;
	}

	public final void setPlayer(Unit u)
	{
		player = u;
	}

	public static void addNotice(String text, int seconds)
	{
		// Each line of wrapped text becomes its own entry, and all of them share one expiry.
		// Example: 3 seconds gives now + 3000 ms.
		String[] lines = Widget.wrapText(text, instance.screenWidth - 8, Cursor.font);
		Long end = new Long(System.currentTimeMillis() + seconds * 1000L);
		synchronized (notices)
		{
			for (int i = 0; i < lines.length; i++)
			{
				notices.addElement(lines[i]);
				noticeEnds.addElement(end);
			}
		}
	}

	// the body of GameScreen's own requests: the commands travel as text (send(tag, text))
	public static byte[] buildPacket(int id)
	{
		return new byte[0];
	}

	public static void dispatchPacket(int id, byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		switch (id)
		{
		case 0x06001000:
			instance.loadForm(StreamUtil.toStream(in.readUTF()));
			break;
		case 0x01001000:
			addNotice(GameData.getMessage(in.readByte()), 3);
			break;
		case 0x12001000:
		{
			byte channel = in.readByte();
			// The channel byte also selects one of messages 8 to 14 for the notice prefix.
			chatFlags[channel] = true;
			// messages 8..14 name the seven channels
			addNotice(GameData.getMessage(8 + channel) + ":" + in.readUTF(), 5);
			break;
		}
		}
		in.close();
	}

	public final void openWorldMap()
	{
		// The canvas stays not ready until a form arrives, because loadForm sets it ready again.
		setReady(false);
		connection.send(0x02000004, null);
	}

	public final Form openXmlPage(String path)
	{
		return loadForm(StreamUtil.toStream(GameData.readText(path)));
	}

	public final Form loadForm(InputStream in)
	{
		Form form = (Form) Widget.create(in, this, this);
		// Only forms with an up bar get this canvas as overlay, which draws the hero through
		// paintOverlay.
		if (form.hasUpBar)
		{
			form.overlay = this;
		}
		underAttack = true;
		accept(form);
		setReady(true);
		return form;
	}

	public final void handleNotify(Widget src, String command)
	{
		// Only the text before the first ':' is compared. "exit" closes the connection, ends the
		// loop and destroys the MIDlet; any other command goes to the server unchanged.
		if ("exit".equals(MenuItem.readUntil(new StringBuffer(command), ':')))
		{
			connection.close();
			thread = null;
			midlet.notifyDestroyed();
			return;
		}
		connection.send(0x06000000, command);
		setReady(false);
	}

	// the hero's figure in a form's "up" panel
	public final void paintOverlay(Form form, Graphics g, int x, int y)
	{
		// Nothing is drawn until the hero's palette offsets are known.
		short[] look = Player.getInstance().paletteOffsets;
		if (look == null)
		{
			return;
		}
		int frame = Unit.motionData[Unit.ANIMATION_INDEX[0][1]][0];
		Unit.drawFrame(g, Unit.spriteImages, Unit.frameData[frame], Unit.tileFrames, look,
				x + 4 + (Unit.measureWidth(frame, look) >> 1), y + 4 + Unit.measureHeight(frame, look), false);
	}

	public final void drawContent(Graphics g)
	{
		TileMap.screenWidth = screenWidth;
		// The map viewport leaves out the 20-pixel shortcut bar at the bottom.
		TileMap.screenHeight = screenHeight - 20;
		if (state == 4)
		{
			map.render(g);
			EffectManager.renderEffects(g);
			EntityList.drawAll(g);
			drawShortcuts(g);
		}
		else
		{
			// Every state except play first clears the screen to black.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (state == 7)
			{
				WorldMap.paint(g);
			}
			else if (state == 3)
			{
				g.setColor(0xFFFFFF);
				g.drawString(GameData.getMessage(4), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	// nine cells across the bottom 20 pixels, as MapPlayer.onPress reads taps
	private void drawShortcuts(Graphics g)
	{
		Player hero = Player.getInstance();
		// Cells start at x=11 and use the same width as Player.onPress. Example: width 240 gives
		// (240-18)/9 = 24, cells at 11, 35, …, 203.
		int cellWidth = (screenWidth - 18) / 9;
		int top = screenHeight - 20;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, top, screenWidth, 20);
		for (int i = 0; i < 9; i++)
		{
			int x = 11 + i * cellWidth;
			g.setColor(i == hero.selectedShortcut ? 0xFFFF00 : 0x808080);
			g.drawRect(x, top + 1, cellWidth - 1, 17);
			byte action = hero.shortcutTable[hero.shortcutPage][i];
			// Codes 50 and up are commands, drawn with the frame number in column 1 of their
			// COMMAND_TABLE row; skills and empty slots get a bare frame.
			if (action >= 50)
			{
				resources.drawFrame(g, Integer.parseInt(GameData.COMMAND_TABLE[action - 50][1]),
						x + (cellWidth >> 1) - 8, top + 2, 0);
			}
		}
	}

	public final void drawOverlay(Graphics g, boolean fullScreen)
	{
	}

	// notices on top of everything, forms included
	public final void drawExtras(Graphics g)
	{
		long now = System.currentTimeMillis();
		int y = 22;
		g.setClip(0, 0, screenWidth, screenHeight);
		synchronized (notices)
		{
			// Expired lines are removed as they are found, and i advances only past a kept line so
			// nothing is skipped.
			for (int i = 0; i < notices.size();)
			{
				if (((Long) noticeEnds.elementAt(i)).longValue() < now)
				{
					notices.removeElementAt(i);
					noticeEnds.removeElementAt(i);
					continue;
				}
				String text = (String) notices.elementAt(i);
				int w = Cursor.font.stringWidth(text) + 4;
				g.setColor(0);
				g.fillRect((screenWidth - w) >> 1, y, w, Cursor.lineHeight + 2);
				g.setColor(0xFFFFFF);
				g.drawString(text, screenWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
				// Each line is stacked lineHeight+3 pixels below the one before, starting at y=22.
				y += Cursor.lineHeight + 3;
				i++;
			}
		}
	}

	public final void onPress(int x, int y)
	{
		// Other states ignore taps.
		if (state == 7)
		{
			WorldMap.handlePointer(x, y);
		}
		else if (state == 4)
		{
			player.onPress(x, y);
		}
	}

	public final void onRelease(int x, int y)
	{
		if (state == 4)
		{
			// The release is handled first, and clearTouch then resets touchY to -1.
			player.onRelease(y);
			player.clearTouch();
		}
	}

	// back to the main menu
	public final void resetState()
	{
		state = 0;
		subState = 0;
		pendingPlayer = null;
		player = Player.getInstance();
		EntityList.clear();
		// The main menu form is kept in mainMenuForm.
		mainMenuForm = openXmlPage("/xml/main.xml");
	}
}
