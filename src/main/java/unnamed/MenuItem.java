/*
 * Represents one item of a markup-built form. parse fills it from an element's attributes and
 * text. paint lays it out at the shared Cursor: it draws an optional picture or equation shape,
 * then its text, and records hit rectangles that hitTest checks later. Key presses and taps both
 * lead to execute. It appends the form's field values and label to the command, then opens a child
 * form, returns a value to the parent's focused ImageNode, or notifies the form, and finally runs
 * any script hooks. Measuring and drawing share the equation array, and each resets and re-adds
 * the focus flag on its second-to-last slot.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// GUI menu item / button
public final class MenuItem extends Widget {
	/**
	 * When above zero, this frame is drawn at the corner of the parent TableCell.
	 */
	public byte cellFrame = 0;
	private byte kind = 0; // 0: plain, 1: menu item, 2: cell, 3: button, 4: chat
	private byte layout = 0; // 0: regular text, 1: min, 2: scroll
	private byte coverage = -1; // image ID
	/**
	 * Horizontal offset for the scrolling layout; each paint lowers it by one pixel.
	 */
	private short scrollOffset;
	/**
	 * Counts the completed scroll passes; at 2, paint closes the form.
	 */
	private byte scrollMode;
	/**
	 * Wraps back to 0 at 127. Its parity and slower phases drive the blinking focus frames.
	 */
	private byte tickCounter;
	public char hotKey = 0;
	/**
	 * When a command is set and this stays the theme default, paint draws the text in orange
	 * instead.
	 */
	public int color = Widget.palette[Widget.theme][2];
	public String command = null;
	public String onClickCommand = null;
	public String onTouchCommand = null;
	public String onFocusCommand = null;
	public String value = null;
	/**
	 * Parsed shape codes. The second-to-last slot carries an extra 10000 while the item is
	 * focused.
	 */
	public short[] equation = null;
	/**
	 * -1 means no picture. In execute, 10000 and 10010 select special behaviour.
	 */
	public short picId = -1;
	/**
	 * Top of the parent cell at the start of paint, used for vertical centering.
	 */
	private short cellTop;
	
	public MenuItem(Widget parent) {
		this.parent = parent;
	}

    public final Cursor paint(Graphics graphics, Cursor cursor) {
    	// Advanced once per paint, so blinking follows the repaint rate.
    	if (++tickCounter >= 127) {
    		tickCounter = 0;
    	}
    	// An item with neither picture nor text leaves the cursor untouched.
    	if (picId < 0 && ("".equals(this.href) || this.href == null)) {
    		return cursor;
    	}
		// The parent's margin fields supply the layout frame: marginTop is the left edge,
		// marginRight the top and marginBottom the available width.
		left = marginTop = (short) parent.marginTop;
		cellTop = top = (short) parent.marginRight;
		right = (short) parent.marginBottom;
    	// rects gathers every hit rectangle made in this paint. Clearing hitRects means they are
    	// rebuilt each time.
    	Vector rects = new Vector();
    	hitRects = null;
    	// Records the starting row so the end of paint can tell whether the item wrapped.
    	top = cursor.y;
    	boolean focus = (getForm().focused == this);
    	
    	// graphics
    	if (picId >= 0) {
    		// In a cell with alignMode 1 and no text, the picture is centered. With the left edge
    		// at 10, a width of 40 and a 20-pixel picture, x = 10 + 20 - 10 = 20. A cell height of
    		// -32768 skips vertical centering.
    		if (parent instanceof TableCell) {
        		if (((TableCell) parent).alignMode == 1 && href == null) {
        			// center by X
        			cursor.x = (short) (marginTop + (right >> 1) - (measureWidth(cursor) >> 1));
	        		if (parent.marginLeft != -32768) {
	        			// center by Y
	        			cursor.y = (short) (cellTop + (parent.marginLeft >> 1) - (measureHeight(cursor) >> 1));
	        		}
        		} 
        		else if (cursor.x + measureWidth(cursor) > marginTop + right) {
        			cursor.y += cursor.height; // newline
        			cursor.x = marginTop;
        		}
        		// Inside a cell, the hit rectangle covers the whole cell's width and height.
        		rects.addElement(new short[] {cursor.x, cursor.y, (short) (cursor.x + parent.marginBottom), (short) (cursor.y + parent.marginLeft)});
			}
			else {
	        	if (cursor.x + measureWidth(cursor) > marginTop + right) {
	        		cursor.y += cursor.height; // newline
	        		cursor.x = marginTop;
	        	}
	        	rects.addElement(new short[] {cursor.x, cursor.y, (short) (cursor.x + measureWidth(cursor)), (short) (cursor.y + measureHeight(cursor))});
			}
        	if (cursor.height < measureHeight(cursor)) {
        		cursor.height = (short) measureHeight(cursor); // grow row to fit
			}
        	
            // Layout still advances when the item is off screen; only the drawing is skipped.
            if (cursor.isVisible()) {
	            if (kind == 0) {
	            	drawContent(graphics, cursor, cursor.x, cursor.y);
	            	// if focused
		            if (focus) {
		            	graphics.setColor(0xFF00);
						// The rectangle alternates between two sizes on even and odd ticks, which
						// makes it pulse.
						if (tickCounter % 2 == 0) {
		            		graphics.drawRect(cursor.x - 1, cursor.y - 1, measureWidth(cursor) + 2, measureHeight(cursor) + 2);
		            	} 
						else {
		            		graphics.drawRect(cursor.x, cursor.y, measureWidth(cursor), measureHeight(cursor));
		            	}
		            }
	            }
	            else if (kind == 1) {
	            	// if focused
	            	if (focus) {
	            		// Cycles frames 151 to 153, changing every two ticks.
	            		cursor.painter.drawFrame(graphics, (int) (151 + (tickCounter / 2) % 3), cursor.x, cursor.y + 3, 0);
	            	}
	            }
	            else if (kind == 4) {
	            	// animated chat frame
	            	cursor.painter.drawFrame(graphics, (int) (picId + (tickCounter / 2) % 2), cursor.x, cursor.y + 3, 0);
	            }
	            else if (kind == 2) {
	            	drawContent(graphics, cursor, cursor.x, cursor.y);
	            }
	            else if (kind == 3) {
	            	drawContent(graphics, cursor, cursor.x, cursor.y);
	            	// if focused
	            	if (focus) {
	            		graphics.setColor(0xFF00);
		            	if (tickCounter % 2 == 0) {
		            		graphics.drawRect(cursor.x, cursor.y, measureWidth(cursor), measureHeight(cursor));
		            	} else {
		            		graphics.drawRect(cursor.x + 1, cursor.y + 1, measureWidth(cursor) - 2, measureHeight(cursor) - 2);
		            	}
	            	}
	            }
	            // coverage image
	            if (coverage != -1) {
	            	cursor.painter.drawFrame(graphics, coverage, cursor.x, cursor.y, 0);
	            }
	            // cell decoration
	            if (cellFrame > 0 && parent instanceof TableCell) {
	            	graphics.setColor(0xFFFFFF);
	            	TableCell cell = (TableCell) parent;
	            	cursor.painter.drawFrame(graphics, cellFrame, cell.marginTop, cell.marginRight, 0);
	            }
            }
            // Moves past the picture plus a 2-pixel gap.
            cursor.x += measureWidth(cursor) + 2;
    	}
    	
    	// strings
        if (this.href != null) {
        	if (cursor.height < Cursor.lineHeight) {
        		cursor.height = (short) Cursor.lineHeight; // not less than one line
        	}
        	int len = this.href.length();
        	// usual text align
        	short[] wordBounds = null;

        	// set base (font color)
        	int base = focus ? 0xFCFF2A : (command == null || this.color != Widget.palette[Widget.theme][2]) ? this.color : 0xFFA518;
        	graphics.setColor(base);

        	// Once the whole text has scrolled off, the offset resets and one pass is counted.
        	if (layout == 2) { // single string, scrolling to the left
        		scrollOffset -= 1;
        		if (scrollOffset < -Cursor.font.stringWidth(href)) {
        			scrollOffset = 0;
        			scrollMode += 1;
        		}
        		if (cursor.isVisible()) {
        			graphics.drawString(href, cursor.x + scrollOffset, cursor.y, 0);
        		}
        	}
        	else if (layout == 1) { // divide into rows that will fit into panel
        		// Wraps to the item's width and centers each line. Every line gets a full-width
        		// hit rectangle.
        		String[] lines = Widget.wrapText(this.href, this.right, Cursor.font);
        		rects.addElement(new short[] {cursor.x, cursor.y, (short) (cursor.x + this.right), (short) (cursor.y + Cursor.lineHeight)});
        		for (int i = 0; i < lines.length; i++) {
        			if (cursor.isVisible()) {
        				graphics.drawString(lines[i], cursor.x + (this.right >> 1), cursor.y, Graphics.TOP | Graphics.HCENTER);
        			}
        			// The cursor moves down only between lines, so it ends on the last line.
        			if (i < lines.length - 1) {
        				cursor.y += cursor.height; // newline
                		cursor.height = (short) Cursor.lineHeight; // not less than one line
                		rects.addElement(new short[] {cursor.x, cursor.y, (short) (cursor.x + this.right), (short) (cursor.y + Cursor.lineHeight)});
           			}
				}
        	}
        	else { // regular text, '`' breaks the line
	        	// A backtick forces a line break and is not drawn. A character also wraps when one
	        	// more Cursor.charWidth would pass the right edge.
	        	for (int i = 0; i < len; i++) {
	        		char c = this.href.charAt(i);
	        		if (cursor.x + Cursor.charWidth > marginTop + this.right || c == 96) {
	        			cursor.y += cursor.height; // newline
	        			// usual text - close word
	        			if (wordBounds != null) {
	        				// A run of characters on one line forms one hit rectangle. Its bottom
	        				// is the y of the new line.
	        				wordBounds[2] = cursor.x;
	        				wordBounds[3] = (short) cursor.y;
	        				rects.addElement(wordBounds);
	        				wordBounds = null;
	        			}
	        			cursor.x = marginTop;
	        			cursor.height = (short) Cursor.lineHeight; // not less than one line
	        			if (c == 96) {
	        				continue;
	        			}
	        		}
	        		// usual text - word start
	        		if (wordBounds == null) {
	        			wordBounds = new short[4];
	        			wordBounds[0] = (short) cursor.x;
	        			wordBounds[1] = (short) cursor.y;
	        		}
	        		if (cursor.isVisible()) {
	        			graphics.drawChar(c, cursor.x, cursor.y, Graphics.TOP | Graphics.LEFT);
	        		}
	        		// Characters below 255 use their font width; others advance by the fixed
	        		// Cursor.charWidth.
	        		if (c < 255) {
	        			cursor.x += Cursor.font.charWidth(c);
	        		}
	        		else {
	        			cursor.x += Cursor.charWidth;
	        		}
	        	}
	        	// usual text - close word
	    		if (wordBounds != null) {
	    			wordBounds[2] = cursor.x;
	    			// The last run closes at the bottom of the current row.
	    			wordBounds[3] = (short) (cursor.y + cursor.height);
	    			rects.addElement(wordBounds);
	    		}
        	}
        }
        
        // item focused?
        if (cursor.isVisible() && focus && kind == 2) {
	    	graphics.setColor(0xFF00);
			if (tickCounter % 2 == 0) {
	    		graphics.drawRect(parent.marginTop - 1, parent.marginRight - 1, parent.marginBottom + 2, parent.marginLeft);
	    	}
			else {
	    		graphics.drawRect(parent.marginTop, parent.marginRight, parent.marginBottom, parent.marginLeft - 2);
	    	}
        }
    	// left and top become the corner of the first rectangle, which hitTest and later layout
    	// rely on.
    	if (hitRects == null && rects.size() > 0) {
			// initialize hit-test bounds
        	hitRects = new short[rects.size()][4];
			rects.copyInto(hitRects);
			left = hitRects[0][0];
			top = hitRects[0][1];
    	}
    	
        // still on the starting line: add a gap
        if (top == cursor.y)
    		cursor.x += 3;
        
    	if (scrollMode == 2) {
        	getForm().onBack(); // close form after the text scrolled twice
        }
        return cursor;
    }
    
	/**
	 * Perform hit-testing against this text line using element bounds (made by paint)
	 */
	public final boolean hitTest(int x, int y) {
		// Bounds are exclusive, so points on an edge miss. Before the first paint with content,
		// hitRects is null and this returns false.
		if (hitRects != null) {
			for (int i = 0; i < hitRects.length; i++) {
				if (x > hitRects[i][0] && y > hitRects[i][1] && x < hitRects[i][2] && y < hitRects[i][3]) {
					return true;
				}
			}
		}
		return false;
	}
	
	public final boolean isFocusable() {
		// Only items that carry a command take focus this way.
		return command != null;
	}
	
	// run the command when one of the action keys is pressed
	public final void handleKeys() {
		// Keys are cleared before execute, so one press runs the command once.
		Form form = getForm();
		if (form.host == null) {
			return;
		}
		else if (form.host.isKeyPressed((byte) 14) || form.host.isKeyPressed((byte) 17)) {
			form.host.clearKeys();
			execute();
		}
	}
	
	/**
	 * Runs the command when the item is tapped
	 */
	public final void onPointer(int x, int y) {
		execute();
	}
	
	/**
	 * The text is read in 3-digit decimal groups. Null text, or a length that is not a multiple of
	 * 3, leaves equation unchanged. For "004010123", 4 is in the first rule row and becomes 0, 10
	 * falls in {9, 11} and becomes 3, and 123 at position 2 becomes 0, giving {0, 3, 0}.
	 */
	public final void parseEquation(String text) {
		byte[][] rule = { 
				{0, 7, 8, 4, 5}, // codes mapped to 0
				{1, 2, 3, 11, 9}, // codes mapped to 1
		};
		byte[][] cond = {
				// code ranges, mapped to their index
				{0, 2}, {3, 5}, {6, 8}, {9, 11}, {12, 14}, {15, 17}, {18, 20}, {22, 22}, {24, 26}, {27, 40}
		};

		if (text != null && text.length() % 3 == 0) {
			equation = new short[text.length() / 3];
			for (int i = 0, len = equation.length; i < len; i++) {
				equation[i] = Short.parseShort(text.substring(i * 3, i * 3 + 3), 10);
				switch (i) {
					case 0: {
						// map the first code to 0 or 1
						for (int k = 0; k < 5; k++) {
							if (rule[0][k] == equation[i]) {
								equation[i] = 0;
								break;
							}
							else if (rule[1][k] == equation[i]) {
								equation[i] = 1;
								break;
							}
						}
						break;
					}
					case 1: {
						// map the second code to the index of its range
						for (short k = 0; k < cond.length; k++) {
							// Codes in no range, such as 21 or 23, keep their value.
							if (equation[i] >= cond[k][0] && equation[i] <= cond[k][1]) {
								equation[i] = k;
								break;
							}
						}
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: {
						// Positions 2 to 7 are always zeroed; later positions keep their parsed
						// value.
						equation[i] = 0;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Needs equation to be non-null with at least two values. Each earlier value becomes three
	 * digits, so 7 gives "007". The second-to-last loses its focus flag, and the last is always
	 * written as "000".
	 */
	public final String formatEquation() {
		String str = "";
		
		// three digits per value
		for (int i = 0, len = equation.length - 2; i < len; i++) {
			str += equation[i] / 100;
			str += (equation[i] % 100 / 10);
			str += (equation[i] % 10);
		}
		// second-to-last value without its focus flag, then zeros for the last one
		str += (equation[equation.length - 2] % 10000 / 100);
		str += (equation[equation.length - 2] % 10000 % 100 / 10);
		str += (equation[equation.length - 2] % 10000 % 10);
		str += "000";
		return str;
	}
	
	public final void parse(AttributeReader in) throws Exception {
        // picture
        String val;
		// Attributes are read in a fixed order; each missing attribute leaves its field unchanged
		// or sets it to null.
		if ((val = in.getAttributeValue(null, "pic")) != null) {
			setPicture(Short.parseShort(val));
		}
		// text color
		try {
			// The color is hexadecimal; a malformed value is printed and ignored.
			if ((val = in.getAttributeValue(null, "c")) != null) {
				color = Integer.parseInt(val, 16);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		parseName(in);
		
		if ((val = in.getAttributeValue(null, "pl")) != null) {
    		// pl - text layout: 1 = min, 2 = scroll
    		if (val.equals("min")) {
    			layout = 1;
    		}
    		else if (val.equals("s")) {
    			layout = 2;
    		}
		}
    	
    	// cmd - link attribute
        this.command = (in.getAttributeValue(null, "cmd"));
    	// num - image drawn in the cell
        if ((val = in.getAttributeValue(null, "num")) != null)
            this.cellFrame = Byte.parseByte(val);
        // set link behavior
        if ((val = in.getAttributeValue(null, "type")) != null) { // menu
        	if (val.equals("menu"))
        		kind = 1;
        	else if (val.equals("cell")) // string in cell
        		kind = 2;
        	else if (val.equals("but")) // button
        		kind = 3;
        	else if (val.equals("chat")) // chat
        		kind = 4;
        }
        // alt
        this.title = (in.getAttributeValue(null, "alt"));
        // isa
        if ((val = in.getAttributeValue(null, "isa")) != null) {
        	// The mere presence of isa turns focus on, whatever its value.
        	focusable = true;
        }
        // hk
        if ((val = in.getAttributeValue(null, "hk")) != null) {
        	if (val.length() > 0) {
        		hotKey = val.charAt(0);
        	}
        }
        // oc
        onClickCommand = in.getAttributeValue(null, "oc");
        // ot
        onTouchCommand = in.getAttributeValue(null, "ot");
        // of
        onFocusCommand = in.getAttributeValue(null, "of");
        // val
        this.value = in.getAttributeValue(null, "val");
        // eq
        parseEquation(in.getAttributeValue(null, "eq"));
        // cov
        if ((val = in.getAttributeValue(null, "cov")) != null) {
        	coverage = Byte.parseByte(val);
        }
        // The hotkey character is put before the element's text. Text that is blank after trimming
        // leaves href unchanged.
        val = in.nextText();
        // hotkey attr
        if (hotKey != 0) {
        	val = hotKey + val;
        }
        if ((val.trim()).length() != 0)
        	this.href = (val);
        waitForTag(in, "a");
	}
	
	// process command
	public final void execute() {
		if (picId == 10010) {
			return; // no commands
		}
		Form form = this.getForm();
		// The buffer is consumed field by field below, so later hooks see only what remains.
		StringBuffer comm = new StringBuffer(command);
		
		// add parameters from form
		Vector leaves = GroupNode.collectLeaves(form, null);
		for (int i = 0; i < leaves.size(); i++) {
			Widget element = (Widget) leaves.elementAt(i);
			if (element instanceof ImageNode) {
				ImageNode inode = (ImageNode) element;
				comm.append(':');
				comm.append(inode.name);
				comm.append('=');
				comm.append(inode.value);
			}
		}
		// label attr
		if (form.label != null) {
			comm.append(':');
			comm.append(form.label);
		}
		
		// picId 10000 only hands the full command to onFocusCommand as "cmd" and dispatches
		// nothing.
		if (picId == 10000) {
			if (onFocusCommand != null) {
				form.getScript().define("cmd", new StringValue(comm.toString()));
				form.getScript().invoke(onFocusCommand);
			}
			return;
		}
		
		// have command
		String decision = readUntil(comm, ':');
		if (decision.equals("m")) {
			Form newForm = form.findChild(readUntil(comm, ':'));
			if (newForm != null) {
				if (comm.length() > 0) {
					newForm.label = comm.toString();
				}
				form.accept(newForm);
				newForm.runPending = true;
			}
		}
		else if (decision.equals("s")) {
			// "s" closes this form and writes this item's text and the next field into the
			// parent's focused ImageNode.
			form.onBack();
			if (form.parentStage instanceof Form) { // have a parent
				Form parent = (Form) form.parentStage;
				if (parent != null && parent.focused instanceof ImageNode) {
					ImageNode origin = (ImageNode) parent.focused;
					origin.href = href;
					origin.value = readUntil(comm, ':');
				}
			}
		}
		else { // no special handling - dispatch
			// Restores the consumed prefix so notify receives the whole command.
			comm.insert(0, ':');
			comm.insert(0, decision);
			form.notify(this, comm.toString());
		}
		if (onClickCommand != null) {
			form.getScript().define("cmd", new StringValue(comm.toString()));
			form.getScript().invoke(onClickCommand);
		}
		if (onTouchCommand != null && form.parentStage instanceof Form) {
			((Form) form.parentStage).getScript().invoke(onTouchCommand);
		}
	}
	
	// extract from buffer until reaching bound
	public static String readUntil(StringBuffer in, char bound) {
		// Removes characters up to and including the first bound and returns them without the
		// bound. "a:b" returns "a" and leaves "b". When there is no bound, it consumes everything.
		StringBuffer out = new StringBuffer();
		while (in.length() > 0) {
			char c = in.charAt(0);
			in.deleteCharAt(0);
			// break on terminator
			if (c == bound) {
				break;
			}
			out.append(c);
		}
		return out.toString();
	}
	
	public final void setCellFrame(int value) {
		// Narrowing casts make values outside the byte or short range wrap.
		cellFrame = (byte) value;
	}
	
	public final void setCoverage(int value) {
		coverage = (byte) value;
	}

	public final void setPicture(int value) {
		picId = (short) value;
	}

	public final int getPicture() {
		return picId;
	}
	
	private int measureWidth(Cursor cursor) {
		if (equation == null) {
			return cursor.painter.getWidth(picId);
		}
		else {
			// remove counter mode that appeared earlier
			equation[equation.length - 2] = (short) (equation[equation.length - 2] % 10000);
			
			if (getForm().activeForm().focused == this) {
				equation[equation.length - 2] += 10000;
			}
    		return cursor.painter.getShapeWidth(equation);
    	}
	}
	
	private int measureHeight(Cursor cursor) {
		if (equation == null) {
			return cursor.painter.getHeight(picId);
		}
		else {
			// remove counter mode that appeared earlier
			equation[equation.length - 2] = (short) (equation[equation.length - 2] % 10000);
			
			if (getForm().activeForm().focused == this) {
				equation[equation.length - 2] += 10000;
			}
			// The height is capped at the cell height minus 3 unless the cell height is -32768. A
			// cell of 30 with a 40-pixel shape gives 27.
			if (parent.marginLeft == -32768 || cursor.painter.getShapeHeight(equation) <= parent.marginLeft - 3) {
	    		return cursor.painter.getShapeHeight(equation);
			}
			return parent.marginLeft - 3;
    	}
	}
	
	private void drawContent(Graphics graphics, Cursor cursor, int x, int y) {
		if (equation == null) {
    		cursor.painter.drawFrame(graphics, picId, x, y, GameData.arrowTransform(picId));
		}
		else {
			// restore default for non-focused item
			equation[equation.length - 2] = (short) (equation[equation.length - 2] % 10000);
			
			// mark item contextual if it's under focus
			if (getForm().activeForm().focused == this) {
	    		equation[equation.length - 2] += 10000;
	    	}
    		// The shape is drawn within the parent cell's width and height.
    		cursor.painter.drawShape(graphics, equation, x, y, parent.marginBottom, parent.marginLeft, 0);
    	}
	}
}
