/*
 * Lays out and paints one table row: the parent's width is split among TableCell children by
 * percentage, fixed width or an even share, each cell paints at its running x, and the tallest
 * cell, raised to at least minHeight, sets the row height. Borders are drawn when the cursor is
 * visible, and the returned cursor sits below the row at the parent's left edge. parse reads the
 * "h" attribute and child elements up to the matching closing tr tag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableRow extends GroupNode {

	/**
	 * Raw value of the "h" attribute; a number that fails to parse leaves the minimum height at 0.
	 */
	public String minHeight;

	public TableRow(Widget parent) {
		this.parent = parent;
	}

	public final Cursor paint(Graphics graphics, Cursor cursor) {
		if (!this.visible) { return cursor; }

		this.left = this.parent.marginTop;
		this.right = this.parent.marginBottom;
		// Usable row width is the parent's marginBottom minus one, kept in this.marginBottom.
		this.marginTop = this.left;
		this.marginBottom = ((short) (this.right - 1));
		int startY = cursor.y;
		int rowHeight = 0;

		int count;
		if ((count = this.childCount) > 0) {
			int[] allocations = new int[count];
			int fixedTotal = 0;
			int fixedWidthChildren = 0;

			for (int idx = 0; idx < count; idx++) {
				TableCell cell;
				// Unit 1 is a percentage of the row width, unit 2 an absolute width; e.g. width
				// 200 and widthValue 25 in unit 1 give 50.
				if ((cell = (TableCell) getChild(idx)).widthUnit == 1) {
					allocations[idx] = (cell.widthValue * this.marginBottom / 100);
					fixedTotal += allocations[idx];
					fixedWidthChildren++;
				} else if (cell.widthUnit == 2) {
					allocations[idx] = cell.widthValue;
					fixedTotal += allocations[idx];
					fixedWidthChildren++;
				}
			}

			// cells without a set width share the remaining width evenly
			if (count - fixedWidthChildren > 0) {
				// E.g. width 200 with one 50-wide cell and two unset cells gives (200-50)/2=75
				// each; a fixed cell that computed to 0 also receives the share.
				int share = (this.marginBottom - fixedTotal) / (count - fixedWidthChildren);
				for (int idx = 0; idx < count; idx++) {
					if (allocations[idx] == 0) {
						allocations[idx] = share;
					}
				}
			}

			int minRowHeight = 0;
			if (this.minHeight != null) {
				try {
					minRowHeight = Integer.parseInt(this.minHeight);
				} catch (NumberFormatException e) {
				}
			}

			int x = this.left;
			for (int idx = 0; idx < count; idx++) {
				Widget child;
				(child = getChild(idx)).left = ((short) x);
				child.top = ((short) startY);
				child.marginTop = ((short) (child.left + 1));
				child.marginRight = ((short) (child.top + 1));
				child.right = ((short) allocations[idx]);
				child.marginBottom = ((short) (child.right - 2));
				x += child.right;
				cursor.x = child.marginTop;
				cursor.y = child.marginRight;
				cursor.height = 0;
				int cellHeight;
				// Cell height runs from the row top to the cursor's bottom after painting, clamped
				// to at least 1.
				if ((cellHeight = (cursor = child.paint(graphics, cursor)).y + cursor.height - startY) < 1) {
					cellHeight = 1;
				}
				if (rowHeight < cellHeight) {
					rowHeight = cellHeight;
				}
				if (rowHeight < minRowHeight) {
					rowHeight = minRowHeight;
				}
				// Holds the row height so far, so earlier cells get smaller values until the
				// visible branch below rewrites them.
				child.marginLeft = ((short) rowHeight);
			}
			cursor.y = ((short) startY);
			cursor.height = ((short) rowHeight);
			x = this.left;
			if (cursor.isVisible()) {
				graphics.setColor(16764244);
				for (int idx = 0; idx < count; idx++) {
					TableCell cell = (TableCell) getChild(idx);
					cell.marginLeft = ((short) rowHeight);
					// Borders are drawn, and x advances, only when the parent Block's label is
					// null or "h".
					if ((((Block) this.parent).label == null) || (((Block) this.parent).label.equals("h"))) {
						graphics.drawRect(x, startY, allocations[idx], rowHeight);
						x += allocations[idx];
					}
				}
			}
		}

		cursor.x = this.parent.marginTop;
		cursor.y = ((short) (startY + rowHeight));
		cursor.height = 0;
		return cursor;
	}

	public final void parse(AttributeReader reader) throws Exception {
		this.parseDepth = reader.depth;
		parseName(reader);
		this.minHeight = reader.getAttributeValue(null, "h");
		do {
			reader.next();
			String str = reader.tagName;
			if (reader.eventType == AttributeReader.START_TAG) {
				parseChild(reader);
				// Each child must close with an end tag of the same name; the loop ends only at a
				// closing tr at the starting depth, so nested rows do not end it.
				reader.require(AttributeReader.END_TAG, null, str);
			}
		} while ((reader.eventType != AttributeReader.END_TAG) || (!reader.tagName.equals("tr")) || (this.parseDepth != reader.depth));
	}
}
