package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// <i> input field: nm = name, val = value; href is the text shown in its box
public final class ImageNode extends Widget {
	public String value = null;

	public ImageNode(Widget parent) {
		this.parent = parent;
	}

	public final Cursor paint(Graphics g, Cursor cursor) {
		// Six wide characters plus 4 padding, at most the parent's marginBottom, which this layout
		// uses as the row width.
		int w = Cursor.charWidth * 6 + 4;
		if (w > parent.marginBottom) {
			w = parent.marginBottom;
		}
		int h = Cursor.lineHeight + 2;
		// Too wide for the row's space from marginTop: start a new row.
		if (cursor.x + w > parent.marginTop + parent.marginBottom) {
			cursor.y += cursor.height; // newline
			cursor.x = parent.marginTop;
			cursor.height = 0;
		}
		if (cursor.height < h) {
			cursor.height = (short) h; // grow row to fit
		}
		left = cursor.x;
		top = cursor.y;
		// right and bottom hold width and height, not edges; hitTest relies on that.
		right = (short) w;
		bottom = (short) h;

		if (cursor.isVisible()) {
			g.setColor(0xFFFFFF);
			g.fillRect(left, top, w, h);
			g.setColor(getForm().focused == this ? 0xFF00 : 0x808080);
			g.drawRect(left, top, w, h);
			if (href != null) {
				// keep the text inside the box
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				// clipRect only narrows the current clip; the saved clip is restored after the
				// text.
				g.clipRect(left + 1, top + 1, w - 1, h - 1);
				g.setColor(0x000000);
				g.drawString(href, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipW, clipH);
			}
		}
		cursor.x += w + 2;
		return cursor;
	}

	public final boolean isFocusable() {
		return true;
	}

	public final boolean hitTest(int x, int y) {
		// Strict comparisons: taps on the border itself do not hit.
		return x > left && y > top && x < left + right && y < top + bottom;
	}

	// open the text box when one of the action keys is pressed
	public final void handleKeys() {
		Form form = getForm();
		if (form.host == null) {
			return;
		}
		else if (form.host.isKeyPressed((byte) 14) || form.host.isKeyPressed((byte) 17)) {
			// Keys 14 and 17 open the box; clearing them keeps the press from acting again.
			form.host.clearKeys();
			edit();
		}
	}

	public final void onPointer(int x, int y) {
		edit();
	}

	public final void parse(AttributeReader reader) throws Exception {
		parseName(reader);
		value = reader.getAttributeValue(null, "val");
		// A missing val becomes empty, so the box and its label never get null text.
		if (value == null) {
			value = "";
		}
		href = value;
		waitForTag(reader, "i");
	}

	// show a TextBox on the MIDlet's display; OK takes the text back and shows the canvas again
	private void edit() {
		final BaseCanvas canvas = getForm().host;
		final Display display = Display.getDisplay(canvas.midlet);
		// At most 64 characters; a longer starting value would make the TextBox constructor throw.
		final TextBox box = new TextBox("输入", value, 64, TextField.ANY);
		box.addCommand(new Command("确定", Command.OK, 1));
		box.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				value = box.getString();
				href = value;
				// OK is the only command, so the canvas comes back only through it.
				display.setCurrent(canvas);
			}
		});
		display.setCurrent(box);
	}
}
