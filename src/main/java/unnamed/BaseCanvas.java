/*
 * Full-screen canvas that runs one frame per paint and sends input either to an attached Form or
 * to subclass hooks. Each paint draws the subclass content, then the form, then an overlay when
 * the active form is full screen, then extras. After drawing it clears the per-frame key snapshot
 * and advances the idle watchdog. Key presses are kept as a bit mask in which each tracked key
 * owns one bit index, and isKeyPressed, firstKeyIndex and the has* tests read that mask. The
 * static busy flag and the Form activity flag together gate canUpdate; setReady and updateIdle
 * change them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends Canvas
	implements Stage
{
	public Form currentForm;
	/**
	 * Shared by all instances; updateIdle clears it once a form has been inactive for 500 painted
	 * frames, so it does not stay set past that point.
	 */
	private static boolean busy = false;
	public GameData overlay = null;

	public int screenWidth = 176;
	public int screenHeight = 220;
	/**
	 * Static time of the latest paint; keyPressed stamps lastKeyTime with it, so key timing has
	 * frame resolution, not event resolution.
	 */
	public static long frameTime = 0L;
	public boolean sideKeyHeld;
	public MIDlet midlet;
	/**
	 * Bits of held keys: digits 0–9 at bits 0–9, UP 10, DOWN 11, LEFT 12, RIGHT 13, FIRE 14, star
	 * 15, pound 16, then bits 17, 18 and 19 for the raw codes handled in keyPressed.
	 */
	public int keyState = 0;
	public long lastKeyTime;
	public boolean keyFresh = true;
	/**
	 * Copy of keyState taken on each press and cleared after each paint, so a key pressed and
	 * released between two paints is still seen for one frame.
	 */
	public int pressedKeys = 0;

	public BaseCanvas(MIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	/**
	 * Size and frameTime are refreshed before any drawing, and pressedKeys is cleared only after
	 * drawing, so code run from drawContent and the form's paint still sees presses made since the
	 * last frame.
	 */
	public final void paint(Graphics g)
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		frameTime = System.currentTimeMillis();

		drawContent(g);

		if (currentForm != null)
		{
			currentForm.paint(g, overlay);
			if ((getActiveForm() != null) && (getActiveForm().isFullScreen()))
			{
				drawOverlay(g, true);
			}

		}

		drawExtras(g);

		pressedKeys = 0;
		updateIdle();
	}

	/**
	 * Counts consecutive painted frames in which a form is attached but Form is inactive; at 500
	 * it forces Form active and clears busy, and any active frame resets the count to 0.
	 */
	public final void updateIdle()
	{
		if (currentForm != null)
		{
			if (!Form.isActive())
			{
				Form.inactiveFrames += 1;
				if (Form.inactiveFrames >= 500)
				{
					Form.setActive(true);
					busy = false;
					return;
				}
			}
			else
			{
				Form.inactiveFrames = 0;
			}
		}
	}

	public static void setBusy(boolean b)
	{
		busy = b;
	}

	public static boolean isBusy()
	{
		return busy;
	}

	public final void unfocusAll()
	{
		// Hands null to each stage's accept along the chain from the active form; the loop ends
		// when a stage's next() returns null, as it does for this canvas.
		for (Stage u = getActiveForm(); u != null; u = u.next())
		{
			u.accept(null);
		}
	}

	public final boolean canUpdate()
	{
		return (!busy) && ((currentForm == null) || (Form.isActive()));
	}

	public abstract void drawContent(Graphics g);

	public abstract void drawOverlay(Graphics g, boolean fullScreen);

	public void drawExtras(Graphics g)
	{
	}

	public final void pointerPressed(int x, int y)
	{
		if (currentForm != null)
		{
			currentForm.onPointer(x, y);
		}
		else
		{
			onPress(x, y);
		}
	}

	public void onPress(int x, int y)
	{
	}

	public final void pointerReleased(int x, int y)
	{
		if (currentForm != null)
		{
			currentForm.onPointerReleased(x, y);
		}
		else
		{
			onRelease(x, y);
		}
	}

	public void onRelease(int x, int y)
	{
	}

	public final void pointerDragged(int x, int y)
	{
		if (currentForm != null)
		{
			currentForm.onPointerDragged(x, y);
		}
		else
		{
			onDrag(x, y);
		}
	}

	public void onDrag(int x, int y)
	{
	}

	public void keyPressed(int code)
	{
		lastKeyTime = frameTime;
		keyFresh = true;
		switch (code) {
		case Canvas.KEY_NUM0:
			keyState |= 1;
			break;
		case Canvas.KEY_NUM1:
			keyState |= 2;
			break;
		case Canvas.KEY_NUM2:
			keyState |= 4;
			break;
		case Canvas.KEY_NUM3:
			keyState |= 8;
			break;
		case Canvas.KEY_NUM4:
			keyState |= 16;
			break;
		case Canvas.KEY_NUM5:
			keyState |= 32;
			break;
		case Canvas.KEY_NUM6:
			keyState |= 64;
			break;
		case Canvas.KEY_NUM7:
			keyState |= 128;
			break;
		case Canvas.KEY_NUM8:
			keyState |= 256;
			break;
		case Canvas.KEY_NUM9:
			keyState |= 512;
			break;
		case Canvas.KEY_STAR:
			keyState |= 32768;
			break;
		case Canvas.KEY_POUND:
			keyState |= 65536;
			break;
		case -8:
			keyState |= 524288;
			break;
		case -21:
		// These codes share bit 17 and also set sideKeyHeld; the next group shares bit 18.
		case -6:
		case 21:
			keyState |= 131072;
			sideKeyHeld = true;
			break;
		case -22:
		case -7:
		case 22:
			keyState |= 262144;
		}

		// The digit switch has already run, so a digit key that also maps to a direction sets only
		// its digit bit, because game actions are mapped only while no digit bit is set.
		if (!hasDigitKey())
		{
			switch (getGameAction(code)) {
			case Canvas.UP:
				keyState |= 1024;
				break;
			case Canvas.LEFT:
				keyState |= 4096;
				break;
			case Canvas.DOWN:
				keyState |= 2048;
				break;
			case Canvas.RIGHT:
				keyState |= 8192;
				break;
			case Canvas.FIRE:
				keyState |= 16384;
				break;
			}
		}
		pressedKeys = keyState;
	}

	public void keyReleased(int code)
	{
		switch (code)
		{
		case Canvas.KEY_NUM0:
			// Each release clears only its own bit; for example 0xFFFFFFFF ^ 0x1 keeps every bit
			// except bit 0.
			keyState &= (0xFFFFFFFF ^ 0x1);
			break;
		case Canvas.KEY_NUM1:
			keyState &= (0xFFFFFFFF ^ 0x2);
			break;
		case Canvas.KEY_NUM2:
			keyState &= (0xFFFFFFFF ^ 0x4);
			break;
		case Canvas.KEY_NUM3:
			keyState &= (0xFFFFFFFF ^ 0x8);
			break;
		case Canvas.KEY_NUM4:
			keyState &= (0xFFFFFFFF ^ 0x10);
			break;
		case Canvas.KEY_NUM5:
			keyState &= (0xFFFFFFFF ^ 0x20);
			break;
		case Canvas.KEY_NUM6:
			keyState &= (0xFFFFFFFF ^ 0x40);
			break;
		case Canvas.KEY_NUM7:
			keyState &= (0xFFFFFFFF ^ 0x80);
			break;
		case Canvas.KEY_NUM8:
			keyState &= (0xFFFFFFFF ^ 0x100);
			break;
		case Canvas.KEY_NUM9:
			keyState &= (0xFFFFFFFF ^ 0x200);
			break;
		case Canvas.KEY_STAR:
			keyState &= (0xFFFFFFFF ^ 0x8000);
			break;
		case Canvas.KEY_POUND:
			keyState &= (0xFFFFFFFF ^ 0x10000);
			break;
		case -8:
			keyState &= (0xFFFFFFFF ^ 0x80000);
			break;
		case -21:
		case -6:
		case 21:
			keyState &= (0xFFFFFFFF ^ 0x20000);
			sideKeyHeld = false;
			break;
		case -22:
		case -7:
		case 22:
			keyState &= (0xFFFFFFFF ^ 0x40000);
		}

		// Direction and FIRE bits are cleared only while hasExtraKey reports a bit at index 10 or
		// above.
		if (hasExtraKey())
			switch (getGameAction(code)) {
			case Canvas.UP:
				keyState &= (0xFFFFFFFF ^ 0x400);
				break;
			case Canvas.DOWN:
				keyState &= (0xFFFFFFFF ^ 0x800);
				break;
			case Canvas.RIGHT:
				keyState &= (0xFFFFFFFF ^ 0x2000);
				break;
			case Canvas.LEFT:
				keyState &= (0xFFFFFFFF ^ 0x1000);
				break;
			case Canvas.FIRE:
				keyState &= (0xFFFFFFFF ^ 0x4000);
			}
	}

	public final void clearKeys()
	{
		pressedKeys = 0;
		keyState = 0;
	}

	/**
	 * key is a bit index, e.g. 10 for UP. The first true result after a press clears keyFresh.
	 * While a form is shown and nothing new was pressed this frame, later polls of a held key then
	 * return false until 1000 ms after the press.
	 */
	public final boolean isKeyPressed(byte key)
	{
		// ignore held keys for a second while a form is shown
		if ((frameTime - lastKeyTime < 1000L) && (!keyFresh) && (currentForm != null) && (pressedKeys == 0))
		{
			return false;
		}

		if ((pressedKeys >>> key & 1) == 1)
		{
			keyFresh = false;
			return true;
		}
		if ((keyState >>> key & 1) == 1)
		{
			keyFresh = false;
			return true;
		}
		return false;
	}

	public final boolean hasKeyInput()
	{
		return (keyState != 0) || (pressedKeys != 0);
	}

	/**
	 * Returns the lowest bit index set in either mask, or -1 when none is; e.g. keyState 0x0C00
	 * (UP and DOWN) gives 10.
	 */
	public final int firstKeyIndex()
	{
		int idx = -1;
		int i = 0;
		while (i < 32)
		{
			if (((keyState >> i & 0x1) != 0) || ((pressedKeys >> i & 0x1) != 0))
			{
				idx = i;
				break;
			}
			i++;
		}
		return idx;
	}

	public final boolean hasDigitKey()
	{
		return ((keyState & 0x3FF) != 0) || ((pressedKeys & 0x3FF) != 0);
	}

	public final boolean hasExtraKey()
	{
		// Only bits up to 19 are ever set, so the signed > 0 test still sees every masked bit.
		return ((keyState & 0xFFFFFC00) > 0) || ((pressedKeys & 0xFFFFFC00) > 0);
	}

	/**
	 * A null target detaches the form; a non-null one is flagged openPending and given this canvas
	 * as parent.
	 */
	public final void accept(Form target)
	{
		currentForm = target;
		if (target != null)
		{
			target.openPending = true;
			target.setParent(this);
		}
	}

	public final Form getActiveForm()
	{
		if (currentForm != null)
		{
			return currentForm.activeForm();
		}
		return null;
	}

	public final Stage next() {
		return null;
	}

	/**
	 * The Form activity flag changes only when a form is attached, while busy is always set to the
	 * opposite of ready.
	 */
	public final void setReady(boolean ready)
	{
		if (currentForm != null)
		{
			Form.setActive(ready);
		}
		setBusy(!ready);
	}

	public final Form findForm(String name)
	{
		if (currentForm != null)
		{
			return currentForm.findForm(name);
		}
		return null;
	}

	public final Form findFormOrChild(String name)
	{
		if (currentForm != null)
		{
			// The attached form's own name is checked before its sub-forms; name must be non-null
			// because equals is called on it.
			if (name.equals(currentForm.name))
			{
				return currentForm;
			}
			return currentForm.findSubForm(name);
		}
		return null;
	}

	public abstract void resetState();
}
