/*
 * Caches the visible part of a TileMap in an off-screen image used as a wrap-around buffer, so
 * scrolling renders only newly exposed strips. All state is static: originX/originY anchor world
 * coordinates to buffer position 0, cacheOffsetX/Y locate the view's top-left in the buffer, and
 * lastX/lastY hold the previous view. paint shows the view scrollTo last prepared, 20 pixels down;
 * reset forces a full redraw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileView {

  public TileMap map;
  public static Image buffer = null;
  public static Graphics bufferGraphics = null;
  public static int tileWidth = 0;
  public static int tileHeight = 0;
  public static int cacheOffsetX = 0;
  public static int cacheOffsetY = 0;
  public static int lastX = -1;
  public static int lastY = -1;
  public static int originX;
  public static int originY;

  public static void reset() {
    lastX = -1;
    lastY = -1;
  }

  public TileView(TileMap map) {
    this.map = map;
    // Sizes round the screen (height minus 40) down to 24-pixel cells plus one, e.g. width 176
    // gives 8 cells, 192 pixels.
    tileWidth = GameScreen.instance.screenWidth / 24;
    tileWidth = (tileWidth + 1) * 24;
    tileHeight = (GameScreen.instance.screenHeight - 40) / 24;
    tileHeight = (tileHeight + 1) * 24;
    buffer = Image.createImage(tileWidth, tileHeight);
    bufferGraphics = buffer.getGraphics();
  }

  // Updates the wrap-around buffer, redrawing only the strips uncovered by the move.
  public final void scrollTo(int viewX, int viewY) {
    // A first call, or a jump larger than the buffer, redraws everything and anchors the origin at
    // the view.
    if ((lastX == -1 && lastY == -1) ||
        Math.abs(viewX - lastX) > tileWidth ||
        Math.abs(viewY - lastY) > tileHeight) {
      cacheOffsetX = 0;
      cacheOffsetY = 0;
      lastX = 0;
      lastY = 0;
      originX = viewX;
      originY = viewY;
      map.renderArea(bufferGraphics, 0, 0, viewX, viewY, tileWidth, tileHeight);

    } else {
      // Rows exposed by a vertical move span the full new width; xi is where the buffer wraps
      // horizontally, e.g. width 192, originX 0, viewX 50 gives 192.
      int xa = viewX;
      int xb = viewX + tileWidth;
      int ya = viewY > lastY ? lastY + tileHeight : viewY;
      int yb = viewY > lastY ? viewY + tileHeight : lastY;
      int xi = (tileWidth - (viewX - originX) % tileWidth) % tileWidth;
      xi += xa;

      int yi = 0;
      boolean noSplitY = true;
      int myOriginY = lastY;
      // Rows crossing a vertical wrap line yi are drawn in two halves, with the offset and origin
      // advanced to that line in between.
      if (ya != yb) {
        if (viewY > lastY) {
          if (viewY - (originY + tileHeight) > 0 &&
              lastY - (originY + tileHeight) < 0) {
            yi = originY + tileHeight * 2;
            myOriginY = originY + tileHeight;
            noSplitY = false;
          } else if (viewY - originY > 0 && lastY - originY < 0) {
            yi = originY + tileHeight;
            myOriginY = originY;
            noSplitY = false;
          }
          if (!noSplitY) {
            drawTiles(xa, ya, xi, yi);
            drawTiles(xi, ya, xb, yi);
            cacheOffsetY = (cacheOffsetY + (myOriginY - lastY) + tileHeight) %
                tileHeight;
            if (cacheOffsetY == 0) {
              originY = myOriginY;
            }

            drawTiles(xa, yi, xi, yb);
            drawTiles(xi, yi, xb, yb);
          }
        } else if (viewY < lastY) {
          if (originY - viewY > 0 && lastY - originY > 0) {
            myOriginY = originY;
            yi = originY;
            noSplitY = false;
          } else if (originY - tileHeight - viewY > 0 &&
                     lastY - (originY - tileHeight) > 0) {
            myOriginY = originY - tileHeight;
            yi = originY - tileHeight;
            noSplitY = false;
          }
          if (!noSplitY) {
            drawTiles(xa, yi, xi, yb);
            drawTiles(xi, yi, xb, yb);
            cacheOffsetY = (cacheOffsetY + (myOriginY - lastY) + tileHeight) %
                tileHeight;
            if (cacheOffsetY == 0) {
              originY = myOriginY;
            }
            drawTiles(xa, ya, xi, yi);
            drawTiles(xi, ya, xb, yi);
          }
        }

        if (noSplitY) {
          drawTiles(xa, ya, xi, yb);
          drawTiles(xi, ya, xb, yb);
        }
      }
      // Columns exposed by a horizontal move, over the rows both views share, split into up to
      // four blocks at xi and yi.
      xa = viewX > lastX ? lastX + tileWidth : viewX;
      xb = viewX > lastX ? viewX + tileWidth : lastX;
      ya = viewY > lastY ? viewY : lastY;
      yb = viewY > lastY ? lastY + tileHeight : viewY + tileHeight;
      yi = (tileHeight - (ya - originY)) % tileHeight;
      yi = Math.min(yb, yi + ya);
      xi = (tileWidth - (xa - originX) % tileWidth) % tileWidth;
      xi = Math.min(xb, xi + xa);
      if (xa != xb) {
        drawTiles(xa, ya, xi, yi);
        drawTiles(xi, ya, xb, yi);
        drawTiles(xa, yi, xi, yb);
        drawTiles(xi, yi, xb, yb);
      }

      cacheOffsetX = (cacheOffsetX + (viewX - lastX) + tileWidth) % tileWidth;
      cacheOffsetY = (cacheOffsetY + (viewY - myOriginY) + tileHeight) %
          tileHeight;

      // An offset back at 0 means the buffer is aligned again, so the origin is re-anchored to the
      // view.
      if (cacheOffsetX == 0) {
        originX = viewX;
      }
      if (cacheOffsetY == 0) {
        originY = viewY;
      }

    }
    lastX = viewX;
    lastY = viewY;

  }

  private static void drawClipped(Graphics g, Image img, int u, int v, int w,
                                  int h, int x, int y) {
    g.setClip(x, y, w, h);
    g.drawImage(img, x - u, y - v, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, tileWidth, tileHeight);
  }

  private void drawTiles(int xa, int ya, int xb, int yb) {
    // Maps world coordinates to buffer positions relative to the origin; spans use modulo size+1
    // so a full 192 stays 192.
    int dx = ((xa - originX) % tileWidth + tileWidth) % tileWidth;
    int dy = (ya - originY + tileHeight) % tileHeight;
    int w = (xb - xa) % (tileWidth + 1);
    int h = (yb - ya) % (tileHeight + 1);
    if (w == 0 || h == 0)
      return;
    map.renderArea(bufferGraphics, dx, dy, xa, ya, w, h);

  }

  public final void paint(Graphics g) {
    // With width 192 and offsetX 50, buffer columns 50–191 appear at screen x 0–141 and columns
    // 0–49 at 142–191; rows split likewise.
    int offsetX = cacheOffsetX;
    int rightW = tileWidth - offsetX;
    int offsetY = cacheOffsetY;
    int bottomH = tileHeight - offsetY;
    drawClipped(g, buffer, 0, 0, offsetX, offsetY, 0 + rightW,
                20 + bottomH);
    drawClipped(g, buffer, offsetX, 0, rightW, offsetY, 0,
                20 + bottomH);
    drawClipped(g, buffer, 0, offsetY, offsetX, bottomH, 0 + rightW,
                20);
    drawClipped(g, buffer, offsetX, offsetY, rightW, bottomH, 0,
                20);

  }

}
