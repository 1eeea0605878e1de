/*
 * Parses a "td" element into a table cell: it reads the alignment and width attributes and parses
 * the nested content into children. When visible, the cell paints each child in turn and then
 * moves the cursor on by one column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableCell extends GroupNode
{
    public short widthValue;
    public byte widthUnit;
    public byte alignMode;

    public TableCell(Widget parent)
    {
        // -32768 means no width was given, and unit 0 means there is no usable width.
        this.widthValue = -32768;
        this.widthUnit = 0;
        this.parent = parent;
    }

    public final Cursor paint(Graphics graphics, Cursor cursor)
    {
        if (!this.visible)
        {
            return cursor;
        }
        else
        {
            for (int i = 0; i < this.childCount; ++i)
            {
                cursor = this.getChild(i).paint(graphics, cursor);
            }

            // Only visible cells move the cursor on by one column; a hidden cell returns the
            // cursor unchanged.
            ++cursor.column;
            return cursor;
        }
    }

    public final void parse(AttributeReader reader) throws Exception
    {
        this.parseDepth = reader.depth;
        this.parseName(reader);

        // al="c" centres a picture in the cell
        if ("c".equals(reader.getAttributeValue(null, "al")))
        {
            this.alignMode = 1;
        }
        String width;
        String trimmed;

        // "50%" gives value 50 with unit 1, and "30" gives value 30 with unit 2. Values of 100 or
        // more, or text that does not parse, reset the unit to 0.
        if ((width = reader.getAttributeValue(null, "w")) != null && (trimmed = width.trim()).length() != 0)
        {
            try
            {
                // A trailing '%' marks a relative width
                if (trimmed.indexOf(37) >= 0)
                {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                    this.widthUnit = 1;
                }
                else
                {
                    this.widthUnit = 2;
                }

                final int parsed;

                if ((parsed = Integer.parseInt(trimmed)) < 100)
                {
                    this.widthValue = (short)parsed;
                }
                else
                {
                    this.widthUnit = 0;
                }
            }
            catch (Exception e)
            {
                this.widthUnit = 0;
            }
        }

        // Reads events until the "td" end tag at the cell's own parse depth, so the end tags of
        // nested cells do not stop the loop. Each child start tag is parsed and must be closed by
        // an end tag with the same name.
        do
        {
            reader.next();
            String tagName = reader.tagName;
            this.parseText(reader);

            if (reader.eventType == AttributeReader.START_TAG)
            {
                this.parseChild(reader);
                reader.require(AttributeReader.END_TAG, null, tagName);
            }
        }
        while (reader.eventType != AttributeReader.END_TAG || !reader.tagName.equals("td") || this.parseDepth != reader.depth);
    }
}
