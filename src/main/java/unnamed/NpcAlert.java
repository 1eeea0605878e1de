/*
 * An NPC on the map that reads its state from a binary stream, marks its tile and registers itself
 * in the global entity list. It then draws a coloured ! or ? marker above its head and, while
 * showing is set, a speech bubble of lines that hides itself after a fixed number of frames. load
 * has to run first, because it sets labelOffset, which sets the vertical position of both the
 * marker and the bubble, and updateBubbleHeight must follow any change to lines.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 头顶 NPC 状态标记（! 与 ?）
 */
public final class NpcAlert extends Unit {
   // 标记类型：0=无，1-4 对应 markers / markerColors 的下标+1
   public byte alertType;

   // 对话气泡显示状态
   public boolean showing;
   // 已显示帧数
   public int frameCount;
   /**
    * Static, so every NPC's bubble has the same width.
    */
   public static byte bubbleWidth = (byte)80;
   // 行数×行高 = 气泡内容高度
   public int bubbleHeight = 0;
   // 对话内容
   public String[] lines;
   // 四种标记内容
   public String[] markers = { "！", "！", "？", "？" };

   /**
    * Each colour belongs to the marker at the same index.
    */
   public int[] markerColors = { 0x00ECE9D8, 0x00FFFF00, 0x00ECE9D8, 0x00FFFF00 };

   public NpcAlert() {
      type = 2;
   }

   /**
    * 从数据流加载对象数据
    * @param dis 数据输入流，按固定顺序读入各字段
    */
   public final void load(DataInputStream dis) {
      // Fields must be read in the order they were written; a failure is printed and loading stops
      // there, leaving later fields unset.
      try {
         uid = dis.readLong();
         tileX = dis.readInt();
         tileY = dis.readInt();
         selected = dis.readByte() == 1;
         faction = dis.readShort();
         label = dis.readUTF();
         mapId = dis.readShort();
         maxY = dis.readInt();
         limitY = dis.readInt();
         maxX = dis.readInt();
         limitX = dis.readInt();
         setState(dis.readByte());
         cooldowns[0] =
            stepSize[0] = dis.readByte();
         // 步长不小于 10 时限定为 8
         if(stepSize[0] >= 10) {
            stepSize[0] = (byte)8;
         }
         // The second step is half the first: a read of 12 is capped to 8, giving 4.
         cooldowns[1] =
            stepSize[1] = (byte)(stepSize[0] >> 1);
         alertType = dis.readByte();
         // 加载资源
         loadResources();
         // 等距像素坐标 → 逻辑格坐标
         layer =
            lastTileX =
               targetY =
                  TileMap.screenToTileX(tileX, tileY);
         // The tile-Y value fills heightLevel, lastTileY and targetX, mirroring the crossed
         // assignment just above.
         heightLevel =
            lastTileY =
               targetX =
                  TileMap.screenToTileY(tileX, tileY);
         // 标记所在格，阻止寻径穿越该格
         TileMap.setItemFlag(layer, heightLevel, true);
         // 加入全局对象列表
         EntityList.addEntity(this);
         setDirection((byte)1);
         setAnimState((byte)0);
         // A mapId below 1000 is replaced by its zone index, for example 30 becomes 3 (range
         // 25–36); in both branches labelOffset is a height plus one text line.
         if(mapId < 1000) {
            // ---- mapId < 1000：按区段换算索引 ----
            mapId = toZoneIndex(mapId);
            labelOffset =
               (short)(getTile1Height(
                  motion1Data[sortTable[mapId * 12]][1])
                  + Cursor.lineHeight);
         } else {
            // ---- mapId >= 1000：按编号选择 Tile 集 ----
            selectTileSet(mapId);
            labelOffset =
               (short)(measureHeight(0, paletteOffsets)
                  + Cursor.lineHeight);
         }
      } catch(Exception e) {
         e.printStackTrace();
      }
   }

   public final void paint(Graphics g) {
      super.paint(g);
      // Centred on the label when defaultState is 0 or this NPC is the current target; otherwise
      // shifted left by one character width.
      int xOffset =
         defaultState == 0 || this == EntityList.target
            ? getScreenX() - (getTextWidth() >> 1) - (Cursor.charWidth >> 2)
            : getScreenX() - Cursor.charWidth;
      // alertType 1 to 4 selects markers[alertType-1]; anchor 17 is HCENTER | TOP in the lcdui
      // Graphics constants.
      if(alertType != 0) {
         GameData.drawText(
            g,
            markers[alertType - 1],
            xOffset,
            getScreenY() - labelOffset,
            markerColors[alertType - 1],
            17);
      }
   }

   public final void updateBubbleHeight() {
      bubbleHeight = lines.length * Cursor.lineHeight;
   }

   public final void paintText(Graphics g) {
      if(showing) {
         // The check runs before the increment and the frame that hides the bubble still draws it,
         // so starting from frameCount 0 it is drawn 37 times; nothing here resets frameCount.
         if(frameCount++ > 35) {
            showing = false;
         }
         // The bubble's right edge sits 18 pixels left of the NPC, and its top 5 pixels above the
         // marker height.
         Widget.drawBubble(g, lines, bubbleWidth, bubbleHeight, getScreenX() - 18 - bubbleWidth, getScreenY() - labelOffset - 5, (byte)1);
      }
   }

   /**
    * 1000–1049 uses the first table and 1050–1099 the second, both setting altStates; from 1100
    * upward the first table is used without it.
    */
   private void selectTileSet(short tileId) {
      if(tileId >= 1000 && tileId < 1100) {
         if(tileId <= 1049) {
            paletteOffsets = ENTRY_INDICES[0];
         } else {
            paletteOffsets = ENTRY_INDICES[1];
         }
         altStates = true;
         return;
      }
      if(tileId >= 1100 && tileId < 1501) {
         paletteOffsets = ENTRY_INDICES[0];
         return;
      }
      if(tileId >= 1501) {
         paletteOffsets = ENTRY_INDICES[0];
      }
   }

   /**
    * Returns the number of the range that holds mapIndex, for example 50 gives 5; values outside
    * 0–73 come back unchanged.
    */
   public static short toZoneIndex(short mapIndex) {
      short i = 0;
      byte[][] ranges = { { 0, 9 }, {10, 16}, {17, 24}, {25, 36}, {37, 44}, {45, 59}, {60, 68}, {69, 72}, { 73, 73}};
      for(i = 0; i < ranges.length; i++) {
         if(mapIndex >= ranges[i][0] && mapIndex <= ranges[i][1]) {
            mapIndex = i;
            break;
         }
      }
      return mapIndex;
   }
}
