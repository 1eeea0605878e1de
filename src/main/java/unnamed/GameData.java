/*
 * Holds the game's static tables, loads its sprite sheets, draws and measures frames, persists
 * data in the record store, and reads binary resource tables. drawFrame, getWidth and getHeight
 * choose a source by frame number: below 173 it is sheet 0, from 5000 up it is Unit, and in
 * between it is a frameMap lookup. initSprites must fill the shared sprites array before any of
 * these run. The storage helpers all go through storeRecord, which keeps one record per named
 * store. The resource readers parse big-endian counts and values with DataInputStream, and
 * drawTiles draws a part list from such tables.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends StreamUtil, whose readUnsigned is used by readText; the drawing and measuring methods
 * are instance methods, but everything they touch is static.
 */
public final class GameData extends StreamUtil {
    // Each entry: {sprite sheet index, frame index}
    private static byte[][] frameMap = new byte[][]{
        {0, 1}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 7}, {2, 8}, {2, 9}, {2, 10}, {3, 0}, {3, 1}, {3, 2}, {4, 3}, {4, 4}, {4, 5}, {4, 0}, {4, 1}, {4, 2}, {2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 7}, {2, 8}, {2, 9}, {2, 11}, {2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 7}, {2, 8}, {2, 9}, {2, 12}, {5, 0}, {5, 1}, {10, 0},
        {10, 1}, {10, 2}, {10, 3}, {10, 4}, {10, 5}, {0, 0}, {3, 3}};
    /**
     * Mixes MIDP number-key constants with small literals; the array is public and not final, so
     * its entries can be changed.
     */
    public static short[] keyCodes = new short[]{
        0, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM5, 1, 2, 3};
    public static final short[] MENU_LABEL_IDS = new short[]{15, 16, 17, 18, 19, 20};
    public final static short[] COMMAND_LABEL_IDS = new short[]{34, 35, 36};
    /**
     * Filled by initSprites from resources "/0" to "/5"; a slot stays null if its sheet fails to
     * load.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[6];
    /**
     * Each row lists the choices for one setting, with two to five entries per row.
     */
    public static final String[][] OPTION_LABELS = new String[][]{
        {"\u6d77\u68e0\u7ea2", "\u6c34\u6676\u7d2b", "\u78a7\u6c34\u84dd", "\u6697\u91d1\u8272"},
        {"\u5168\u90e8\u663e\u793a", "\u4e0d\u663e\u4eba\u540d", "\u4e0d\u663e\u5ba0\u7269", "\u4e0d\u663e\u89d2\u8272"},
        {"\u5173\u95ed", "20%", "50%", "80%"},
        {"\u6d88\u606f\u680f", "\u5168\u5c4f\u663e\u793a"},
        {"\u5f00", "\u5173"},
        {"0\u884c", "1\u884c", "2\u884c", "3\u884c", "4\u884c"},
        {"\u5168\u90e8\u663e\u793a", "\u53ea\u663e\u793a\u9635\u8425\u6807\u8bc6"}};

    /**
     * Each row holds four strings: two numeric strings and then two texts. The first column counts
     * up by one from "50" to "75" over 26 rows.
     */
    public static final String[][] COMMAND_TABLE = new String[][]{
        {"50", "136", "\u91c7\u96c6", "\u5feb\u901f\u5f00\u59cb\u91c7\u96c6"},
        {"51", "137", "\u878d\u5408", "\u5feb\u901f\u878d\u5408"},
        {"52", "138", "\u80cc\u5305", "\u5feb\u901f\u8fdb\u5165\u80cc\u5305"},
        {"53", "139", "\u4eba\u7269", "\u5feb\u901f\u8fdb\u5165\u4eba\u7269"},
        {"54", "140", "\u7ec4\u961f", "\u5feb\u901f\u7ec4\u961f"},
        {"55", "141", "\u597d\u53cb", "\u5feb\u901f\u597d\u53cb"},
        {"56", "142", "\u4efb\u52a1", "\u5feb\u901f\u8fdb\u5165\u4efb\u52a1"},
        {"57", "143", "\u5750\u9a91", "\u5feb\u901f\u8fdb\u5165\u5750\u9a91"},
        {"58", "144", "\u753b\u9762", "\u5feb\u901f\u5207\u6362\u753b\u8d28"},
        {"59", "145", "\u653b\u51fb\u952e", "\u4e2d\u95f4\u786e\u8ba4\u952e\u7684\u529f\u80fd"},
        {"60", "146", "\u7ea2\u74f6", "\u5feb\u901f\u5403\u836f"},
        {"61", "147", "\u84dd\u74f6", "\u5feb\u901f\u5403\u9b54"},
        {"62", "148", "\u7d2b\u74f6", "\u5feb\u901f\u5403\u836f\u9b54"},
        {"63", "149", "\u5730\u56fe", "\u4e16\u754c\u5730\u56fe"},
        {"64", "150", "\u81ea\u52a8\u5bfb\u5f84", "\u81ea\u52a8\u5bfb\u627e\u76ee\u6807"},
        {"65", "28", "\u65b9\u5411\u4e0a", "\u5411\u4e0a\u79fb\u52a8"},
        {"66", "10", "\u65b9\u5411\u4e0b", "\u5411\u4e0b\u79fb\u52a8"},
        {"67", "7", "\u65b9\u5411\u5de6", "\u5411\u5de6\u79fb\u52a8"},
        {"68", "29", "\u65b9\u5411\u53f3", "\u5411\u53f3\u79fb\u52a8"},
        {"69", "68", "\u9009\u4e2d\u81ea\u5df1", "\u76ee\u6807\u8f6c\u79fb\u5230\u81ea\u5df1\u8eab\u4e0a"},
        {"70", "63", "\u770b\u4fe1", "\u5feb\u901f\u67e5\u770b\u4fe1\u4ef6"},
        {"71", "62", "\u5207\u6362\u4eba\u7269", "\u5207\u6362\u9009\u62e9\u7684\u4eba\u7269"},
        {"72", "66", "\u961f\u53cb\u5207\u6362", "\u5207\u6362\u961f\u53cb\u7126\u70b9"},
        {"73", "65", "\u6218\u8f66", "\u5feb\u901f\u8fdb\u5165\u6218\u8f66"},
        {"74", "132", "\u5ba0\u7269", "\u5ba0\u7269\u5feb\u901f\u51fa\u6218\u548c\u4f11\u606f"},
        {"75", "129", "\u5ba0\u7269\u9501\u5b9a", "\u5ba0\u7269\u9501\u5b9a\u653b\u51fb"},
    };
    /**
     * Every non-negative entry matches a first-column number of COMMAND_TABLE; -1 fills the unused
     * slots of the second row.
     */
    public final static byte[][] QUICK_ACTION_LAYOUT = new byte[][]{
        {52, 65, 63, 67, 59, 68, 64, 66, 58},
        {56, 50, 62, -1, -1, -1, -1, -1, -1}};
    public final static short[] MODE_LABEL_IDS = new short[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
    /**
     * Private and read only by getMessage and getMessages, by position, so inserting or removing
     * an entry shifts every later index.
     */
    private static String[] messages = new String[]{
        "\u5f00\u59cb\u6e38\u620f",
        "\u6e38\u620f\u5e2e\u52a9",
        "\u6e38\u620f\u5173\u4e8e",
        "\u9000\u51fa\u6e38\u620f",
        "\u8bf7\u7a0d\u5019\u2026\u2026",
        "\u73a9\u5bb6\u91d1\u94b1\uff1a",
        "\u7269\u54c1\u540d\u79f0:",
        "\u83dc\u5355",
        "\u79c1\u804a\u9891\u9053",
        "\u961f\u4f0d\u9891\u9053",
        "\u5bb6\u65cf\u9891\u9053",
        "\u5de5\u4f1a\u9891\u9053",
        "\u573a\u666f\u9891\u9053",
        "\u7cfb\u7edf\u9891\u9053",
        "\u4e16\u754c\u9891\u9053",
        "\u6635\u79f0\uff1a",
        "\u7b49\u7ea7\uff1a",
        "\u5730\u56fe\uff1a",
        "",
        "\u804c\u4e1a\uff1a",
        "\u6027\u522b\uff1a",
        " \u4f59\u70b9:",
        "\u64cd\u4f5c\u6210\u529f\uff01",
        "\u8054\u7f51\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5",
        "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef\uff01",
        "\u8be5\u7528\u6237\u5df2\u5b58\u5728\uff01",
        "\u7528\u6237\u540d\u6216\u5bc6\u7801\u957f\u5ea6\u5e94\u57286\uff0d16\u4f4d\u4e4b\u95f4",
        "\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u5408\u6cd5",
        "\u5bc6\u7801\u9519\u8bef\uff01",
        "\u5ba2\u6237\u7aefip\u9519\u8bef\uff01",
        "\u8be5\u5e10\u53f7\u5df2\u88ab\u5c01\uff01",
        "\u7528\u6237\u7801\u9a8c\u8bc1\u5931\u8d25\uff01",
        "\u8ba1\u8d39\u5e73\u53f0\u8fde\u63a5\u5931\u8d25\uff01",
        "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25",
        "\u88ab\u52a8",
        "\u4e3b\u52a8",
        "\u9b54\u6cd5\u6253\u51fb",
        "\u6309\u6570\u5b57\u952e\u201c0\u201d\u53ef\u4ee5\u5feb\u901f\u5207\u6362\u6280\u80fd\u680f",
        "\u6309*\u952e\u53ef\u4ee5\u8fdb\u5165\u804a\u5929\u754c\u9762",
        "\u6309#\u952e\u5207\u6362\u9009\u62e9\u4eba\u7269",
        "\u5f53\u9009\u62e9\u597d\u5347\u7ea7\u7684\u6280\u80fd\u540e\uff0c\u9009\u62e9\u201c\u4fdd\u5b58\u70b9\u6570\u201d\u624d\u80fd\u786e\u8ba4\u5347\u7ea7\u5b8c\u6bd5",
        "NPC\u540d\u5b57\u4e0a\u7684\u9ec4\u53f9\u53f7\u8868\u793a\u6b64NPC\u6709\u4f60\u53ef\u4ee5\u63a5\u7684\u4efb\u52a1",
        "NPC\u540d\u5b57\u4e0a\u7684\u7070\u53f9\u53f7\u8868\u793a\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f\u63a5\u6b64\u4efb\u52a1",
        "NPC\u540d\u5b57\u4e0a\u7684\u9ec4\u95ee\u53f7\u8868\u793a\u4f60\u53ef\u4ee5\u5411\u6b64NPC\u56de\u590d\u4efb\u52a1",
        "NPC\u540d\u5b57\u4e0a\u7684\u7070\u95ee\u53f7\u8868\u793a\u4f60\u8fd8\u6ca1\u6709\u5b8c\u6210\u6b64NPC\u7ed9\u4f60\u7684\u4efb\u52a1",
        "\u6740\u6b7b\u602a\u7269\u53ef\u80fd\u4f1a\u83b7\u5f97\u76f8\u5e94\u7684\u58f0\u671b\uff0c\u7528\u58f0\u671b\u53ef\u4ee5\u6362\u5f97\u4e00\u4e9b\u7269\u54c1",
        "\u5468\u56f4\u73a9\u5bb6\u6bd4\u8f83\u591a\u5f71\u54cd\u5230\u4f60\u7684\u89c6\u7ebf\u7684\u8bdd\uff0c\u53ef\u4ee5\u5728\u8bbe\u7f6e\u4e2d\u5c4f\u853d\u6389\u5176\u4ed6\u73a9\u5bb6",
        "\u53f3\u952e\u83dc\u5355\u4e2d\u7684\u670d\u52a1\u9009\u9879\u6709\u7279\u6b8a\u9053\u5177\u9009\u9879\uff0c\u91cc\u9762\u53ef\u4ee5\u968f\u65f6\u8d2d\u4e70\u589e\u503c\u9053\u5177",
        "\u5f53\u60a8\u7684\u89d2\u8272\u5347\u7ea7\u4ee5\u540e\uff0c\u53ef\u4ee5\u5728\u53f3\u952e-\u6280\u80fd\u4e2d\u5206\u914d\u83b7\u5f97\u7684\u6280\u80fd\u70b9\u6570",
        "\u5f53\u4f60\u65e0\u6cd5\u627e\u5230\u5730\u56fe\u4e2dnpc\u7684\u4f4d\u7f6e\u65f6\uff0c\u53ef\u4ee5\u4f7f\u7528\u81ea\u52a8\u5bfb\u8def\u529f\u80fd\u81ea\u52a8\u8d70\u5230npc\u9762\u524d",
        "\u5e10\u53f7\u6ce8\u518c",
        "\u6e38\u5ba2\u8bd5\u73a9",
        "\u5e10\u53f7\u5145\u503c",
        "\u66f4\u591a\u6e38\u620f",
        "\u8054\u7f51\u8bbe\u7f6e",
        "\u5e10\u53f7\u7ed1\u5b9a",};
    /**
     * One shared generator for randomInt; it is unseeded, so its sequence differs between runs.
     */
    public static Random random = new Random();

    /**
     * Loads each sheet in turn, and a failure on one sheet does not stop the rest from loading.
     */
    public static void initSprites() {
        for (int j = 0; j < sprites.length; j++) {
            try {
                // Sheets 0, 2, 3, 4 and 5 get the two-argument constructor with fixed numbers.
                // Sheet 1 uses the path-only constructor.
                if (j == 2) {
                    sprites[j] = new SpriteSheet("/" + j, 10, 12);
                } else if (j == 3) {
                    sprites[j] = new SpriteSheet("/" + j, 9, 8);
                } else if (j == 4) {
                    sprites[j] = new SpriteSheet("/" + j, 5, 7);
                } else if (j == 5) {
                    sprites[j] = new SpriteSheet("/" + j, 8, 10);
                } else if (j == 0) {
                    sprites[j] = new SpriteSheet("/" + j, 16, 16);
                } else {
                    sprites[j] = new SpriteSheet("/" + j);
                }
            } catch (Exception ex) {
                // The slot stays null, so a later draw or measure that uses this sheet throws
                // NullPointerException.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Frames below 173 are drawn straight from sheet 0 with their own number. Frames from 5000 up
     * go to Unit.drawFigure with 5000 subtracted. All others are rebased and remapped through
     * frameMap; for example, frame 175 uses entry 2, which is sheet 2 frame 0.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
        if (frame < 173) { sprites[0].drawFrame(graphics, x, y, frame, transform); return; } // icon sheet
        if (frame >= 5000) {
            // transform is ignored on this path.
            Unit.drawFigure(graphics, frame - 5000, x, y);
            return;
        }
        frame -= 173;
        sprites[frameMap[frame][0]].drawFrame(graphics, x, y, frameMap[frame][1], transform);
    }

    /**
     * Follows the same three ranges as drawFrame. Below 173 every frame reports sheet 0's frame
     * width.
     */
    public final int getWidth(int sc) {
        if (sc < 173) return sprites[0].frameWidth;
        if (sc >= 5000) {
            // For values from 5000 up to 9999, the remainder equals value minus 5000, which is
            // what getHeight uses. For example, 6200 gives 1200 either way and takes the
            // measureWidth branch.
            int labelId = sc % 5000;
            if (labelId >= 1000) {
                // Every id of 1000 or more gets the same width, taken from a fixed Unit entry at
                // index 0.
                return Unit.measureWidth(Unit.motionData[Unit.ANIMATION_INDEX[0][1]][0], Unit.ENTRY_INDICES[0]);
            } else {
                // Ids below 1000 are converted by NpcAlert.toZoneIndex, and the result selects
                // slot 1 of a 12-wide block in Unit.sortTable.
                short s2 = NpcAlert.toZoneIndex((short) labelId);
                return Unit.getTile1Width(Unit.motion1Data[Unit.sortTable[s2 * 12 + 1]][0]);
            }
        } else {
            sc -= 173;
            return sprites[frameMap[sc][0]].frameWidth;
        }
    }

    /**
     * Mirror of getWidth that returns heights from the same three sources.
     */
    public final int getHeight(int sc) {
        if (sc < 173) return sprites[0].frameHeight;
        if (sc >= 5000) {
            int labelId = sc - 5000;
            if (labelId >= 1000) {
                return Unit.measureHeight(Unit.motionData[Unit.ANIMATION_INDEX[0][1]][0], Unit.ENTRY_INDICES[0]);
            } else {
                short s1 = NpcAlert.toZoneIndex((short) labelId);
                return Unit.getTile1Height(Unit.motion1Data[Unit.sortTable[s1 * 12 + 1]][0]);
            }
        } else {
            sc -= 173;
            return sprites[frameMap[sc][0]].frameHeight;
        }
    }

    // A form's frame in the colour theme: style 1 full screen (title and soft-key bars), 3 dialog
    public final void drawBorder(Graphics graphics, int x, int y, int w, int h, int style) {
        // Colours come from the current row of Widget.palette, so the frame follows Widget.theme.
        int[] colors = Widget.palette[Widget.theme];
        if (style == 1) {
            graphics.setColor(colors[5]);
            // Style 1 fills a 14-pixel bar at the top and another at the bottom of the area; the
            // other styles draw only the outlines.
            graphics.fillRect(x, y, w, 14);
            graphics.fillRect(x, y + h - 14, w, 14);
        }
        graphics.setColor(colors[1]);
        // MIDP drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the outer outline
        // inside the area. The second rectangle is inset by one pixel on each side.
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(colors[6]);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * A non-zero last element sends the data to Unit.drawIconAt; otherwise Unit.advanceAndDraw
     * receives anchor and flags. startIndex is not used.
     */
    public final void drawShape(Graphics graphics, short[] data, int offset, int frame, int anchor, int flags, int startIndex) {
        if (data[data.length - 1] != 0) {
            Unit.drawIconAt(graphics, data, offset, frame);
            return;
        } else {
            Unit.advanceAndDraw(graphics, data, offset, frame, anchor, flags);
            return;
        }
    }

    /**
     * Uses the same last-element test as drawShape, so a shape's measure and its drawing use the
     * same branch.
     */
    public final int getShapeWidth(short[] data) {
        if (data[data.length - 1] != 0) {
            return Unit.getIconWidth(data);
        } else {
            return Unit.getFrameWidth(data);
        }
    }

    public final int getShapeHeight(short[] data) {
        if (data[data.length - 1] != 0) {
            return Unit.getIconHeight(data);
        } else {
            return Unit.getFrameHeight(data);
        }
    }

    /**
     * No range check, so an index outside messages throws ArrayIndexOutOfBoundsException.
     */
    public final static String getMessage(int index) {
        return messages[index];
    }

    /**
     * A null input returns null; otherwise each index is replaced by its message in the same
     * order.
     */
    public final static String[] getMessages(short[] indices) {
        if (indices == null) {
            return null;
        }
        String[] texts = new String[indices.length];
        for (int index = 0; index < indices.length; index++) {
            texts[index] = messages[indices[index]];
        }
        return texts;
    }

    /**
     * Reads a classpath resource into a String, one char for each value returned by
     * StreamUtil.readUnsigned until it returns -1.
     */
    public static String readText(String path) {
        StringBuffer sb = new StringBuffer();
        // Resolves the path against the String class, so a path without a leading slash resolves
        // relative to String's package.
        InputStream stream = "".getClass().getResourceAsStream(path);
        try {
            // The first four bytes are a header and are discarded unread.
            for (int i = 0; i < 4; i++) {
                stream.read();
            }
            int ch;
            while ((ch = readUnsigned(stream)) != -1) {
                sb.append((char) ch);
            }
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Collects characters up to and including each delimiter, or up to the end, as one token.
     * Tracing "a, b" with ',' gives "a," and " b", which become "a" and "b". Consecutive
     * delimiters yield an empty token, and an empty text gives an empty array.
     */
    public static String[] split(String text, char delim) {
        int length = text.length();
        Vector vector = new Vector();
        for (int index = 0; index < length; index++) {
            String token = "";
            // This inner loop shares index with the outer loop, so both advance through the same
            // text. The outer loop's increment steps past the delimiter that ended the token.
            for (int i = 0; i < length; i++) {
                char c = text.charAt(index);
                token = token + c;
                if (index == length - 1) {
                    vector.addElement(token);
                    break;
                }
                if (c == delim) {
                    vector.addElement(token);
                    break;
                }
                index++;
            }
        }
        String[] result = new String[vector.size()];
        for (int index = 0; index < result.length; index++) {
            // Turns every delimiter into a space before trimming, which removes the trailing
            // delimiter and any surrounding whitespace.
            result[index] = ((String) vector.elementAt(index)).replace(delim, ' ').trim();
        }
        return result;
    }

    /**
     * Reads or writes record 1 of the named store. A write with null data does nothing and returns
     * null. A read returns record 1's bytes, or null if the store is empty or any exception
     * occurs.
     */
    private static byte[] storeRecord(boolean read, byte[] data, String name) {
        byte[] result = null;
        if (data == null && !read) {
            return null;
        }
        try {
            if (!read) {
                // Writes first delete the whole store, so the store reopened below is new and
                // empty and the write takes the addRecord branch.
                deleteStore(name);
            }
            // create is true, so a read of a missing store also creates an empty store and then
            // returns null.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // With no records only a write acts, adding record 1. Otherwise record 1 is read or
            // overwritten and any other records are left untouched.
            switch (store.getNumRecords()) {
                case 0: {
                    if (!read) {
                        store.addRecord(data, 0, data.length);
                    }
                    break;
                }
                default: {
                    if (read) {
                        result = store.getRecord(1);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                    break;
                }
            }
            // Any exception skips this close, leaving the store open; it is swallowed by the empty
            // catch below.
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Replaces the store's contents with data; null data leaves the store as it was.
     */
    public static void saveBytes(byte[] data, String name) {
        storeRecord(false, data, name);
    }

    /**
     * Encodes each string with writeUTF in order, and loadStrings decodes them in the same order.
     * A null array returns without touching the store.
     */
    public static void saveStrings(String[] strings, String name) {
        if (strings == null) {
            return;
        }
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < strings.length; i++) {
                // A null element throws NullPointerException, which the IOException handler does
                // not catch.
                dos.writeUTF(strings[i]);
            }
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // If an IOException occurred, data is still null and storeRecord does nothing.
        storeRecord(false, data, name);
    }

    /**
     * Deleting a store that does not exist only prints the exception. RecordStoreNotFoundException
     * is caught first because it is a subclass of RecordStoreException.
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null if the store is missing or empty, and a missing store is created as a side
     * effect.
     */
    public static byte[] loadBytes(String name) {
        return storeRecord(true, null, name);
    }

    /**
     * count must not exceed the number of strings saved. If the record is shorter, the EOF is
     * printed and the remaining slots stay null.
     */
    public static String[] loadStrings(String name, int count) {
        String[] strings = new String[count];
        byte[] data = null;
        if ((data = storeRecord(true, null, name)) == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            for (int index = 0; index < count; index++) {
                strings[index] = dis.readUTF();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return strings;
    }

    /**
     * Null or empty text draws nothing and does not change the graphics colour.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int color, int anchor) {
        if (text == null || "".equals(text)) {
            return;
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Unlike drawText this has no empty check, so the colour is always set.
     */
    public static void drawChar(Graphics graphics, char ch, int x, int y, int color, int anchor) {
        graphics.setColor(color);
        graphics.drawChar(ch, x, y, anchor);
    }

    /**
     * Splits the text into 3-digit decimal groups and remaps the first seven values. For
     * "007014009", group 0 is 7, found in structType's first row, so it becomes 0. Group 1 is 14,
     * inside stateCode range 12..14, so it becomes 4. Group 2 becomes 0.
     */
    public static short[] parseCodes(String text) {
        short[] result;
        // Row 0 lists values that map to 0 and row 1 values that map to 1; a value in neither row
        // is left as parsed.
        final byte[][] structType = new byte[][]{
            {0x00, 0x07, 0x08, 0x04, 0x05},
            {0x01, 0x02, 0x03, 0x0b, 0x09}};
        // Inclusive ranges, checked in order; a value in range i becomes i. The value 21 falls in
        // no range and stays as parsed.
        final byte[][] stateCode = new byte[][]{
            {0x00, 0x02},
            {0x03, 0x05},
            {0x06, 0x08},
            {0x09, 0x0b},
            {0x0c, 0x0e},
            {0x0f, 0x11},
            {0x12, 0x14},
            {0x16, 0x16},
            {0x18, 0x1a},
            {0x1b, 0x28}};
        if (text == null) {
            return null;
        }
        // A length that is not a multiple of 3 returns null, and a non-numeric group throws
        // NumberFormatException.
        if (text.length() % 3 == 0) {
            result = new short[text.length() / 3];
            int length = result.length;
            for (int index = 0; index < length; index++) {
                result[index] = Short.parseShort(text.substring(index * 3, index * 3 + 3), 10);
                switch (index) {
                    case 0: {
                        for (int i = 0; i < 5; i++) {
                            if (structType[0][i] == result[index]) {
                                result[index] = 0;
                                break;
                            } else if (structType[1][i] == result[index]) {
                                result[index] = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        for (int i = 0; i < stateCode.length; i++) {
                            if (result[index] >= stateCode[i][0] && result[index] <= stateCode[i][1]) {
                                result[index] = (short) i;
                                break;
                            }
                        }
                        break;
                    }
                    // Positions 2 to 6 are always zeroed, and positions beyond 6 keep their parsed
                    // values.
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        result[index] = 0;
                        break;
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Shifting left then logically right clears the sign bit, giving 0 to 2^31-1, so the remainder
     * is in 0..limit-1 for a positive limit. For example, -1 becomes 2147483647, and with limit 10
     * the result is 7. A zero limit throws ArithmeticException.
     */
    public static int randomInt(int limit) {
        return (random.nextInt() << 1 >>> 1) % limit;
    }

    /**
     * Format: a row count, then for each row a record count followed by that many records of four
     * shorts. Each row is stored flat with record j at j*4.
     */
    public static short[][] readShort2D(String path) {
        short[][] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            // On an IOException part way through, later rows stay null and the partly filled array
            // is returned.
            data = new short[dis.readInt()][];
            for (int index = 0; index < data.length; index++) {
                int length = dis.readInt();
                data[index] = new short[length * 4];
                for (int j = 0; j < length; j++) {
                    data[index][j * 4 + 0] = dis.readShort();
                    data[index][j * 4 + 1] = dis.readShort();
                    data[index][j * 4 + 2] = dis.readShort();
                    data[index][j * 4 + 3] = dis.readShort();
                }
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Format: a record count, then three shorts per record, stored flat with record i at i*3.
     */
    public static short[] readShortArray(String path) {
        short[] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            data = new short[dis.readInt() * 3];
            for (int index = 0; index < data.length / 3; index++) {
                data[index * 3 + 0] = dis.readShort();
                data[index * 3 + 1] = dis.readShort();
                data[index * 3 + 2] = dis.readShort();
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Format: a byte count followed by that many bytes.
     */
    public static byte[] readByteArray(String path) {
        byte[] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            data = new byte[dis.readInt()];
            for (int index = 0; index < data.length; index++) {
                data[index] = dis.readByte();
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same layout as readShort2D but with three shorts per record.
     */
    public static short[][] readShortTable(String path) {
        short[][] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            data = new short[dis.readInt()][];
            for (int index = 0; index < data.length; index++) {
                int length = dis.readInt();
                data[index] = new short[length * 3];
                for (int j = 0; j < length; j++) {
                    data[index][j * 3 + 0] = dis.readShort();
                    data[index][j * 3 + 1] = dis.readShort();
                    data[index][j * 3 + 2] = dis.readShort();
                }
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads the same format as readShortTable and flattens the rows into one array addressed
     * through an offset table at its start.
     */
    public static short[] readFlatShorts(String path) {
        short[][] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        int count = 0;
        try {
            data = new short[dis.readInt()][];
            for (int index = 0; index < data.length; index++) {
                int length = dis.readInt();
                count += length * 3;
                data[index] = new short[length * 3];
                for (int j = 0; j < length; j++) {
                    data[index][j * 3 + 0] = dis.readShort();
                    data[index][j * 3 + 1] = dis.readShort();
                    data[index][j * 3 + 2] = dis.readShort();
                }
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Offset table for each row, followed by the rows' values
        short[] result = new short[data.length + count + 1];
        int offset = 0;
        for (int index = 0; index < data.length; index++) {
            if (index == 0) {
                // The first row starts after the offset entries plus one spare slot at index
                // data.length.
                offset = data.length + 1;
            } else {
                offset += data[index - 1].length;
            }
            result[index] = (short) offset;
        }
        // The pre-increment below writes the first value to data.length+1, which matches the first
        // offset.
        offset = data.length;
        for (int index = 0; index < data.length; index++) {
            for (int j = 0; j < data[index].length; j++) {
                result[++offset] = data[index][j];
            }
        }
        return result;
    }

    /**
     * Format: a row count, then for each row a count followed by that many shorts.
     */
    public static short[][] readShortRows(String path) {
        short[][] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            data = new short[dis.readInt()][];
            for (int index = 0; index < data.length; index++) {
                int length = dis.readInt();
                data[index] = new short[length];
                for (int j = 0; j < length; j++) {
                    data[index][j] = dis.readShort();
                }
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Allocates 12 slots for each entry but packs each entry's shorts back to back, so entries are
     * not aligned to 12-slot boundaries.
     */
    public static short[] readShortGrid(String path) {
        short[] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            data = new short[dis.readInt() * 12];
            int index = -1;
            for (int i = 0; i < data.length / 12; i++) {
                int length = dis.readInt();
                for (int j = 0; j < length; j++) {
                    index++;
                    data[index] = dis.readShort();
                }
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Format: nested int counts at three levels, followed at the innermost level by that many
     * bytes.
     */
    public static byte[][][] readByte3D(String path) {
        byte[][][] data = (byte[][][]) null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            data = new byte[dis.readInt()][][];
            for (int index = 0; index < data.length; index++) {
                int length = dis.readInt();
                data[index] = new byte[length][];
                for (int j = 0; j < length; j++) {
                    int size = dis.readInt();
                    data[index][j] = new byte[size];
                    for (int i = 0; i < size; i++) {
                        data[index][j][i] = dis.readByte();
                    }
                }
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Frames 28, 7 and 29 get rotations, and all other frames are drawn unrotated. In
     * COMMAND_TABLE, rows 65 to 68 list frames 28, 10, 7 and 29.
     */
    public static int arrowTransform(int frame) {
        if (frame == 28) return Sprite.TRANS_MIRROR_ROT180;
        if (frame == 7) return Sprite.TRANS_MIRROR_ROT90;
        if (frame == 29) return Sprite.TRANS_ROT270;
        return Sprite.TRANS_NONE;
    }

    /**
     * Format: a count followed by two bytes per pair.
     */
    public static byte[][] readByte2D(String path) {
        byte[][] data = null;
        InputStream stream = "".getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            data = new byte[dis.readInt()][2];
            for (int index = 0; index < data.length; index++) {
                data[index][0] = dis.readByte();
                data[index][1] = dis.readByte();
            }
            dis.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Draws the parts of image sprIndex by reading its range in imageMap, which is laid out like
     * readFlatShorts output: offsets first, then 3-short part records. regionMap holds 3 shorts
     * per region: x, y, and a size packed as width high byte and height low byte. flip mirrors the
     * whole image around x.
     */
    public static void drawTiles(Graphics graphics, Image sprite, short[] imageMap, short sprIndex, short[] regionMap, int x, int y, boolean flip) {
        // Indexed by [mirrored][mode]; the value is the Sprite transform used for the part.
        byte[][] transforms = new byte[][]{
            {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
            {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90}};
        short region;
        byte trimX;
        byte trimY;
        byte shiftX;
        byte shiftY;
        // The gap between this image's offset and the next image's offset, divided by 3, is the
        // number of parts.
        int partCount = imageMap[sprIndex + 1] - imageMap[sprIndex];
        partCount /= 3;
        for (int i = 0; i < partCount; i++) {
            // Bits 6 and up hold the region index. The arithmetic shift keeps the sign, so a
            // record of -1 yields -1 and ends the list early.
            region = (short) (imageMap[imageMap[sprIndex] + i * 3] >> 6);
            if (region == -1) {
                break;
            }
            // The mirror flag is true only when bits 3 to 5 equal 1. For example, 137 gives region
            // 2, mirrored, mode 1.
            boolean mirrored = (imageMap[imageMap[sprIndex] + i * 3] & 0x3f) >> 3 == 1;
            // The low three bits are the rotation mode; values 0 to 3 select a transform column.
            byte mode = (byte) (imageMap[imageMap[sprIndex] + i * 3] & 7);
            trimX = (byte) (regionMap[region * 3 + 2] >> 8);
            trimY = (byte) (regionMap[region * 3 + 2] & 255);
            int dx = imageMap[imageMap[sprIndex] + i * 3 + 1];
            int dy = imageMap[imageMap[sprIndex] + i * 3 + 2];
            shiftY = 0;
            shiftX = 0;
            byte drawnWidth = trimX;
            byte drawnHeight = trimY;
            // Modes 1 and 3 turn the region a quarter-turn, so its on-screen width and height
            // swap.
            if (mode == 1 || mode == 3) {
                drawnHeight = trimX;
                drawnWidth = trimY;
            }
            // Flipping toggles the mirror flag, negates the x offset and swaps modes 1 and 3.
            // Modes 0 and 2 stay unchanged.
            if (flip) {
                mirrored ^= flip;
                dx = (short) (-dx);
                mode = (byte) ((4 - mode) % 4);
            }
            // A mirrored part shifts left by its drawn width, so the position still refers to the
            // same edge.
            if (mirrored) {
                shiftX = drawnWidth;
            }
            // The rotated modes set their own shifts, overriding the mirror shift, so the
            // transformed region's top-left lands at the offset.
            switch (mode) {
                case 1: {
                    shiftX = drawnWidth;
                    shiftY = flip ? drawnHeight : 0;
                    break;
                }
                case 2: {
                    shiftY = drawnHeight;
                    shiftX = flip ? 0 : drawnWidth;
                    break;
                }
                case 3: {
                    shiftX = 0;
                    shiftY = flip ? 0 : drawnHeight;
                    break;
                }
            }
            dx -= shiftX;
            dy -= shiftY;
            dx += x;
            dy += y;
            byte trans;
            // An untransformed part is drawn by clipping to the region size and offsetting the
            // whole sheet, so only that region shows. Transformed parts use drawRegion instead.
            if ((trans = transforms[(mirrored ? 1 : 0)][mode]) == 0) {
                graphics.setClip(dx, dy, trimX, trimY);
                graphics.drawImage(sprite, dx - regionMap[region * 3], dy - regionMap[region * 3 + 1], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(sprite, regionMap[region * 3], regionMap[region * 3 + 1], trimX, trimY, trans, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            // The clip is reset to the full screen after every part, so a later part is never
            // clipped by an earlier one.
            graphics.setClip(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
        }
    }
}
