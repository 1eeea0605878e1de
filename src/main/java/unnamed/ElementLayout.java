/*
 * Acts as a line break: parse waits for a br tag; paint sets x to the parent's marginTop, moves y
 * one past the current row, and zeroes height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ElementLayout extends Widget {

  public ElementLayout(Widget parent) {
    this.parent = parent;
  }


  public final Cursor paint(Graphics g, Cursor cursor) {
    cursor.x = parent.marginTop;
    cursor.y = (short) (cursor.y + cursor.height + 1);
    cursor.height = 0;
    return cursor;
  }


  public final void parse(AttributeReader reader) throws Exception {
    waitForTag(reader, "br");
  }
}
