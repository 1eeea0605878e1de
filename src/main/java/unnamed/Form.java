/*
 * Implements a scriptable form. It parses its size, position, scripts, child forms and widgets
 * from an AttributeReader, then computes an inner content rectangle. It paints a background, its
 * children, a scrollbar, a tooltip and soft-key labels, and turns key and pointer input into focus
 * moves, scrolling and widget actions. Forms stack through subForm and parentStage: painting and
 * input pass to a present subForm, and accept, close and onBack splice forms into or out of that
 * chain. paint(Graphics, GameData) is the per-frame entry and also drives handleKeys. A static
 * active flag shared by all forms gates key and pointer handling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Form extends GroupNode implements Stage {

    /**
     * Title drawn centred on the top edge; when non-null, layout moves the inner area down by one
     * line and shortens it by a line plus 2.
     */
    public String caption;

    /**
     * Rectangle of the "up" panel where the overlay is drawn. Width and height come from the up
     * tag; layout fills in the rest according to scrollStyle. Each value stays UNSET until given.
     */
    private short clipX = UNSET, clipY = UNSET,
            clipWidth = UNSET,
            clipHeight = UNSET;

    /**
     * Set from the first character of the up tag's t attribute; while it equals SCROLL_VERTICAL,
     * layout reserves no panel space.
     */
    private byte scrollStyle = SCROLL_VERTICAL;

    public boolean hasUpBar;

    /**
     * Forms declared by nested form tags. findChild and findInTree search them, but this class's
     * paint does not draw them.
     */
    private Vector childForms = new Vector(0);

    /**
     * Reused every frame as the paint cursor. paint(Graphics, GameData) resets its x, y, height
     * and visibleTop before children draw into it, and handleKeys reads what the last paint left
     * in it.
     */
    public Cursor bounds = new Cursor();

    /**
     * Height of all painted content, measured from the scroll origin. It is set by each paint and
     * used to clamp dragging.
     */
    private int contentHeight;
    public Widget focused;

    /**
     * Vertical origin for content. It equals marginRight when scrolled to the top and grows more
     * negative as content scrolls up.
     */
    private int scrollY = UNSET;

    /**
     * Last pointer y of a thumb drag, or -1 when no drag is in progress.
     */
    private int dragY = -1;

    public static int inactiveFrames;

    public boolean openPending;

    /**
     * Shared by every form: when false, onPointer returns at once and paint skips handleKeys.
     */
    private static boolean active = true;


    /**
     * Thumb offset below the scrollbar track top, or -1 until a paint has drawn a scrollbar;
     * onPointer only tests scrollbar regions once it is set.
     */
    private int scrollThumbY = -1;

    private int scrollThumbHeight = -1;

    /**
     * From the ub attribute; any non-zero value stops key 18 from triggering onBack in handleKeys.
     */
    private int backDepth = 0;

    private GameScreen listener;

    public BaseCanvas host;
    /**
     * While true, paint runs runScript on every frame; the run attribute sets it and resetState
     * clears it.
     */
    public boolean runPending;
    private String runScript;
    public Stage parentStage;
    public Form subForm;
    /**
     * Lifetime threshold from the lc attribute, kept as text and parsed on each frame of paint.
     */
    private String lifeLimit = null;
    public long lastTick = 0;
    /**
     * Placement mode from pl: "ld" pins the form to the bottom left in parse, "fw" makes accept
     * place it next to the focused widget.
     */
    private String layoutMode;
    /**
     * Back command from ob; repeated ob attributes are appended. onBack reads it as ':'-separated
     * fields.
     */
    private StringBuffer backCommand = new StringBuffer();
    public GameScreen overlay;
    public String type = "", label;
    /**
     * Scripts from the open and close attributes. The open script runs on the first paint after
     * openPending is set; the close script runs in resetState.
     */
    private String openScript, closeScript;
    /**
     * Frame time when focus last changed; the tooltip timing in paint is measured from it.
     */
    public long lastFocusTick = 0;
    /**
     * Script context, created from an s tag in parse or lazily by getScript.
     */
    private ExecutionContext script;

    /**
     * Creates a form bound to a canvas and a listener; parse must follow to give it size, content
     * and layout.
     */
    public Form(BaseCanvas game, GameScreen notify) {
        bind(game, notify);
    }

    private void bind(BaseCanvas game, GameScreen notify) {
        this.host = game;
        this.listener = notify;
    }

    /**
     * Per-frame entry: runs pending scripts, paints this form and then its sub-form on top, and
     * enforces the lc lifetime.
     */
    public final void paint(Graphics graphics, GameData painter) {
        // A pending open script takes the whole frame. It runs once, and this form's body is not
        // drawn until the next paint.
        if (openPending && openScript != null) {
            openPending = false;
            getScript().execute((openScript));
        } else if (subForm == null || !subForm.isFullScreen()) {
            this.bounds.x = this.marginTop;
            this.bounds.y = (short) scrollY;
            this.bounds.height = this.marginLeft;
            this.bounds.visibleTop = this.marginRight;
            this.bounds.painter = painter;
            this.paint(graphics, this.bounds);
        }
        if (subForm != null) {
            subForm.paint(graphics, painter);
        }
        // Runs on every frame while runPending is true, not once.
        if (runScript != null) {
            if (runPending) {
                getScript().execute((runScript));
            }
        }
        // The lifetime starts on the first frame that sees lastTick at 0.
        if (lifeLimit != null) {
            if (lastTick == 0) {
                lastTick = BaseCanvas.frameTime;
            }
            // Elapsed frame time is divided by 1024 by the shift. With lc "3", an elapsed 4000
            // gives 3 (not over), while 4096 gives 4 and closes. Closing hands this form's
            // sub-form to the parent, which unlinks this form from the chain.
            if ((BaseCanvas.frameTime - lastTick) >> 10 > Integer.parseInt(lifeLimit) && parentStage != null) {
                parentStage.accept(subForm);
                lastTick = 0;
            }
        }
    }

    /**
     * Draws background, children, scrollbar, tooltip, overlay, border, caption and soft-key bar in
     * that order, returning the cursor advanced by the children. Here right and bottom act as
     * width and height, and marginTop, marginRight, marginBottom and marginLeft as the inner x, y,
     * width and height.
     */
    public final Cursor paint(Graphics g, Cursor cursor) {

        if (!visible) {
            return cursor;
        }

        /* Draw the form background first (so children draw on top) */
        if (isFullScreen()) {
            // Full-screen forms get a one-pixel-row gradient between theme colours 0 and 1,
            // starting 14 below the top. With bottom 200 it has 172 rows.
            for (int i = 0; i < this.bottom - 28; i++) {
                g.setColor(
                        Widget.blendColor(Widget.palette[Widget.theme][0],
                                Widget.palette[Widget.theme][1], i,
                                this.bottom - 28));
                g.fillRect(left, this.top + 14 + i, this.right, 1);
            }
        } else {
            // Forms that are not full screen get a flat fill in theme colour 3.
            g.setColor(Widget.palette[Widget.theme][3]);
            g.fillRect(left, top, right, bottom);
        }

        /* Clip and paint all children */
        g.clipRect(this.marginTop, this.marginRight, this.marginBottom,
                this.marginLeft + 1);

        // Children add their heights to the cursor starting from zero, so the final y plus height
        // marks the end of content.
        cursor.height = 0;
        final int childCount = this.childCount;
        for (int i = 0; i < childCount; i++) {
            cursor = this.getChild(i).paint(g, cursor);
        }

        /* Scrollbar */
        g.setClip(left, top, right, bottom);
        // Subtracting scrollY turns the content end into a height independent of scrolling.
        this.contentHeight = cursor.y + cursor.height - this.scrollY;
        g.setColor(2);

        // A scrollbar appears only when content is taller than the inner height.
        if (this.contentHeight > this.marginLeft) {

            int sbX = this.marginRight + 4;
            int sbH = this.marginLeft - 8;

            g.setColor(COLOR_BORDER_INNER);

            g.fillRect(left + this.right - 3 - 2, sbX + 1, 3, sbH - 2);

            g.fillRect(left + this.right - 3 - 1, sbX, 1, sbH);

            // Thumb position and size are proportional to visible versus total content. With inner
            // y 20 and height 100, the track is at 24 with height 92. With contentHeight 200, the
            // thumb is 92*92/200+2 = 44 high, and at scrollY -30 its offset is (24+30)*92/200 =
            // 24.
            this.scrollThumbY = (sbX - this.scrollY) * sbH / this.contentHeight;

            this.scrollThumbHeight = sbH * sbH / this.contentHeight + 2;

            g.setColor(COLOR_THUMB);
            g.fillRect(left + this.right - 3 - 1, sbX + this.scrollThumbY + 1,
                    1, this.scrollThumbHeight - 2);
            g.fillRect(left + this.right - 3 - 2, sbX + this.scrollThumbY + 2,
                    -1, this.scrollThumbHeight);

        }
        String tip;

        // Reduced, the tooltip shows when a focused widget has a title and is either focusable or
        // was focused between 1000 and 6000 frame-time units ago.
        if (this.focused == null || (tip = this.focused.title) == null
                || !((this.focused.focusable || (BaseCanvas.frameTime
                        - this.lastFocusTick) > 1000)
                        && (BaseCanvas.frameTime
                                - this.lastFocusTick) < 6000
                        || (this.focused.focusable))) {
        } else {

            // A widget spanning the full screen width wraps its tip 15 plus one character
            // narrower; otherwise the widget width is the wrap width.
            int tipWrap = this.focused.right == host.screenWidth ? this.focused.right - 15 - Cursor.charWidth :
                    (int) this.focused.right;

            String[] lines = Widget.wrapText(tip, tipWrap, Cursor.font);

            int tipX = this.focused.left + Cursor.charWidth;

            int tipW = tipWrap;
            int tipH = lines.length * Cursor.lineHeight + 2;
            int tipY = this.focused.top - tipH;

            // Shifts the tip left so it ends 2 pixels inside the screen.
            if (tipX + tipW > host.screenWidth) {
                tipX = host.screenWidth - tipW - 2;
            }

            // A single line shrinks the box to the text width plus 2.
            if (lines.length == 1) {
                tipW = lines[0].length() * Cursor.charWidth + 2;
            }
            // When the tip would rise above the inner top, it moves below the widget's top line
            // instead.
            if (tipY < this.marginRight) {
                tipY = this.focused.top + Cursor.lineHeight;
            }

            g.setColor(0xFBF8B1);
            g.fillRect(tipX, tipY, tipW, tipH);

            g.setColor(0x808080);

            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], tipX + 1, tipY + 1 + i * Cursor.lineHeight, Graphics.TOP | Graphics.LEFT);
            }

            g.drawRect(tipX, tipY, tipW, tipH);

        }

        // The overlay draws inside the up-panel rectangle computed by layout, over a flat fill.
        if (overlay != null) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.setColor(COLOR_MENU_SELECTION);
            g.fillRect(clipX, clipY, clipWidth + 1, clipHeight);
            overlay.paintOverlay(this, g, clipX, clipY);
        }

        g.setColor(0xFFFFFF);

        // The clip is widened to the whole screen so the border and bars can draw outside the
        // content area.
        g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
        g.setColor(Widget.palette[Widget.theme][2]);

        // Full-screen forms use border style 1, others style 3.
        if (this.isFullScreen()) {
            cursor.painter.drawBorder(g, this.left, this.top, this.right,
                    this.bottom, 1);
        } else {
            cursor.painter.drawBorder(g, this.left, this.top, this.right,
                    this.bottom, 3);
        }

        if (this.caption != null) {

            g.setColor(0xFFFFFF);
            // Horizontal centre is left plus half the width, as right holds the width.
            g.drawString(this.caption, this.left + (this.right >> 1), this.top + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawLine(this.left, this.top + Cursor.lineHeight + 2, this.left
                    + this.right, this.top + Cursor.lineHeight + 2);

        }

        // Full-screen forms draw a bottom soft-key bar one line plus 2 high. This is the strip
        // layout removes from the inner height, and buttonRegion tests the same corners for taps.
        if (isFullScreen()) {
            g.setColor(0xFFFFFF);
            g.drawLine(this.left, this.top + this.bottom - Cursor.lineHeight
                    - 2, this.left + this.right, this.top + this.bottom
                            - Cursor.lineHeight - 2);
            // Right soft-key label; a tap there reaches onBack through buttonRegion.
            g.drawString("返回", host.screenWidth - 14, host.screenHeight - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);

            if (this.focused != null) {

                String string;
                // The left label text depends on whether the focused widget is an ImageNode.
                if (this.focused instanceof ImageNode) {
                    string = "输入";
                } else {
                    string = "操作";
                }
                g.drawString(string, 14, host.screenHeight - 1,
                        Graphics.BOTTOM
                                | Graphics.LEFT);
            }

        }

        // Key handling is driven from painting, only on the top form of a chain, while the static
        // flag is active and the type is not "sm".
        if (subForm == null) {
            if (active && !type.equals("sm")) {
                handleKeys();
            }
        }

        return cursor;
    }

    /**
     * Returns the first direct child form whose name equals targetName exactly, skipping unnamed
     * ones; nested forms deeper down are not searched.
     */
    public final Form findChild(String targetName) {
        /* Find a direct child form by name */
        for (int i = 0; i < childForms.size(); i++) {
            Form child;
            child = (Form) childForms.elementAt(i);
            if (child.name == null || !child.name.equals(targetName)) {
                continue;
            }
            return child;
        }
        return null;
    }

    /**
     * Moves focus, scrolls, fires back and hot keys, or hands the key to the focused widget. The
     * focus order is the leaf list from collectLeaves.
     */
    public final void handleKeys() {
        if (subForm != null) {
            subForm.handleKeys();
            return;
        }

        // Without a focus, the first leaf is focused before any key is examined.
        if (focused == null) {
            Vector vector;
            vector = collectLeaves(this, null);

            if (vector.size() > 0) {
                focused = (Widget) vector.firstElement();
                lastFocusTick = BaseCanvas.frameTime;
            }
        }

        if (host.hasKeyInput()) {
            Vector vector = collectLeaves(this, null);
            // Content height from the cursor state left by the last paint, relative to the scroll
            // origin; it sets the lowest scroll origin, marginRight - (formH - marginLeft).
            int formH = bounds.y + bounds.height - scrollY;
            // Key codes 10 to 13 map to dir 0 to 3. dir stays -1 for any other key, which takes
            // the final branch.
            int dir = -1;
            if (host.isKeyPressed((byte) 10)) {
                dir = 0;
            } else if (host.isKeyPressed((byte) 11)) {
                dir = 1;
            } else if (host.isKeyPressed((byte) 12)) {
                dir = 2;
            } else if (host.isKeyPressed((byte) 13)) {
                dir = 3;
            }

            {
                int focusIdx;
                Widget nextWidget;
                // dir 1 and 3 move forward. indexOf returns -1 for a focus missing from the list,
                // so the next index is then 0.
                if (dir == 1 || dir == 3) {
                    if ((focusIdx = vector.indexOf(this.focused) + 1) < vector
                            .size()) {
                        nextWidget = null;
                        if (this.focused != null) {
                            nextWidget = this.focused.findNode((this.focused),
                                    (byte) dir);
                        }

                        // For dir 1 without a neighbour from findNode, the first later leaf with a
                        // different top is chosen, skipping widgets on the same row.
                        if (nextWidget == null && dir == 1) {
                            Widget candidate = null;
                            for (int i = focusIdx; i < vector.size(); i++) {
                                if ((candidate = (Widget) vector
                                        .elementAt(i)).top != this.focused.top) {
                                    nextWidget = candidate;
                                    break;
                                }
                            }
                        }

                        if (nextWidget == null) {
                            nextWidget = (Widget) vector
                                    .elementAt(focusIdx);
                        }

                        // Focus moves only if the candidate sits within the inner bottom.
                        // Otherwise the view scrolls one line and focus stays, so the next key
                        // press may reach it.
                        if (nextWidget.top + this.bounds.height <= this.marginRight
                                + this.marginLeft) {
                            this.focused = nextWidget;
                            lastFocusTick = BaseCanvas.frameTime;
                        } else {
                            this.scrollY -= Cursor.lineHeight;

                            // Clamps to the lowest origin. With inner y 24, height 100 and formH
                            // 250, scrollY cannot go below 24 - 150 = -126.
                            if (this.bounds.y - Cursor.lineHeight
                                    + this.bounds.height <= this.marginRight
                                            + this.marginLeft) {
                                this.scrollY = this.marginRight
                                        - (formH - this.marginLeft);
                            }
                        }
                    } else if (this.scrollY != this.marginRight
                            - (formH - this.marginLeft) && formH >= this.marginLeft
                            || vector.size() <= 0) {
                        this.scrollY -= Cursor.lineHeight;

                        if (this.bounds.y - Cursor.lineHeight
                                + this.bounds.height <= this.marginRight
                                        + this.marginLeft) {
                            this.scrollY = this.marginRight
                                    - (formH - this.marginLeft);
                        }
                    } else {
                        // At the last leaf with nothing more to scroll, focus wraps to the first
                        // leaf and the view returns to the top.
                        this.focused = (Widget) vector
                                .firstElement();
                        lastFocusTick = BaseCanvas.frameTime;
                        this.scrollY = this.marginRight;
                    }

                    // Content shorter than the inner area always stays at the top.
                    if (formH < this.marginLeft) {
                        this.scrollY = this.marginRight;
                    }
                } else if (dir == 0 || (!(this.focused instanceof ImageNode) && dir == 2)) {
                    if ((focusIdx = vector.indexOf(this.focused) - 1) >= 0) {
                        nextWidget = null;

                        if (this.focused != null) {
                            nextWidget = this.focused.findNode((this.focused),
                                    (byte) dir);
                        }

                        if (nextWidget == null && dir == 0) {
                            Widget candidate = null;
                            // Walks back from the previous index to the first leaf whose top
                            // differs from the current one.
                            for (int i = focusIdx; i >= 0; i--) {
                                if ((candidate = (Widget) vector
                                        .elementAt(i)).top != this.focused.top) {
                                    nextWidget = candidate;
                                    break;
                                }
                            }
                        }

                        if (nextWidget == null) {
                            nextWidget = (Widget) vector
                                    .elementAt(focusIdx);
                        }

                        // Focus moves only if the candidate's top is at or below the inner top;
                        // otherwise the view scrolls up one line, capped at the top origin.
                        if (nextWidget.top >= this.marginRight) {
                            this.focused = nextWidget;
                            lastFocusTick = BaseCanvas.frameTime;
                        } else {
                            this.scrollY += Cursor.lineHeight;

                            if (this.scrollY > this.marginRight) {
                                this.scrollY = this.marginRight;
                            }
                        }
                    } else if (this.scrollY == this.marginRight && vector.size() > 0) {
                        // At the first leaf while already at the top, focus wraps to the last leaf
                        // and scrolls to the lowest origin.
                        this.focused = (Widget) vector
                                .elementAt(vector.size() - 1);
                        lastFocusTick = BaseCanvas.frameTime;
                        this.scrollY = this.marginRight - (formH - this.marginLeft);
                    } else {
                        this.scrollY += Cursor.lineHeight;

                        if (this.scrollY > this.marginRight) {
                            this.scrollY = this.marginRight;
                        }
                    }

                    if (formH < this.marginLeft) {
                        this.scrollY = this.marginRight;
                    }
                } else {
                    // Key 18 runs onBack only when backDepth is 0; keys are cleared so the press
                    // is not seen again.
                    if (host.isKeyPressed((byte) 18)
                            && this.backDepth == 0) {
                        this.onBack();
                        host.clearKeys();
                        return;
                    } else if (this.focused == null) {
                        return;
                    } else {
                        // Number hot keys: MenuItem hotKey digits compare against the key index by
                        // subtracting '0'. Index 15 matches '*' and 16 matches '#'. A match
                        // focuses the item, executes it and scrolls it into view.
                        if ((focusIdx = host.firstKeyIndex()) != -1) {
                            for (int i = 0; i < vector.size(); i++) {
                                Object widget;
                                if ((widget = (Widget) vector
                                        .elementAt(i)) instanceof MenuItem) {
                                    MenuItem menuItem;
                                    if ((menuItem = (MenuItem) widget).hotKey
                                            - '0' == focusIdx
                                            || (menuItem.hotKey == '*' && focusIdx == 15)
                                            || (menuItem.hotKey == '#' && focusIdx == 16)) {
                                        this.focused = menuItem;
                                        menuItem.execute();

                                        // An item above the inner top scrolls down by the gap; one
                                        // below the inner bottom scrolls up by the overshoot plus
                                        // a line.
                                        if (menuItem.top < this.marginRight) {
                                            this.scrollY += this.marginRight - menuItem.top;
                                        }

                                        if (menuItem.top > this.marginRight + this.marginLeft) {
                                            this.scrollY -= menuItem.top - (this.marginRight + this.marginLeft)
                                                    + Cursor.lineHeight;
                                        }

                                        host.clearKeys();
                                    }
                                }
                            }
                        }

                        // Other keys reach the focused widget only while its top lies within the
                        // inner area.
                        if (this.focused == null
                                || this.focused.top < this.marginRight
                                || this.focused.top > this.marginRight
                                        + this.marginLeft) {
                            return;
                        }

                        this.focused.handleKeys();
                    }
                }
            }
        }
    }

    /**
     * Handles a tap: soft-key corners first, then hit-testing leaves, then the scrollbar.
     */
    public final void onPointer(int x, int y) {
        if (!active) {
            return;
        }
        if (subForm != null) {
            subForm.onPointer(x, y);
            return;
        }
        Vector vector = collectLeaves(this, null);
        // Auto-focus as in handleKeys, but the focus time is only updated for a MenuItem.
        if (focused == null && vector.size() > 0) {
            focused = (Widget) vector.firstElement();

            if (focused instanceof MenuItem) {
                lastFocusTick = BaseCanvas.frameTime;
            }
        }

        // A tap on the left soft key is passed to the focused widget.
        if (buttonRegion(x, y) == 0) {
            Widget w;
            w = (Widget) focused;
            if (w != null) {
                w.onPointer(x, y);
            }
            return;
        }

        if (buttonRegion(x, y) == 1) {
            onBack();
            return;
        }

        Widget widget = null;
        int i;
        Widget candidate = null;

        // Every leaf is hit-tested, so when several overlap, the last one in list order wins.
        for (i = 0; i < vector.size(); i++) {
            if ((candidate = (Widget) vector.elementAt(i)).hitTest(x, y)) {
                widget = candidate;

                if (candidate instanceof MenuItem) {
                    lastFocusTick = BaseCanvas.frameTime;
                }
            }
        }

        // Tapping the widget that already has focus forwards the tap to it; a first tap only moves
        // focus.
        if (widget == focused && focused != null) {
            (focused).onPointer(x, y);
        }

        if (widget != null) {
            focused = widget;
        }
        if (scrollThumbY != -1) {
            if (scrollRegion(x, y) == 0) {
                this.dragY = y;
            } else if (scrollRegion(x, y) == 1) {
                // A tap on the track above the thumb raises scrollY by the distance from the tap
                // to the thumb top; below the thumb it lowers it by the distance past the thumb
                // end. Neither is clamped here.
                scrollY += this.marginRight + 4 + this.scrollThumbY - y;
            } else if (scrollRegion(x, y) == 2) {
                scrollY -= y - (this.marginRight + 4 + this.scrollThumbY + this.scrollThumbHeight);
            }
        }
    }

    public final void onPointerReleased(int x, int y) {
        if (subForm != null) {
            subForm.onPointerReleased(x, y);
            return;
        }
        dragY = -1;
    }

    /**
     * Drags the content by the pointer movement after a thumb press. Dragging down 10 pixels
     * raises scrollY by 10, clamped to the range used by handleKeys but based on contentHeight.
     */
    public final void onPointerDragged(int x, int y) {
        if (subForm != null) {
            subForm.onPointerDragged(x, y);
            return;
        }
        if (this.dragY == -1) {
            return;
        }
        this.scrollY -= this.dragY - y;
        this.dragY = y;
        // The top bound is marginRight and the bottom bound is marginRight - (contentHeight -
        // marginLeft).
        if (this.scrollY >= this.marginRight) {
            this.scrollY = this.marginRight;
        } else if (this.scrollY <= this.marginRight
                - (this.contentHeight - this.marginLeft)) {
            this.scrollY = this.marginRight
                    - (this.contentHeight - this.marginLeft);
            return;
        }
    }

    /**
     * Classifies a point against the scrollbar strip, the 8 pixels left of the form's right edge.
     * Returns 0 on the thumb, 1 on the track above it, 2 on the track below it down to the inner
     * bottom, and -1 elsewhere. All bounds are strict.
     */
    private int scrollRegion(int x, int y) {
        if (x <= left + this.right - 3 - 5
                || y <= this.marginRight + 4 + this.scrollThumbY
                || x >= left + this.right
                || y >= this.marginRight + 4 + this.scrollThumbY
                        + this.scrollThumbHeight) {
            if (x > left + this.right - 3 - 5 && x < left + this.right
                    && y > this.marginRight + 4
                    && y < this.marginRight + 4 + this.scrollThumbY) {
                return 1;
            } else if (x > left + this.right - 3 - 5 && x < left + this.right
                    && y > this.marginRight + 4 + this.scrollThumbY
                            + this.scrollThumbHeight
                    && y < this.marginRight + this.marginLeft) {
                return 2;
            } else {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns 0 for the left soft-key area (two characters wide, 14 from the left) and 1 for the
     * right one (ending 5 before the right edge), both in the bottom line of the screen; otherwise
     * -1. Screen size is used rather than the form's bounds.
     */
    private byte buttonRegion(int x, int y) {
        if (x > 14
                && y > host.screenHeight - Cursor.lineHeight
                && x < 14 + Cursor.charWidth * 2
                && y < host.screenHeight) {
            return 0;
        }

        if (x > host.screenWidth
                - 14 - Cursor.charWidth * 2
                && y > host.screenHeight - Cursor.lineHeight
                && x < host.screenWidth - 5
                && y < host.screenHeight) {
            return 1;
        }
        return -1;
    }

    /**
     * Clears focus, the run flag and the lifetime timer, then runs the close script; onBack and
     * close both call it before unlinking the form.
     */
    public final void resetState() {
        this.focused = null;
        this.runPending = false;
        lastTick = 0;

        if (closeScript != null) {
            getScript().execute((closeScript));
        }

        // endsWith is called on "chat", so the flag clears for any name that is a suffix of it,
        // such as "chat" or "at".
        if (this.name != null
                && "chat".endsWith(this.name)) {
            GameScreen.chatFlags[GameScreen.chatIndex] = false;
        }
    }

    /**
     * Runs a script on this form's context. Any exception is swallowed and the script text is
     * printed with a suffix.
     */
    public final void executeScript(String script) {
        try {
            getScript().execute((script));
            return;
        } catch (Exception exception) {
            System.out.println(script + "为空");
        }
    }

    /**
     * Reads attributes, then sizes and positions the form, then consumes child elements up to this
     * form's end tag, and finally calls layout.
     */
    public final void parse(AttributeReader reader) throws Exception {
        this.parseDepth = reader.depth;
        int x = UNSET;
        int y = UNSET;

        int attributeCount = reader.getAttributeCount();
        // The loop reads one attribute per pass; the block for i past the last attribute finishes
        // parsing and returns.
        for (int i = 0; ;) {
            if (i >= attributeCount) {

                // Type "sm" forces a strip 80% of the width, one line plus 4 high, at 10% from the
                // left and y 2. The width then gets rescaled below like any other width that is
                // not full.
                if ((this.type != null) && this.type.equals("sm")) {
                    x = this.host.getWidth() * 10 / 100;
                    y = 2;
                    this.right = (short) (this.host.getWidth()
                            * 80 / 100);
                    this.bottom = (short) (Cursor.lineHeight + 4);
                }

                if (this.right == UNSET) {
                    this.right = (short) (this.host
                            .getWidth());
                }
                if (this.bottom == UNSET) {
                    this.bottom = (short) (this.host
                            .getHeight());
                }

                // Widths that are not full keep 24 pixels and scale the rest by charWidth/12.
                // Width 120 with charWidth 8 becomes 24 + 96*8/12 = 88.
                if (this.right != (this.host.getWidth())) {
                    this.right = (short) (24 + (this.right - 6 - 2 - 16) * Cursor.charWidth / 12);
                }

                // Heights that are not full keep 8 pixels plus 2 per 14-pixel band, and scale the
                // rest by lineHeight/12. Height 120 gives 8 bands: 24 + 96*lineHeight/12, or 152
                // when lineHeight is 16.
                if (this.bottom != (this.host.getHeight())) {

                    int i1 = ((this.bottom - 4) - (4)) / 14;
                    this.bottom = (short) (2 * 4 + i1 * 2 + (this.bottom
                            - 4 - 4 - i1 * 2) * Cursor.lineHeight / 12);
                }

                // Missing coordinates centre the form; the subtraction binds before the shift.
                if (x == UNSET) {
                    x = (short) (this.host.getWidth()
                            - this.right >> 1);
                }

                if (y == UNSET) {
                    y = (short) (this.host.getHeight()
                            - this.bottom >> 1);
                }

                if ((this.layoutMode != null)
                        && this.layoutMode.equals("ld")) {
                    x = 2;
                    y = (short) (this.host.screenHeight - this.bottom - 2);
                }

                // A form larger than the host is shrunk to 4 less than the host size and moved to
                // 2.
                if (!this.isFullScreen()) {
                    if (this.right > this.host
                            .getWidth()) {
                        this.right = (short) (this.host.getWidth() - 4);
                        x = 2;
                    }
                    if (this.bottom > this.host
                            .getHeight()) {
                        this.bottom = (short) (this.host.getHeight() - 4);
                        y = 2;
                    }
                }

                do {
                    reader.next();
                    String tag = reader.tagName;
                    // parseChild sees every event, including ones handled below.
                    this.parseChild(reader);
                    if (reader.eventType == AttributeReader.START_TAG) {
                        if (tag.equals("form")) {
                            // Nested forms share this form's canvas and listener and parse
                            // themselves recursively from the same reader.
                            Form form = new Form(
                                    this.host, this.listener);
                            this.childForms
                                    .addElement(form);
                            form.parse(reader);
                        } else if (tag.equals("up")) {
                            // The up tag supplies the panel's w, h and t; layout turns them into
                            // clip fields.
                            this.hasUpBar = true;

                            String clipAttr;
                            clipAttr = reader.getAttributeValue(null,
                                    "w");

                            if (clipAttr != null) {
                                this.clipWidth = Short
                                        .parseShort(clipAttr);
                            }

                            String heightAttr;
                            heightAttr = reader.getAttributeValue(null,
                                    "h");
                            if (heightAttr != null) {
                                this.clipHeight = Short
                                        .parseShort(heightAttr);
                            }

                            String styleAttr;
                            styleAttr = reader.getAttributeValue(null,
                                    "t");

                            if (styleAttr != null) {
                                this.scrollStyle = (byte) styleAttr
                                        .charAt(0);
                            }

                            Widget.waitForTag(reader, tag);
                        } else if (tag.equals("s")) {
                            String sScript;
                            reader.next();
                            sScript = reader.getText();
                            this.script = new ExecutionContext();
                            this.script.load(sScript);
                            this.script.setListener(new ScriptCallback(
                                    this));
                            Widget.waitForTag(reader, tag);
                        } else {
                            this.parseText(reader);
                        }
                        // Each handled element must be positioned on its matching end tag before
                        // the loop continues.
                        reader.require(AttributeReader.END_TAG, null, tag);
                    }

                } while (reader.eventType != AttributeReader.END_TAG
                        || !reader.tagName.equals("form")
                        || this.parseDepth != reader.depth);

                // The loop ends only at a form end tag at this form's own depth, so nested forms'
                // end tags do not stop it.
                this.layout(x, y);
                return;
            }

            // Each attribute is parsed in its own try, so a bad value is printed and the remaining
            // attributes are still read.
            try {
                String attrName;
                attrName = reader.getAttributeName(i);

                String attrValue;
                attrValue = reader.getAttributeValue(i);

                if (attrName.equals("nm")) {
                    this.name = attrValue;
                } else if (attrName.equals("tl")) {
                    this.caption = attrValue;
                } else if (attrName.equals("pic")) {
                    this.setPicture(Integer.parseInt(attrValue));
                } else if (attrName.equals("w")) {
                    // Values containing character code 37 are percentages: the last character is
                    // dropped and the number is scaled by host size. "50" plus that character on a
                    // 176-wide host gives 88.
                    if (attrValue.indexOf(37) >= 0) {

                        String sub;
                        sub = attrValue.trim();

                        this.right = (short) (Short
                                .parseShort(
                                        sub.substring(0, sub.length() - 1))
                                * this.host.getWidth()
                                        / 100);
                    } else {
                        this.right = Short
                                .parseShort(attrValue);
                    }
                } else if (attrName.equals("h")) {

                    if (attrValue.indexOf(37) >= 0) {
                        String sub;
                        sub = attrValue.trim();
                        this.bottom = (short) (Short
                                .parseShort(
                                        sub.substring(0, sub.length() - 1))
                                * this.host.getHeight()
                                        / 100);
                    } else {
                        this.bottom = Short
                                .parseShort(attrValue);
                    }
                } else if (attrName.equals("x")) {
                    if (attrValue.indexOf(37) >= 0) {
                        String sub;
                        sub = attrValue.trim();
                        x = Short
                                .parseShort(
                                        sub.substring(0, sub.length() - 1))
                                * this.host.getWidth()
                                        / 100;
                    } else {
                        x = Short.parseShort(attrValue);
                    }
                } else if (attrName.equals("y")) {

                    if (attrValue.indexOf(37) >= 0) {
                        String sub;
                        sub = attrValue.trim();
                        y = Short
                                .parseShort(
                                        sub.substring(0, sub.length() - 1))
                                * this.host.getHeight()
                                        / 100;
                    } else {
                        y = Short.parseShort(attrValue);
                    }
                } else if (attrName.equals("pl")) {
                    this.layoutMode = attrValue;
                } else if (attrName.equals("run")) {
                    this.runScript = attrValue;
                    this.runPending = true;
                } else if (attrName.equals("ob")) {
                    backCommand.append(attrValue);
                } else if (attrName.equals("lc")) {
                    this.lifeLimit = attrValue;
                } else if (attrName.equals("ub")) {
                    this.backDepth = Integer.parseInt(attrValue);
                } else if (attrName.equals("type")) {
                    this.type = attrValue;
                } else if (attrName.equals("open")) {
                    this.openScript = attrValue;
                    this.openPending = true;
                } else if (attrName.equals("close")) {
                    this.closeScript = attrValue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    /**
     * True when this form or any form further along its sub-form chain is full screen.
     */
    public final boolean coversScreen() {

        if (this.isFullScreen()) {
            return true;
        }

        if (this.subForm != null) {
            return this.subForm.coversScreen();
        }
        return false;
    }

    /**
     * Leaves host and listener null.
     */
    public Form() {
    }

    /**
     * Follows the sub-form chain to its last form, which receives painting focus and input.
     */
    public final Form activeForm() {
        if (this.subForm != null) {
            return this.subForm.activeForm();
        }
        return this;
    }

    /**
     * Full screen means width and height exactly equal the canvas screen size.
     */
    public final boolean isFullScreen() {
        if (this.right != host.screenWidth
                || this.bottom != host.screenHeight) {
            return false;
        }
        return true;
    }

    /**
     * Sets the flag shared by all forms, restarts the inactive-frame count and marks the canvas
     * busy while inactive.
     */
    public static void setActive(boolean isActive) {
        active = isActive;
        inactiveFrames = 0;

        BaseCanvas.setBusy(!isActive);
    }

    /**
     * Searches only the sub-form chain below this form, comparing names exactly.
     */
    public final Form findSubForm(String targetName) {
        /* Search the chain of sub-forms for one with the given name */
        Form child;

        if ((child = this.subForm) != null) {

            if (targetName.equals(child.name)) {
                return child;
            }

            return child.findSubForm(targetName);
        }

        return null;
    }

    /**
     * Searches from the canvas's current form, not from this one, so any form reachable from the
     * root can be found.
     */
    public final Form findForm(String name) {
        if (this.host.currentForm != null) {
            return this.host.currentForm
                    .findInTree(name);
        }
        return null;
    }

    /**
     * Depth-first search: this form, then each child form in order, then the sub-form chain. Names
     * are compared in lower case, and an unnamed form never matches itself.
     */
    private Form findInTree(String targetName) {
        /* Recursively find a form by name, comparing case-insensitively */
        int childCount;

        if (this.name != null
                && this.name.toLowerCase().equals(
                        targetName.toLowerCase())) {
            return this;
        } else {
            childCount = this.childForms.size();

            for (int i = 0; i < childCount; i++) {
                Form found;
                if ((found = ((Form) this.childForms
                        .elementAt(i))
                        .findInTree(targetName)) != null) {
                    return found;
                }
            }

            if (this.subForm != null) {
                return this.subForm.findInTree(targetName);
            }

            return null;
        }
    }

    /**
     * Sets the outer position and derives the inner content rectangle from it. For left 10, top
     * 20, width 200, height 150 with a caption, lineHeight 16, and no full screen or panel: the
     * inner x is 16, y 40, width 189 and height 124.
     */
    public final void layout(int w, int h) {
        this.left = (short) w;
        this.top = (short) h;

        /* Compute inner content rect from outer bounds + margins */
        this.marginTop = this.left;

        this.marginBottom = this.right;

        this.marginRight = this.top;

        this.marginLeft = this.bottom;

        if (this.caption != null) {
            this.marginRight += Cursor.lineHeight;
            this.marginLeft -= (Cursor.lineHeight + 2 + 0);
        }

        // Full-screen forms give up one line plus 2 at the bottom for the soft-key bar.
        if (this.isFullScreen()) {
            this.marginLeft -= Cursor.lineHeight + 2;
        }

        /* Reserve room for the "up" panel on the side given by its "t" attribute */
        if (this.scrollStyle != SCROLL_VERTICAL) {

            switch (this.scrollStyle) {

                // Right panel: the inner width shrinks by the panel width, and the panel starts
                // where the inner area now ends, spanning its height.
                case SCROLL_RIGHT:
                    this.marginBottom -= clipWidth;

                    this.clipX = (short) (this.marginTop
                            + this.marginBottom);

                    this.clipY = this.marginRight;

                    this.clipHeight = this.marginLeft;
                    break;

                // Top panel: the panel takes the old inner top, and the content moves below it;
                // the panel spans the width minus 2.
                case SCROLL_TOP:
                    this.marginLeft -= clipHeight;

                    this.clipY = this.marginRight;

                    this.marginRight += clipHeight;

                    this.clipX = this.marginTop;

                    this.clipWidth = (short) (this.right - 2);
                    break;

                // Left panel: the panel takes the old inner left, and the content shifts right by
                // its width.
                case SCROLL_FORM:
                    this.clipX = this.marginTop;

                    this.marginTop += clipWidth;

                    this.marginBottom -= clipWidth;

                    this.clipY = this.marginRight;

                    this.clipHeight = this.marginLeft;
                    break;

                // Bottom panel: the panel sits just under the shortened content, 2 in from the
                // left and 4 narrower than the form.
                case SCROLL_BOTTOM:
                    this.marginLeft -= clipHeight;

                    this.clipX = (short) (this.left + 2);

                    this.clipY = (short) (this.marginRight + this.marginLeft);

                    this.clipWidth = (short) (this.right - 4);
                    break;
            }
        }

        /* Final margin adjustments */
        this.marginTop += 6;
        // With the step above, the inner rectangle is inset 6 on the left, 5 on the right, 4 at
        // the top and 4 at the bottom.
        this.marginBottom -= 11;
        this.marginRight += 4;
        this.marginLeft -= 8;
        // Any earlier scroll position is discarded, so re-layout always shows the top.
        this.scrollY = this.marginRight;
    }

    /**
     * Makes form the sub-form shown over this one, or removes the current sub-form when form is
     * null. The new form's open script will run on its next paint.
     */
    public final void accept(Form form) {
        if (form != null) {
            form.parentStage = this;
            form.openPending = true;
            // With mode "fw", the form is placed 10 right and 10 below the focused widget. It
            // flips left of that point if it would pass the screen's right edge, and is kept 23
            // above the bottom. For a widget at (100,50), form width 80, screen width 176: x 110 +
            // 80 > 176, so x becomes 30.
            if (form.layoutMode != null
                    && form.layoutMode.equals("fw")
                    && focused != null) {
                short x = focused.left;
                short y = this.focused.top;
                int x2 = x + 10;
                int x3;
                x3 = x2 - form.right;

                int y3 = y + 10;
                int y4;
                y4 = this.host.screenHeight - 16 - 7 - form.bottom;

                short x5 = (short) (x2 + form.right > this.host.screenWidth ? x3 : x2);
                short y5 = (short) (y3 < y4 ? y3 : y4);

                if (x5 < 0) {
                    x5 = 0;
                }
                if (y5 < 0) {
                    y5 = 0;
                }

                form.layout(x5, y5);
            }

            // The accepted form's own sub-form is cleared, so it always starts as the end of the
            // chain.
            form.accept((Form) null);
        }

        this.subForm = form;
    }

    /**
     * Attaches this form under a canvas, as its current form, or under a form, as its sub-form,
     * and records the parent either way.
     */
    public final void setParent(Stage stage) {
        if (stage != null) {
            if (stage instanceof BaseCanvas) {
                ((BaseCanvas) stage).currentForm = this;
            } else {
                if (stage instanceof Form) {
                    ((Form) stage).subForm = this;
                }
            }
        }
        this.parentStage = stage;
    }

    public final Stage next() {
        return this.parentStage;
    }

    /**
     * Closes this form through its parent after running the close script and the optional back
     * command.
     */
    public final void onBack() {
        // Fields are read from a copy, so the back command stays intact for the next call.
        StringBuffer buf = new StringBuffer(this.backCommand.toString());
        String readUntil;
        this.resetState();

        if (buf.length() != 0) {
            readUntil = MenuItem.readUntil(buf, ':');
            this.getScript().execute((readUntil));

            readUntil = MenuItem.readUntil(buf, ':');
            // A second field of "0" keeps the form open after the first field's script runs.
            if ("0".equals(readUntil)) {
                return;
            }
        }

        // The parent drops its sub-form entirely, so any forms stacked above this one are detached
        // too.
        if (this.parentStage != null) {
            this.parentStage.accept((Form) null);
        }
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Sets focus and scrolls so the widget's top line is visible. The upward correction only
     * applies when the top is above 0.
     */
    public final void setFocused(Widget focus) {
        this.focused = focus;
        if (focus != null) {
            if (focus.top > 0 && focus.top < this.marginRight) {
                scrollY += this.marginRight - focus.top;
            }
            if (focus.top > this.marginRight + this.marginLeft) {
                scrollY -= focus.top - (this.marginRight + this.marginLeft) + Cursor.lineHeight;
            }
        }
    }

    /**
     * Panel-side codes, compared with the first character of the up tag's t attribute.
     */
    private static final int SCROLL_BOTTOM = 98;
    private static final int SCROLL_FORM = 108;
    private static final int SCROLL_RIGHT = 114;
    private static final int SCROLL_TOP = 116;
    /**
     * Equal to Short.MIN_VALUE; marks coordinates and sizes not given in the markup.
     */
    private static final int UNSET = -32768;
    private static final int SCROLL_VERTICAL = 110;
    private static final int COLOR_MENU_SELECTION = 0x3E3A34;
    private static final int COLOR_BORDER_INNER = 0x490000;
    private static final int COLOR_THUMB = 0xFF609B;

    /**
     * Creates a context with a one-space program on first use, so open, close, run and back
     * scripts always have somewhere to run.
     */
    public final ExecutionContext getScript() {
        if (script == null) {
            script = new ExecutionContext();
            script.load(" ");
            script.setListener(new ScriptCallback(this));
        }
        return script;
    }

    /**
     * Passes widget commands to the listener given at construction; nothing happens without one.
     */
    public final void notify(Widget src, String command) {
        if (listener != null) {
            listener.handleNotify(src, command);
        }
    }

    /**
     * Removes this form from its chain but keeps the form stacked on it by handing it to the
     * parent. Because accept clears the handed form's own sub-form, only one level is kept. This
     * form's link is then cleared.
     */
    public final void close() {
        Stage parent = parentStage;
        Form subForm = this.subForm;
        resetState();
        if (parent != null) {
            parent.accept(subForm);
        }
        accept(null);
    }
}
