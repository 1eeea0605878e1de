package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SpriteSheet: an image sliced into a grid of fixed-size frames.
public final class SpriteSheet {
   public Image image;
   public short frameWidth = 0;
   public short frameHeight = 0;
   public byte columns = 0;
   public byte rows = 0;

   // Load a sheet laid out as frameWidth x frameHeight tiles.
   public SpriteSheet(String path, int frameW, int frameH) {
      // A zero frame size leaves image null and columns 0. drawFrame then draws nothing, and the
      // division by zero below is avoided.
      if (frameW != 0 && frameH != 0) {
         this.frameWidth = (short)frameW;
         this.frameHeight = (short)frameH;
         this.image = StreamUtil.loadImage(path);
         // Columns and rows are bytes, so a count above 127 wraps.
         this.columns = (byte)(this.image.getWidth() / this.frameWidth);
         this.rows = (byte)(this.image.getHeight() / this.frameHeight);
      }
   }

   // Load an image as a single-frame sheet.
   public SpriteSheet(String path) {
      this.image = StreamUtil.loadImage(path);
      this.frameWidth = (short)this.image.getWidth();
      this.frameHeight = (short)this.image.getHeight();
      this.columns = 1;
      this.rows = 1;
   }

   // Draw the frame at x/y, optionally transformed (0 = untransformed).
   public final void drawFrame(Graphics g, int x, int y, int index, int transform) {
      if (this.image != null) {
         if (transform == 0) {
            g.setClip(x, y, this.frameWidth, this.frameHeight);
            // The sheet is shifted so the clip shows only the wanted tile. With 4 columns, index 6
            // is column 2, row 1, so the image moves left by 2 frame widths and up by 1 frame
            // height.
            g.drawImage(this.image, x - this.frameWidth * (index % this.columns), y - this.frameHeight * (index / this.columns), Graphics.TOP | Graphics.LEFT);
            // Resets to a fixed 1000x1000 clip rather than restoring the caller's clip.
            g.setClip(0, 0, 1000, 1000);
         } else {
            g.drawRegion(this.image, this.frameWidth * (index % this.columns), this.frameHeight * (index / this.columns), this.frameWidth, this.frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   // Recolor a PNG's palette chunk in place: swap colors found in the first
   // palette set for their equivalent in the selected one, then recompute the
   // chunk CRC. paletteIndex selects the recolor set.
   public static void recolorPng(byte[] data, int paletteIndex) {
      // Fallback when no "PLTE" is found: the 8-byte PNG signature plus the 25-byte IHDR chunk end
      // at offset 33. The first match in the scan wins.
      int start = 33;

      // Scan for the "PLTE" chunk type (its first three bytes) to locate the palette.
      for(int i = 0; i < data.length - 3; ++i) {
         if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84) {
            start = i - 4; // step back over the 4-byte length field
            break;
         }
      }

      // Read the chunk length (big-endian).
      int i = start;
      int length = ((data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 3] & 255);
      i += 4;

      // Start the CRC with the 4 chunk-type bytes.
      int crc = -1;
      for(int j = 0; j < 4; ++j) {
         crc = crcUpdate(data[i + j], crc);
      }

      // Recolor and fold each RGB triple (3 bytes) into the running CRC.
      int end = (i += 4) + length;

      // Assumes the chunk length is a multiple of 3, as PNG requires for palettes.
      for(int pos = i; pos < end; pos += 3) {
         int r = data[pos] & 255;
         int g = data[pos + 1] & 255;
         int b = data[pos + 2] & 255;

         if (paletteIndex != 0) {
            // Index 0 is the source palette; paletteIndex selects the target.
            int[][] source = Widget.shades[0];
            int[][] target = Widget.shades[paletteIndex];

            for(int j = 0; j < source.length; ++j) {
               // Only exact matches in shades[0] are swapped, using the entry with the same
               // position in the target set. Unmatched colors pass through unchanged.
               if (source[j][0] == r && source[j][1] == g && source[j][2] == b) {
                  data[pos] = (byte)target[j][0];
                  data[pos + 1] = (byte)target[j][1];
                  data[pos + 2] = (byte)target[j][2];
                  break;
               }
            }
         }

         // The CRC is folded after the swap so it covers the bytes actually written.
         int afterRed = crcUpdate(data[pos], crc);
         int afterGreen = crcUpdate(data[pos + 1], afterRed);
         crc = crcUpdate(data[pos + 2], afterGreen);
      }

      // Write the inverted CRC into the 4 bytes after the chunk data.
      crc = ~crc;
      // The CRC sits after 4 length bytes, 4 type bytes and length data bytes.
      int crcOffset = (start + 8 + length);
      data[crcOffset] = (byte)(crc >> 24);
      data[crcOffset + 1] = (byte)(crc >> 16);
      data[crcOffset + 2] = (byte)(crc >> 8);
      data[crcOffset + 3] = (byte)crc;
   }

   // CRC-32 (reflected, poly 0xEDB88320) — one-byte incremental update.
   private static int crcUpdate(byte b, int crc) {
      int c = crc ^ (b & 255);
      for(int k = 0; k < 8; ++k) {
         if ((c & 1) != 0) {
            // -306674912 is 0xEDB88320 as a signed int.
            c = c >>> 1 ^ -306674912;
         } else {
            c >>>= 1;
         }
      }
      return c;
   }
}
