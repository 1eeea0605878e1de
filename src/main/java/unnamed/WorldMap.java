/*
 * Runs the world map and the per-level maps reached from it, all through static state. load reads
 * each level's nodes, names, icons, flags and links from a stream, then restoreState picks the
 * saved node and level. selectLevel copies one level's arrays into the current fields that
 * drawing, hit-testing and navigation read. paint runs once per frame: it draws the map, the
 * blinking selection and the label, then acts on keys; handlePointer does the same for touches.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class WorldMap {
   /**
    * Current level's node positions, [node][0] = x and [node][1] = y; selectLevel swaps this in.
    */
   public static short[][] nodes = null;
   /**
    * Indexed [level][node][axis]. A level read with zero nodes keeps null entries here and in the
    * matching name, icon, flag and link arrays.
    */
   public static short[][][] levelNodes = null;
   /**
    * Indexed [level][link] as x1, y1, x2, y2.
    */
   public static short[][][] levelLinks = null;
   public static String[][] levelNames = new String[0][];
   public static byte[][] levelNodeIcons;
   public static byte[][] levelNodeFlags;
   public static String[] nodeNames = new String[0];
   public static byte[] nodeIcons;
   public static short[][] links = null;
   /**
    * The starting value is replaced by nodes.length in selectLevel; paint draws this many nodes.
    */
   private static short nodeCount = 86;
   /**
    * Key codes 10 to 13. pressedDirection subtracts 10, giving directions 0 to 3 as findNeighbor
    * uses them.
    */
   private static final byte[] directionKeys = new byte[]{10, 11, 12, 13};
   private static byte cursorSize;
   public static int currentNode;
   public static int currentLevel;
   /**
    * World-map node to return to when leaving a level.
    */
   private static int previousNode;
   private static String title;
   private static byte backgroundIndex;
   public static int targetNode;
   private static byte blinkCounter;
   private static int[][] scrollHistory;
   private static int offsetX;
   private static int offsetY;
   private static int targetX;
   private static int targetY;
   private static int labelHeight;

   public static void paint(Graphics g) {
      // Vertical gradient from y = 14, one row at a time, blending the two palette colours over
      // screenHeight - 28 rows.
      for(int row = 0; row < GameScreen.instance.screenHeight - 28; ++row) {
         g.setColor(Widget.blendColor(Widget.palette[backgroundIndex][0], Widget.palette[backgroundIndex][1], row, GameScreen.instance.screenHeight - 28));
         g.fillRect(0, 14 + row, GameScreen.instance.screenWidth, 1);
      }

      // Called every frame, so the offsets keep easing toward centring the current node.
      scrollTo(currentNode);
      g.setClip(5, 5, GameScreen.instance.screenWidth - 10, GameScreen.instance.screenHeight - 10);
      g.setColor('\uff00');
      drawLinks(g);

      for(byte node = 0; node < nodeCount; ++node) {
         drawNode(g, node);
      }

      g.setClip(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
      drawFrame(g, 2, 2, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
      drawSelected(g, currentNode);
      g.setColor(16777215);
      g.drawString(title, GameScreen.instance.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u9000\u51fa", GameScreen.instance.screenWidth - 36, GameScreen.instance.screenHeight - Cursor.lineHeight, Graphics.TOP | Graphics.LEFT);
      String label = "\u4e16\u754c";
      if (currentLevel == 0) {
         label = "\u8fdb\u5165";
      }

      g.drawString(label, 12, GameScreen.instance.screenHeight - Cursor.lineHeight, Graphics.TOP | Graphics.LEFT);
      byte direction;
      // Direction keys take priority over the other keys; only one action runs per frame.
      if ((direction = pressedDirection(directionKeys, (byte)10)) != -1) {
         moveCursor(direction);
      } else if (GameScreen.instance.isKeyPressed((byte)18)) {
         GameScreen.state = 4;
      } else if (!GameScreen.instance.isKeyPressed((byte)17) && !GameScreen.instance.isKeyPressed((byte)14)) {
         // With no handled key, returning here skips clearKeys, which runs only after an action.
         return;
      } else if (currentLevel == 0) {
         previousNode = currentNode;
         selectLevel(currentNode + 1);
      } else {
         selectLevel(0);
         currentNode = previousNode;
      }

      GameScreen.instance.clearKeys();
   }

   private static void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(920069);
      g.drawRect(x - 1, y - 1, width + 3, height + 3);
      g.setColor(9466695);
      g.drawRect(x, y, width, height);
      GameScreen.resources.drawBorder(g, x, y, width, height, 1);
   }

   public static void load(DataInputStream in) {
      try {
         byte levelCount;
         // Stream layout: one byte for the level count, then per level a short node count. For
         // each node it reads a UTF name, an icon byte, two shorts for x and y, and a flag byte.
         // After the nodes come a short link count and four shorts per link. A level with a zero
         // count has no link block.
         levelNodes = new short[levelCount = in.readByte()][][];
         levelLinks = new short[levelCount][][];
         levelNames = new String[levelCount][];
         levelNodeIcons = new byte[levelCount][];
         levelNodeFlags = new byte[levelCount][];

         for(int level = 0; level < levelCount; ++level) {
            short count;
            if ((count = in.readShort()) != 0) {
               levelNodes[level] = new short[count][2];
               levelNames[level] = new String[count];
               levelNodeIcons[level] = new byte[count];
               levelNodeFlags[level] = new byte[count];

               for(int node = 0; node < count; ++node) {
                  levelNames[level][node] = in.readUTF();
                  levelNodeIcons[level][node] = in.readByte();

                  for(int axis = 0; axis < 2; ++axis) {
                     levelNodes[level][node][axis] = in.readShort();
                  }

                  levelNodeFlags[level][node] = in.readByte();
               }

               count = in.readShort();
               levelLinks[level] = new short[count][4];

               for(int link = 0; link < count; ++link) {
                  for(int coord = 0; coord < 4; ++coord) {
                     levelLinks[level][link][coord] = in.readShort();
                  }
               }
            }
         }

         // Runs only if the whole stream was read; any exception is printed and swallowed, leaving
         // restoreState uncalled.
         restoreState();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void restoreState() {
      currentNode = TileMap.levelStart;
      currentLevel = TileMap.levelEnd;
      // Inside level L the matching world node is L - 1, the inverse of the n to n + 1 mapping
      // used when entering.
      previousNode = currentLevel - 1;
      selectLevel(currentLevel);
   }

   private static void selectLevel(int level) {
      // Requires levelNodes[level] to be non-null; otherwise nodes.length below throws.
      nodes = levelNodes[level];
      nodeNames = levelNames[level];
      nodeIcons = levelNodeIcons[level];
      links = levelLinks[level];
      currentLevel = level;
      // An index carried over from a larger level is reset to 0.
      if (currentNode > (nodeCount = (short)nodes.length) - 1) {
         currentNode = 0;
      }

      if (level == 0) {
         title = "世界地图";
         backgroundIndex = 0;
      } else {
         // A level's title is the name of the world node that leads to it.
         title = levelNames[0][level - 1];
         backgroundIndex = 2;
      }

   }

   private static void drawLinks(Graphics g) {
      g.setColor(16711734);

      for(int link = 0; link < links.length; ++link) {
         // Endpoints are shifted by 8 here; drawLink adds 8 or 13 back to place bars on node
         // centres and edges.
         drawLink(g, offsetX + links[link][0] - 8, offsetY + links[link][1] - 8, offsetX + links[link][2] - 8, offsetY + links[link][3] - 8);
      }

   }

   private static void drawLink(Graphics g, int x1, int y1, int x2, int y2) {
      // Endpoints less than 8 apart horizontally give a single 2-pixel vertical bar, and likewise
      // for a horizontal bar. Otherwise the link is an elbow of three bars that turns at half the
      // larger distance. For example, with dx = 40 and dy = 20 the turn comes 20 pixels along x.
      if (Math.abs(x1 - x2) < 8) {
         g.fillRect((x1 < x2 ? x1 : x2) + 8, y1 > y2 ? y2 + 8 : y1 + 8, 2, y1 > y2 ? y1 - y2 : y2 - y1);
      } else if (Math.abs(y1 - y2) < 8) {
         g.fillRect(x1 > x2 ? x2 + 8 : x1 + 8, (y1 < y2 ? y1 : y2) + 8, x1 > x2 ? x1 - x2 : x2 - x1, 2);
      } else if (Math.abs(x1 - x2) >= 8 && Math.abs(y1 - y2) >= 8) {
         int half;
         if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            if (x1 > x2) {
               half = Math.abs(x1 - x2) >> 1;
               if (y1 > y2) {
                  g.fillRect(x2 + 8 + half, y1 + 2, half, 2);
                  g.fillRect(x2 + 8 + half, y2 + 13, 2, y1 - y2 - 11);
                  g.fillRect(x2 + 8, y2 + 13, half + 2, 2);
               } else {
                  g.fillRect(x2 + 8 + half, y1 + 13, half, 2);
                  g.fillRect(x2 + 8 + half, y1 + 13, 2, y2 - y1 - 11);
                  g.fillRect(x2 + 8, y2 + 2, half + 2, 2);
               }
            } else {
               half = Math.abs(x1 - x2) >> 1;
               if (y1 > y2) {
                  g.fillRect(x1 + 8, y1 + 2, half + 2, 2);
                  g.fillRect(x1 + 8 + half, y2 + 13, 2, y1 - y2 - 11);
                  g.fillRect(x1 + 8 + half, y2 + 13, half, 2);
               } else {
                  g.fillRect(x1 + 8, y1 + 13, half + 2, 2);
                  g.fillRect(x1 + 8 + half, y1 + 13, 2, y2 - y1 - 11);
                  g.fillRect(x1 + 8 + half, y2 + 2, half, 2);
               }
            }
         } else if (y1 > y2) {
            half = Math.abs(y1 - y2) >> 1;
            if (x1 > x2) {
               g.fillRect(x1 + 2, y2 + 8 + half, 2, half);
               g.fillRect(x2 + 13, y2 + 8, 2, half);
               g.fillRect(x2 + 13, y2 + 8 + half, x1 - 11 - x2, 2);
            } else {
               g.fillRect(x1 + 13, y2 + 8 + half, 2, half);
               g.fillRect(x1 + 15, y2 + 8 + half, x2 - x1 - 11, 2);
               g.fillRect(x2 + 2, y2 + 8, 2, half);
            }
         } else {
            half = Math.abs(y1 - y2) >> 1;
            if (x1 > x2) {
               g.fillRect(x1 + 2, y1 + 8, 2, half + 2);
               g.fillRect(x2 + 13, y1 + 8 + half, x1 - x2 - 11, 2);
               g.fillRect(x2 + 13, y1 + 8 + half, 2, half);
            } else {
               g.fillRect(x1 + 13, y1 + 8, 2, half + 2);
               g.fillRect(x1 + 13, y1 + 8 + half, x2 - x1 - 11, 2);
               g.fillRect(x2 + 2, y1 + 8 + half, 2, half);
            }
         }
      }

   }

   private static byte pressedDirection(byte[] keys, byte base) {
      int count = keys.length;

      // Keys are checked in array order, so the earliest pressed key wins; returns -1 when none is
      // pressed.
      for(int index = 0; index < count; ++index) {
         if (GameScreen.instance.isKeyPressed(keys[index])) {
            return (byte)(keys[index] - base);
         }
      }

      return -1;
   }

   public static void handlePointer(int x, int y) {
      // The bottom-right strip does the same as key 18, and the bottom-left strip does the same as
      // keys 17 or 14. Any other tap selects the node under it, and the next paint scrolls there.
      if (x > GameScreen.instance.screenWidth - 36 && x < GameScreen.instance.screenWidth - 6 && y > GameScreen.instance.screenHeight - Cursor.font.getHeight() - 2 && y < GameScreen.instance.screenHeight - 2) {
         GameScreen.state = 4;
      } else if (x > 0 && x < 42 && y > GameScreen.instance.screenHeight - Cursor.font.getHeight() - 2 && y < GameScreen.instance.screenHeight - 2) {
         if (currentLevel == 0) {
            previousNode = currentNode;
            selectLevel(currentNode + 1);
         } else {
            selectLevel(0);
            currentNode = previousNode;
         }

         GameScreen.instance.clearKeys();
      } else {
         int node;
         if ((node = nodeAt(x, y)) != -1) {
            currentNode = node;
         }

      }
   }

   private static int nodeAt(int x, int y) {
      for(int node = 0; node < nodes.length; ++node) {
         short nodeX = nodes[node][0];
         short nodeY = nodes[node][1];
         int left = nodeX - 8 - 1 + offsetX;
         int top = nodeY - 8 - 1 + offsetY;
         // Same 17-pixel box as drawNode, using strict bounds, so border pixels miss. Boxes whose
         // left or top is at or below 0 never match, and the first node in index order wins.
         if (left > 0 && top > 0 && x > left && y > top && x < left + 17 && y < top + 17) {
            return node;
         }
      }

      return -1;
   }

   private static void moveCursor(byte direction) {
      int node;
      // A direction outside 0 to 3 keeps the current node; a change resets labelHeight.
      if (direction >= 0 && direction < 4) {
         if ((targetNode = findNeighbor(direction)) != -1) {
            node = targetNode;
         } else {
            node = currentNode;
         }
      } else {
         node = currentNode;
      }

      if (node != currentNode) {
         labelHeight = 0;
      }

      scrollTo(node);
      currentNode = node;
   }

   // Finds the closest node in the given direction (0 up, 1 down, 2 left, 3 right),
   // weighting the off-axis distance three times as much.
   private static int findNeighbor(byte direction) {
      short x = nodes[currentNode][0];
      short y = nodes[currentNode][1];
      // A candidate needs a score under 1000. Ties keep the lower index, and currentNode is
      // returned when nothing qualifies. Example going up from (50,50): (50,20) scores 30 and
      // (60,45) scores 3*10 + 5 = 35, so (50,20) is chosen. Nodes on the same row never count as
      // up or down.
      int best = 1000;
      int found = currentNode;
      int node;
      switch(direction) {
      case 0:
         for(node = 0; node < nodes.length; ++node) {
            if (node != currentNode) {
               int score = Math.abs(x - nodes[node][0]) * 3 + Math.abs(y - nodes[node][1]);
               if (best > score && y > nodes[node][1]) {
                  best = score;
                  found = node;
               }
            }
         }
         break;
      case 1:
         for(node = 0; node < nodes.length; ++node) {
            if (node != currentNode) {
               int score = Math.abs(x - nodes[node][0]) * 3 + Math.abs(nodes[node][1] - y);
               if (best > score && y < nodes[node][1]) {
                  best = score;
                  found = node;
               }
            }
         }
         break;
      case 2:
         for(node = 0; node < nodes.length; ++node) {
            if (node != currentNode) {
               int score = Math.abs(x - nodes[node][0]) + Math.abs(y - nodes[node][1]) * 3;
               if (best > score && x > nodes[node][0]) {
                  best = score;
                  found = node;
               }
            }
         }
         break;
      case 3:
         for(node = 0; node < nodes.length; ++node) {
            if (node != currentNode) {
               int score = Math.abs(x - nodes[node][0]) + Math.abs(y - nodes[node][1]) * 3;
               if (best > score && x < nodes[node][0]) {
                  best = score;
                  found = node;
               }
            }
         }
      }

      return found;
   }

   private static void scrollTo(int node) {
      short x = nodes[node][0];
      short y = nodes[node][1];
      // Shift parses as (screenWidth - 13) >> 1. Example: width 240 gives 113, so node x 300 gives
      // targetX -187 and the node is drawn at 113.
      targetX = x - (GameScreen.instance.screenWidth - 13 >> 1);
      targetX *= -1;
      targetY = y - (GameScreen.instance.screenHeight - 13 >> 1);
      targetY *= -1;
      smoothScroll(targetX, targetY);
   }

   private static void drawNode(Graphics g, int node) {
      short x = nodes[node][0];
      short y = nodes[node][1];
      int left = x - 8 - 1 + offsetX;
      int top = y - 8 - 1 + offsetY;
      g.setColor(0);
      // Level 0 nodes and nodes with flag 1 are drawn as squares; other nodes in a level are drawn
      // as circles.
      if (currentLevel != 0 && levelNodeFlags[currentLevel][node] != 1) {
         g.fillArc(left, top, 17, 17, 0, 360);
      } else {
         g.fillRect(left, top, 17, 17);
      }

      // The node matching the saved position gets a marker instead of its icon.
      if (currentLevel == 0 && node == TileMap.levelEnd - 1 || currentLevel == TileMap.levelEnd && node == TileMap.levelStart) {
         Unit.drawIcon(g, Player.getInstance().paletteOffsets, x + offsetX, y + offsetY);
      } else {
         // Icon 6 uses frame 68, other icons use frame 66 or 67 by parity.
         GameScreen.resources.drawFrame(g, nodeIcons[node] != 6 ? nodeIcons[node] % 2 + 66 : 68, x - 8 + offsetX, y - 7 + offsetY, 0);
      }

      g.setColor(8415039);
      if (currentLevel != 0 && levelNodeFlags[currentLevel][node] != 1) {
         g.drawArc(left, top, 17, 17, 0, 360);
      } else {
         g.drawRect(left, top, 17, 17);
      }

      // An inner 13-pixel outline inside the 17-pixel outer one.
      left = x - 6 - 1 + offsetX;
      top = y - 6 - 1 + offsetY;
      if (currentLevel != 0 && levelNodeFlags[currentLevel][node] != 1) {
         g.drawArc(left, top, 13, 13, 0, 360);
      } else {
         g.drawRect(left, top, 13, 13);
      }
   }

   private static void drawSelected(Graphics g, int node) {
      // The counter cycles through 0 to 14, and the ring alternates between 15 and 17 pixels every
      // two frames.
      if ((++blinkCounter & 15) == 15) {
         blinkCounter = 0;
      }

      if (blinkCounter % 4 < 2) {
         cursorSize = 15;
      } else {
         cursorSize = 17;
      }

      short x = nodes[node][0];
      short y = nodes[node][1];
      g.setColor(16770873);
      g.drawArc(x - (cursorSize >> 1) - 1 + offsetX, y - (cursorSize >> 1) - 1 + offsetY, cursorSize, cursorSize, 0, 360);
      drawLabel(g, node);
   }

   private static void drawLabel(Graphics g, int node) {
      int textY = 20;
      String name = nodeNames[node];
      // Flag 1 adds a line for the prefix text.
      labelHeight = Cursor.lineHeight + 6;
      if (levelNodeFlags[currentLevel][node] == 1) {
         labelHeight += Cursor.lineHeight;
      }

      // At least four characters wide plus 10 pixels of padding. Example: a 6-character name with
      // charWidth 12 gives 82.
      int width = (name.length() < 4 ? 4 : name.length()) * Cursor.charWidth + 10;
      g.setColor(1184274);
      g.fillRect(10, 20, width, labelHeight);
      g.setColor(15182943);
      if (currentLevel != 0 && levelNodeFlags[currentLevel][node] == 1) {
         g.drawString("通往", 10 + (width >> 1), textY + 3, Graphics.TOP | Graphics.HCENTER);
         textY += Cursor.lineHeight;
      }

      g.drawString(name, 10 + (width >> 1), textY + 3, Graphics.TOP | Graphics.HCENTER);
      if (currentLevel == 0) {
         g.drawString("选择进入", 10 + (width >> 1), textY + 3 + Cursor.lineHeight, Graphics.TOP | Graphics.HCENTER);
      }

      g.setColor(8415039);
      g.drawRect(10, 20, width, labelHeight);
      g.drawRect(12, 22, width - 4, labelHeight - 4);
   }

   private static final void smoothScroll(int x, int y) {
      // Shifts the four-entry history left and appends the new target, then moves the offset
      // halfway toward the history's average. Example: starting from zeros with target -100, the
      // average is -25 and offsetX becomes (-25 + 0) >> 1 = -13. Repeated calls with the same
      // target converge on it.
      int last = scrollHistory.length - 1;

      int index;
      for(index = 0; index < last; ++index) {
         scrollHistory[index][0] = scrollHistory[index + 1][0];
         scrollHistory[index][1] = scrollHistory[index + 1][1];
      }

      scrollHistory[last][0] = x;
      scrollHistory[last][1] = y;
      x = 0;
      y = 0;

      for(index = 0; index <= last; ++index) {
         x += scrollHistory[index][0];
         y += scrollHistory[index][1];
      }

      int averageX = x / (last + 1);
      int averageY = y / (last + 1);
      offsetX = averageX + offsetX >> 1;
      offsetY = averageY + offsetY >> 1;
   }

   static {
      levelNodeFlags = null;
      cursorSize = 15;
      currentNode = 0;
      currentLevel = 0;
      previousNode = 0;
      title = "世界地图";
      backgroundIndex = 0;
      blinkCounter = 0;
      // The history length sets the smoothing window to four targets.
      scrollHistory = new int[4][2];
      offsetX = 0;
      offsetY = 0;
      targetX = 0;
      targetY = 0;
   }
}
