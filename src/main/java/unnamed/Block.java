/*
 * Lays out and navigates a block of rows of cells. parse reads the block's attributes and children
 * up to its own "tb" end tag. paint centres the block's horizontal extent in its parent, starts a
 * new line on the shared cursor and paints each child in order. findNode moves focus up or down
 * between rows in the same column, then falls back to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Block extends GroupNode {
   public String label;
   public String width;

   public Block(Widget parent) {
      this.parent = parent;
   }

   public final Cursor paint(Graphics g, Cursor cursor) {
      if (!this.visible) {
         return cursor;
      } else {
         if (this.parent != null) {
            if (this.width != null) {
               // A width without the character code 37 ('%') is absolute; otherwise the digits
               // before it are a percent of the parent's width. Example: parent marginTop 10 and
               // marginBottom 200 with "50%" gives width 100, starting at 10 + (200-100)/2 = 60.
               if (this.width.indexOf(37) < 0) {
                  this.marginBottom = this.right = Short.parseShort(this.width);
                  this.marginTop = this.left = (short)(this.parent.marginTop + (this.parent.marginBottom - this.marginBottom) / 2);
               } else {
                  this.marginBottom = this.right = (short)(this.parent.marginBottom * Integer.parseInt(this.width.substring(0, this.width.indexOf(37))) / 100);
                  this.marginTop = this.left = (short)(this.parent.marginTop + (this.parent.marginBottom - this.marginBottom) / 2);
               }
            } else {
               this.marginBottom = this.right = this.parent.marginBottom;
               this.marginTop = this.left = this.parent.marginTop;
            }
         }

         // Starts a new line at the parent's left edge, one pixel below the previous line's
         // height.
         cursor.x = this.parent.marginTop;
         cursor.y += cursor.height + 1;
         cursor.height = 0;

         for(int index = 0; index < this.childCount; ++index) {
            cursor = this.getChild(index).paint(g, cursor);
         }

         return cursor;
      }
   }

   public final Widget findNode(Widget from, byte direction) {
      // Assumes from sits in a cell whose parent is a row of this block; the column stays fixed
      // while the row changes.
      GroupNode cell = (GroupNode)from.parent;
      GroupNode row = (GroupNode)cell.parent;
      int column = row.indexOfChild(cell);
      int rowIndex = this.indexOfChild(row);
      if (direction == 0) {
         while(rowIndex >= 0) {
            GroupNode otherRow;
            GroupNode otherCell;
            if (rowIndex >= 0 && this.childCount > 0 && (otherRow = (GroupNode)this.getChild(--rowIndex)) != null && otherRow.getChild(column) != null && (otherCell = (GroupNode)otherRow.getChild(column)) != null && otherCell.childCount > 0 && otherCell.getChild(0).isFocusable()) {
               return otherCell.getChild(0);
            }
         }
      } else if (direction == 1) {
         while(rowIndex < this.childCount) {
            ++rowIndex;
            GroupNode otherRow;
            GroupNode otherCell;
            if (rowIndex < this.childCount && this.childCount > 0 && (otherRow = (GroupNode)this.getChild(rowIndex)) != null && otherRow.getChild(column) != null && (otherCell = (GroupNode)otherRow.getChild(column)) != null && otherCell.childCount > 0 && otherCell.getChild(0).isFocusable()) {
               return otherCell.getChild(0);
            }
         }
      }

      // No focusable cell was found above or below in this column, so the parent continues the
      // search.
      return this.parent.findNode(this, direction);
   }

   public final void parse(AttributeReader reader) throws Exception {
      this.parseDepth = reader.depth;
      this.label = reader.getAttributeValue(null, "ln");
      this.width = reader.getAttributeValue(null, "w");
      this.parseName(reader);

      // parseChild must leave the reader on the child's end tag, which require checks. Only a "tb"
      // end tag at the recorded depth ends the loop.
      do {
         reader.next();
         String tag = reader.tagName;
         if (reader.eventType == AttributeReader.START_TAG) {
            this.parseChild(reader);
            reader.require(AttributeReader.END_TAG, null, tag);
         }
      } while(reader.eventType != AttributeReader.END_TAG || !reader.tagName.equals("tb") || this.parseDepth != reader.depth);

   }
}
