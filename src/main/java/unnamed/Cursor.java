package unnamed;

import javax.microedition.lcdui.Font;

// Layout cursor handed through every paint(Graphics, Cursor) of a form
public final class Cursor {
	// font metrics, set by the canvas at start
	public static Font font;
	public static int lineHeight;
	public static int charWidth; // width of one wide (CJK) character

	public short x;
	public short y;
	public short height; // height of the current row
	public short visibleTop; // top of the form's visible band (Form sets its inner top)
	public short column;
	public GameData painter;

	// the current row reaches into the form's visible band
	public final boolean isVisible() {
		// >= keeps a row whose bottom edge sits exactly on the band's top visible; the band's
		// bottom is not checked here.
		return y + height >= visibleTop;
	}
}
