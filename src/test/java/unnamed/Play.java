package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Plays the running game as a user does: keys, taps, and waiting for frames
public abstract class Play
{
	public abstract boolean done();

	// waits up to ten seconds for done()
	public final boolean within()
	{
		// 200 polls of 50 ms give ten seconds. done() is checked once more after the loop, so
		// success on the last poll still counts.
		for (int i = 0; i < 200 && !done(); i++)
		{
			sleep(50);
		}
		return done();
	}

	public static GameScreen screen()
	{
		return GameScreen.instance;
	}

	public static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	// a key held for a few frames
	public static void key(int code)
	{
		screen().keyPressed(code);
		// A 200 ms hold lets the game loop see the key in at least one frame; the 150 ms after
		// release lets it react.
		sleep(200);
		screen().keyReleased(code);
		sleep(150);
	}

	public static void action(int gameAction)
	{
		// The action is mapped to the device's own key code.
		key(screen().getKeyCode(gameAction));
	}

	public static void fire()
	{
		action(Canvas.FIRE);
	}

	public static void tap(int x, int y)
	{
		screen().pointerPressed(x, y);
		sleep(100);
		screen().pointerReleased(x, y);
		sleep(150);
	}

	// the pixels of a frame of the game's own drawing (forms and notices aside)
	public static int[] frame()
	{
		int width = screen().screenWidth;
		int height = screen().screenHeight;
		Image image = Image.createImage(width, height);
		screen().drawContent(image.getGraphics());
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	// runs r on the event thread, between two paints of the game
	public static void serially(final Runnable r)
	{
		final boolean[] ran = new boolean[1];
		Display.getDisplay(screen().midlet).callSerially(new Runnable()
		{
			public void run()
			{
				r.run();
				ran[0] = true;
			}
		});
		// If r has not run within ten seconds, this returns anyway.
		new Play()
		{
			public boolean done()
			{
				return ran[0];
			}
		}.within();
	}

	// the pixels of the ground the map view keeps
	public static int[] ground()
	{
		Image image = Image.createImage(TileView.tileWidth, TileView.tileHeight + 20);
		TileMap.view.paint(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	public static Form form()
	{
		return screen().getActiveForm();
	}

	public static Form show(String xml)
	{
		return screen().loadForm(StreamUtil.toStream(xml));
	}

	// the notice lines on screen
	public static boolean noticed(String text)
	{
		try
		{
			// notices is private, so it is read by reflection.
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("notices");
			f.setAccessible(true);
			return ((java.util.Vector) f.get(null)).contains(text);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Player hero()
	{
		return Player.getInstance();
	}

	// '#' until the target is the unit of that uid
	public static Unit pick(long uid)
	{
		// At most 12 presses. The target returned may still not have that uid, so callers check
		// it.
		for (int i = 0; i < 12 && (EntityList.target == null || EntityList.target.uid != uid); i++)
		{
			key('#');
		}
		return EntityList.target;
	}

	// a tap on the unit's tile
	public static void tapOn(Entity e)
	{
		// The tap lands 4 pixels above the tile point.
		tap(e.tileX - TileMap.cameraX, e.tileY - TileMap.cameraY - 4);
	}

	// the hero stands still on that tile
	public static boolean arrives(final int row, final int col)
	{
		return new Play()
		{
			public boolean done()
			{
				Player hero = hero();
				// The hero must be both on the tile and no longer heading anywhere else.
				return hero.heightLevel == row && hero.layer == col && hero.targetX == row && hero.targetY == col;
			}
		}.within();
	}
}
