/*
 * Base of a UI tree built from markup read by AttributeReader, with widgets linked through parent
 * and looked up by name or direction by delegating up that chain to the root Form. Most instance
 * methods are no-op or false defaults for subclasses to override. Static helpers hold theme colour
 * tables, wrap text with a backtick as a forced break, draw speech bubbles and blend colours per
 * channel. create picks the widget class from the first tag name and lets that widget parse the
 * rest.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	public static byte theme = 0;

	/**
	 * Four rows of seven packed 0xRRGGBB colours; shades below holds four rows of five RGB triples
	 * with channels 0–255.
	 */
	public static final int[][] palette = {
			{
					0xc72725, 0x571414, 0xffffff, 0xa13130,
					0x5d4f3d, 0x000000, 0xe4c600
			},
			{
					0xde11a2, 0x8b1d82, 0x4dfdff, 0x9952b3,
					0xa38aac, 0x290038, 0xd394cf
			},
			{
					0x55b49f, 0x003969, 0xffffff, 0x4998a4,
					0x5e97b5, 0x071f3a, 0x3c8feb
			},
			{
					0xc9bc6e, 0x595834, 0xffffff, 0x4c4c4b,
					0x252719, 0x676767, 0x464646
			}
	};

	public static final int[][][] shades = { 
			{ { 0x44, 0, 0 }, { 0xff, 0x99, 0x61 },
					{ 0xff, 0x86, 0x86 }, { 0xff, 0x2b, 0x67 }, { 0xc4, 0, 0x20 } },
			{ { 0x3f, 0x0f, 0x51 }, { 0xd7, 0x21, 0x9d },
					{ 0xff, 0xa2, 0xe8 }, { 0xff, 0x2b, 0xfc }, { 0x8f, 0, 0xc4 } },
			{ { 0x0d, 0x3f, 0x76 }, { 0x3c, 0x8f, 0xeb },
					{ 0x00, 0xff, 0xff }, { 0x00, 0xc1, 0xff }, { 0x00, 0x51, 0xed } },
			{ { 0x26, 0x22, 0x22 }, { 0xc9, 0x55, 0x00 },
					{ 0xe6, 0x9f, 0x49 }, { 0xd9, 0x78, 0x23 }, { 0x58, 0x31, 0x07 } } 
	};

	public short left = -32768;
	public short top = -32768;
	public short right = -32768;
	public short bottom = -32768;

	public short marginTop = -32768;
	public short marginRight = -32768;
	public short marginBottom = -32768;
	public short marginLeft = -32768;

	public boolean visible = true;
	public String name = null;
	public Widget parent = null;
	public String href = null;
	public String title = null;
	public boolean focusable = false;

	public short[][] hitRects;

	public abstract Cursor paint(Graphics g, Cursor cursor);

	public void handleKeys()
	{
	}

	public void onPointer(int x, int y)
	{
	}

	public boolean hitTest(int x, int y)
	{
		return false;
	}

	public void parse(AttributeReader reader)
			throws Exception
	{
	}

	public boolean isFocusable()
	{
		return false;
	}

	/**
	 * Stops at the first end tag named tag, even if it closes a nested element with the same name.
	 */
	public static void waitForTag(AttributeReader reader, String tag)
			throws Exception
	{
		while ((!tag.equals(reader.tagName)) || (reader.eventType != AttributeReader.END_TAG))
		{
			reader.next();
		}
	}

	/**
	 * Climbs parent links to the root and casts it to Form, so a root that is not a Form throws
	 * ClassCastException.
	 */
	public final Form getForm()
	{
		if (parent != null)
		{
			return parent.getForm();
		}
		return (Form) this;
	}

	public void setPicture(int value)
	{
	}

	public int getPicture()
	{
		return -1;
	}

	public Widget findByName(String name)
	{
		if (this.name != null && this.name.equals(name))
		{
			return this;
		}
		return null;
	}

	public Widget findNode(Widget node, byte direction)
	{
		if (parent != null)
		{
			return parent.findNode(node, direction);
		}
		return null;
	}

	public final void parseName(AttributeReader reader)
			throws Exception
	{
		name = reader.getAttributeValue(null, "nm");
	}

	/**
	 * The stream must hold exactly one root element named tag, and parse must leave the reader on
	 * that element's end tag; the stream is closed only when all checks pass.
	 */
	public final void load(InputStream input, String tag)
			throws Exception
	{
		AttributeReader reader = new AttributeReader();
		reader.setInput(input, "UTF-8");
		reader.next();
		reader.require(AttributeReader.START_TAG, null, tag);
		parse(reader);
		reader.require(AttributeReader.END_TAG, null, tag);
		reader.next();
		reader.require(AttributeReader.END_DOCUMENT, null, null);
		input.close();
	}

	/**
	 * Greedy wrap that extends each row to the next break from nextBreak and falls back to the
	 * previous break once the trimmed text exceeds maxWidth. For example, if "ab cd" fits but "ab
	 * cd ef" does not, "ab cd ef" gives rows "ab cd" and "ef". Null or empty text yields one empty
	 * row.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font)
	{
		if ((text == null) || ("".equals(text)))
		{
			return new String[] { "" };
		}

		Vector rows = new Vector();
		int start = 0;
		int max = text.length();
		String str = null;
		int pos;

		do
		{
			pos = start;
			// a backtick forces a line break
			int n = text.indexOf('`', pos);
			int forcebreak;
			do {
				forcebreak = pos;
				pos = nextBreak(text, pos);
				if (n > -1 && n < pos)
				{
					pos = n;
				}

				String tmp = text.substring(start, pos).trim();

				if (font.stringWidth(tmp) > maxWidth)
				{
					if (forcebreak != start)
					{
						pos = forcebreak;
					}
					else
					{
						// a single piece is too wide: cut it down until it fits
						str = tmp;
						// Keeps the longest prefix strictly narrower than maxWidth; if even one
						// character is too wide, the whole piece stays as the row.
						int l = tmp.length() - 1;
						while (l > 0)
						{
							String part = tmp.substring(0, l);
							if (font.stringWidth(part) < maxWidth) {
								pos = forcebreak + l;
								str = part;
								break;
							}
							l--;
						}
					}
					break;
				}

				str = tmp;
				if (pos == n)
				{
					// Skips the backtick so it is not drawn and the next row starts after it.
					pos++;
					break;
				}
			} while (pos < max);

			rows.addElement(str);

			start = pos;
		}while (pos < max);

		String[] rslt = new String[rows.size()];
		rows.copyInto(rslt);
		return rslt;
	}

	/**
	 * Direction 0 puts a 7-pixel tail centred under the box and pointing down; any other value
	 * puts it halfway down the right edge, pointing right. The black triangle is filled first and
	 * a smaller triangle in the bubble colour is drawn over it, leaving an outline.
	 */
	public static void drawBubble(Graphics g, String[] lines, int width, int height, int x, int y, byte direction)
	{
		int w = width;
		int h = height;
		int xx = direction == 0 ? x + (w >> 1) - 1 : x + w;
		int yy = direction == 0 ? y + h + 1 : y + (h >> 1) - 1;
		int ex = direction == 0 ? xx + 7 : xx;
		int ey = direction == 0 ? yy : yy + 7;
		int vx = direction == 0 ? xx : xx + 7;
		int vy = direction == 0 ? yy + 7 : yy;

		g.setColor(0xffd067);
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0x000000);
		g.drawRoundRect(x, y, w, h, 10, 10);

		g.fillTriangle(xx, yy, ex, ey, vx, vy);
		g.setColor(0xffd067);
		if (direction == 0)
		{
			g.fillTriangle(xx + 1, yy - 1, ex - 1, ey - 1, vx + 1, vy - 2);
		}
		else
		{
			g.fillTriangle(xx - 1, yy + 1, ex - 1, ey - 1, vx - 2, vy + 1);
		}

		g.setColor(0x055664);
		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], x + 2, y + 2 + (i * Cursor.lineHeight), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns the end of the next break unit: one character if start is at or past the end or on a
	 * wide character, otherwise just past the next space or the text end, cut short at the first
	 * wide character after start. A space at index 0 is skipped when start is 0.
	 */
	private static int nextBreak(String json, int start)
	{
		int len = json.length();
		if ((start >= len) || (isWide(json.charAt(start))))
		{
			return start + 1;
		}

		int rslt;
		while ((rslt = json.indexOf(' ', start)) == 0) { start++;
		}
		if (rslt == -1)
		{
			rslt = len;
		}
		else
		{
			rslt++;
		}
		for (int i = start + 1; i < rslt; i++)
		{
			if (isWide(json.charAt(i)))
			{
				return i;
			}
		}
		return rslt;
	}

	/**
	 * True for 0x2E80–0xABFF, 0xF900–0xFAFF and 0xFF00–0xFFDF; nextBreak treats each such
	 * character as a unit of its own.
	 */
	private static boolean isWide(int ch)
	{
		return ((ch >= 11904) && (ch < 44032)) || ((ch >= 63744) && (ch < 64256)) || ((ch >= 65280) && (ch < 65504));

	}

	/**
	 * Linear blend per channel with integer division; step 0 and step numSteps return the
	 * endpoints exactly. E.g. 0x000000 to 0xFF0000 at step 1 of 2 gives r = 255*1/2 = 127, i.e.
	 * 0x7F0000.
	 */
	public static int blendColor(int startColor, int endColor, int step, int numSteps)
	{
		if (step == 0)
		{
			return startColor;
		}
		if (step == numSteps)
		{
			return endColor;
		}
		int r1 = startColor >> 16 & 0xFF;
		int g1 = startColor >> 8 & 0xFF;
		int b1 = startColor & 0xFF;
		int r2 = endColor >> 16 & 0xFF;
		int g2 = endColor >> 8 & 0xFF;
		int b2 = endColor & 0xFF;
		int r = (r2 - r1) * step / numSteps + r1;
		if (r > 255)
		{
			r = 255;
		}
		else if (r < 0)
		{
			r = 0;
		}
		int g = (g2 - g1) * step / numSteps + g1;
		if (g > 255)
		{
			g = 255;
		}
		else if (g < 0)
		{
			g = 0;
		}
		int b = (b2 - b1) * step / numSteps + b1;
		if (b > 255)
		{
			b = 255;
		}
		else if (r < 0)
		{
			b = 0;
		}
		return r << 16 | g << 8 | b;
	}

	/**
	 * Any exception is printed, and whatever rslt holds at that point is returned, null if no
	 * widget was built.
	 */
	public static Widget create(InputStream input, BaseCanvas canvas, GameScreen screen)
	{
		Widget rslt = null;
		try
		{
			AttributeReader reader = new AttributeReader();
			reader.setInput(input, "UTF-8");
			reader.next();
			String tag = reader.tagName;

			if ("form".equals(tag))
			{
				rslt = new Form(canvas, screen);
			}
			else if ("tb".equals(tag))
			{
				rslt = new Block(null);
			}
			else if ("tr".equals(tag))
			{
				rslt = new TableRow(null);
			}
			else if ("td".equals(tag))
			{
				rslt = new TableCell(null);
			}
			else if ("a".equals(tag))
			{
				rslt = new MenuItem(null);
			}
			else if ("i".equals(tag))
			{
				rslt = new ImageNode(null);
			}
			else if ("br".equals(tag))
			{
				rslt = new ElementLayout(null);
			}
			rslt.parse(reader);
			reader.next();
			reader.require(AttributeReader.END_DOCUMENT, null, null);
			input.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rslt;
	}
}
