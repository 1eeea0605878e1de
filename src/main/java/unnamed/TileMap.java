/*
 * Loads a table of tile definitions from a bundled resource, holds one decoded map grid, and draws
 * it as an isometric diamond layout with raised tiles, animated tiles, labels and entities; it
 * also answers walkability, picking and path-finding queries on that grid. The constructor must
 * run first, because every drawing and preloading path resolves tile ids through resourceData,
 * indexOffset and images. A map arrives through applyUpdate, which unpacks the bytes and hands
 * them to loadMap to fill tileData and tileFlags and preload images. render then converts the
 * camera rectangle into a tile range and passes it to drawTiles, which calls drawTileSprites per
 * cell. All state is static, so every instance shares one map, one camera and one image cache.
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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Grid size in tiles, set by loadMap; cell (x, y) is valid for 0 <= x < mapWidth and 0 <= y <
     * mapHeight, and every getter returns 0 or false outside that range.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Pixels a tile is raised per unit of its 4-bit height, so a height-3 tile with heightStep 5
     * is drawn 15 pixels higher.
     */
    public static int heightStep;
    public static Random random;
    /**
     * Indexed [x][y]; both arrays are allocated by loadMap at mapWidth by mapHeight and decoded by
     * the bit getters below.
     */
    private static short[][] tileData;
    private static byte[][] tileFlags;
    /**
     * One slot per image id, sized from the resource header; slots stay null until preloadTile
     * loads them.
     */
    private static Image[] images;
    /**
     * Screen x of the top corner of cell (0, 0), set to tileWidth * mapHeight / 2 so that the
     * leftmost column stays on screen; with tileWidth 32 and mapHeight 10 it is 160, and cell (0,
     * 9) lands at x 16.
     */
    public static int originX;
    public static int cameraX;
    public static int cameraY;
    public static int screenWidth;
    public static int screenHeight;
    public static String mapName;
    /**
     * Each row holds a tile x and tile y; markerNames is parallel to it and both are replaced
     * together by the map-load update.
     */
    public static int[][] markerPositions;
    public static String[] markerNames;
    public static byte markerIndex;
    public static int levelStart;
    public static int levelEnd;
    /**
     * Maps a sprite part's 2-bit flip value to a MIDP drawRegion transform: 1 to TRANS_MIRROR, 2
     * to TRANS_MIRROR_ROT180 (a vertical flip) and 3 to TRANS_ROT180.
     */
    public final int[] rotationMap;
    public static TileView view;

    public static byte[] resourceData;  // Index table followed by the tile definitions
    private static short indexCount;    // Number of entries in the index table
    private static int indexOffset;     // Offset into data where the tile definitions begin

    /**
     * Set after a successful map load so the next render resets TileView once before drawing.
     */
    public static boolean dirty;
    /**
     * Scratch buffers for findBestTile: one packed tile per screen row tried, and two triangle
     * errors per tile, so the costs at 2i and 2i+1 belong to candidateTiles[i].
     */
    private static int[] candidateTiles;
    private static int[] candidateCosts;
    public static boolean loaded;

    /**
     * The resource has to be in memory before TileView is built, because the view receives this
     * object and may draw through it.
     */
    public TileMap() {
        this.rotationMap = new int[] { 0, 2, 1, 3 };
        this.loadResource("/refe.refx");
        view = new TileView(this);
    }

    /**
     * Reads a header of two shorts, the index entry count and the image count, then copies
     * everything left in the stream into resourceData. Each index entry is a 4-byte int, so
     * definitions start at indexCount * 4. Any exception is swallowed, leaving the fields at
     * whatever was assigned before the failure.
     */
    private final void loadResource(final String s) {
        try {
            final InputStream resourceAsStream;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream = this.getClass().getResourceAsStream(s));
            final short indexCount = dataInputStream.readShort();
            TileMap.indexCount = indexCount;
            TileMap.indexOffset = indexCount * 4;
            TileMap.images = new Image[dataInputStream.readShort()];
            TileMap.resourceData = new byte[dataInputStream.available()];
            dataInputStream.readFully(TileMap.resourceData);
            dataInputStream.close();
            resourceAsStream.close();
        } catch (Exception ex) {}
    }

    /**
     * Decodes the big-endian int in index slot index, which is the definition's offset relative to
     * indexOffset; bytes 00 00 01 2C give 300, so the definition starts at
     * resourceData[indexOffset + 300].
     */
    private static final int readIndex(final int index) {
        return (TileMap.resourceData[index * 4] & 0xFF) << 24 | (TileMap.resourceData[index * 4 + 1] & 0xFF) << 16 | (TileMap.resourceData[index * 4 + 2] & 0xFF) << 8 | (TileMap.resourceData[index * 4 + 3] & 0xFF);
    }

    /**
     * A definition holds a kind byte at offset 0, two span bytes at 2 and 3 used by drawTiles, a
     * count at 4 and entries from 5. Kind 0 entries are 5-byte sprite parts: a 2-byte image id, a
     * signed x and y offset from the anchor, and a flip byte. Any other kind lists 2-byte tile
     * ids, one per animation frame, and draws the one picked by frame.
     */
    private void drawTileSprites(Graphics g, int tileId, int posX, int posY, int frame, final int transform) {
        final int entry = readIndex(tileId);
        final byte kind = TileMap.resourceData[entry + TileMap.indexOffset];
        final byte count = TileMap.resourceData[entry + TileMap.indexOffset + 4];
        final int partsOffset = entry + TileMap.indexOffset + 4 + 1;
        if (kind == 0) {
            for (int i = 0; i < count; ++i) {
                // XOR combines the cell's slope transform with the part's own flip, so a mirrored
                // part on a mirrored tile is drawn unmirrored.
                final int flags = transform ^ TileMap.resourceData[partsOffset + i * 5 + 4];
                int offsetX = TileMap.resourceData[partsOffset + i * 5 + 2];
                final byte offsetY = TileMap.resourceData[partsOffset + i * 5 + 3];
                final short imageIndex = (short)((TileMap.resourceData[partsOffset + i * 5] & 0xFF) << 8 | (TileMap.resourceData[partsOffset + i * 5 + 1] & 0xFF));
                final Image image;
                final int width = (image = TileMap.images[imageIndex]).getWidth();
                final int height = image.getHeight();
                // Mirroring the image also moves it to the other side of the anchor: offset 4 with
                // width 10 becomes -14, so the part covers -14..-4 instead of 4..14.
                if ((flags & 0x1) != 0x0) {
                    offsetX = -offsetX - width;
                }
                // Anchor 0 on drawImage behaves as TOP | LEFT, matching the drawRegion call below.
                if (flags == 0) {
                    g.drawImage(image, posX + offsetX, posY + offsetY, 0);
                } else {
                    g.drawRegion(image, 0, 0, width, height, this.rotationMap[flags], posX + offsetX, posY + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        // Animated tile: each frame refers to another tile definition
        if (frame < count) {
            // The frame's target tile is drawn with the same frame and transform; a frame at or
            // past count draws nothing.
            tileId = (short)((TileMap.resourceData[partsOffset + frame * 2] & 0xFF) << 8 | (TileMap.resourceData[partsOffset + frame * 2 + 1] & 0xFF));
            this.drawTileSprites(g, tileId, posX, posY, frame, transform);
        }
    }

    /**
     * Clears the screen, lets the view paint, draws visible tiles and entities, then marker
     * labels, and finally blanks a 20-pixel top strip, which is why drawTiles pushes every tile
     * down by 20.
     */
    public final void render(final Graphics graphics) {
        if (TileMap.dirty) {
            TileView.reset();
            TileMap.dirty = false;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, TileMap.screenWidth, TileMap.screenHeight);
        // The player's tile height in pixels, subtracted from the camera so a raised player stays
        // centred.
        final int playerLift = TileMap.heightStep * getHeight(GameScreen.instance.player.layer, GameScreen.instance.player.heightLevel);
        // Only in state 4 does the camera follow the player; in other states it stays wherever
        // setCamera last put it.
        if (GameScreen.state == 4) {
            setCamera(GameScreen.instance.player.tileX - (TileMap.screenWidth >> 1), GameScreen.instance.player.tileY - (TileMap.screenHeight >> 1) - playerLift);
        }
        // Visible tile range, extended downwards to cover raised tiles
        final int bottomY = TileMap.cameraY + TileMap.heightStep * 5;
        // Each bound inverts the projection at a screen corner: tile x = (sy + (sx - originX) *
        // tileHeight / tileWidth) / tileHeight and tile y uses a minus. With tileWidth 32,
        // tileHeight 16, originX 160 and camera (160, 0), startX is (0 + 0) / 16 = 0. startX uses
        // the top-left corner, endX the bottom-right, startY the top-right and endY the
        // bottom-left.
        int startX = (TileMap.cameraY + (TileMap.cameraX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        int endX = (bottomY + TileMap.screenHeight + (TileMap.cameraX + TileMap.screenWidth - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        int startY = (TileMap.cameraY - (TileMap.cameraX + TileMap.screenWidth - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        int endY = (bottomY + TileMap.screenHeight - (TileMap.cameraX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        // The end bounds may equal the map size because drawTiles loops inclusively; cells at that
        // index read as tile 0 through the range-checked getters.
        if (endX > TileMap.mapWidth) {
            endX = TileMap.mapWidth;
        }
        if (endY > TileMap.mapHeight) {
            endY = TileMap.mapHeight;
        }
        TileMap.view.paint(graphics);
        graphics.setColor(255);
        this.drawTiles(graphics, startX, startY, endX, endY);
        graphics.setColor(65535);
        for (int length = TileMap.markerPositions.length, i = 0; i < length; ++i) {
            // Labels are shown only for markers inside the drawn tile range, placed 40 pixels
            // above the cell's centre and 5 more per height unit.
            if (TileMap.markerPositions[i][0] >= startX && TileMap.markerPositions[i][0] <= endX && TileMap.markerPositions[i][1] >= startY) {
                if (TileMap.markerPositions[i][1] > endY) {
                    continue;
                }
                GameData.drawText(graphics, TileMap.markerNames[i], getScreenX(TileMap.markerPositions[i][0], TileMap.markerPositions[i][1]) - TileMap.cameraX, getScreenY(TileMap.markerPositions[i][0], TileMap.markerPositions[i][1]) - TileMap.cameraY - 40 - getHeight(TileMap.markerPositions[i][0], TileMap.markerPositions[i][1]) * 5, 16777215, Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, TileMap.screenWidth, 20);
    }

    /**
     * Draws into the rectangle at (x, y) a view whose top-left is world point (cameraX, cameraY),
     * clipped to the rectangle, using only tiles whose bit 15 is set; drawTiles skips those same
     * tiles. Each outer pass moves one tile column to the right: tileX + 1 and tileY - 1 keeps the
     * same screen row one tileWidth further over. The inner walk goes down the screen, each step
     * adding 1 to both coordinates, one tileHeight lower, with k = 1 covering the half-offset cell
     * between two steps.
     */
    public final void renderArea(final Graphics graphics, final int x, final int y, final int cameraX, final int cameraY, final int width, final int height) {
        // Starts two cells left of the corner cell so tiles reaching into the rectangle from the
        // left are drawn too.
        int tileX = (cameraY + (cameraX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight - 2;
        int tileY = (cameraY - (cameraX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight;
        graphics.setColor(0);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        final int baseX = (TileMap.tileWidth * (tileX - tileY) >> 1) + TileMap.originX - (TileMap.tileWidth >> 1);
        final int baseY = TileMap.tileHeight * (tileX + tileY) >> 1;
        int drawX = x - (cameraX - baseX) + (TileMap.tileWidth >> 1);
        final int drawY = y - (cameraY - baseY) + TileMap.tileHeight;
        // Enough columns to cover the width plus three extra for partly visible tiles.
        for (int i = 0; i < width / TileMap.tileWidth + 3; ++i) {
            int scanning = 1;
            int step = 0;
            while (scanning != 0) {
                for (int k = 0; k < 2; ++k) {
                    final int cellX = tileX + step + k;
                    final int cellY = tileY + step;
                    // Cells with a negative coordinate are neither drawn nor end the walk, so the
                    // scan moves past them until it enters the map.
                    if (cellX >= 0 && cellY >= 0) {
                        if (cellX < TileMap.mapWidth && cellY < TileMap.mapHeight) {
                            final int tileId = getTileId(cellX, cellY);
                            final int cellScreenY = drawY + step * TileMap.tileHeight + k * (TileMap.tileHeight >> 1) - getHeight(cellX, cellY) * TileMap.heightStep;
                            if (isBuffered(cellX, cellY)) {
                                this.drawTileSprites(graphics, tileId, drawX + k * (TileMap.tileWidth >> 1), cellScreenY, 0, getTileSlope(cellX, cellY));
                            }
                            // A column ends once a half-offset cell is drawn more than the
                            // rectangle's height (plus a 4-pixel margin) below its top, or once it
                            // leaves the map.
                            if (k > 0 && cellScreenY - drawY - TileMap.tileHeight - 4 > height) {
                                scanning = 0;
                            }
                        } else {
                            scanning = 0;
                        }
                    }
                }
                ++step;
            }
            drawX += TileMap.tileWidth;
            ++tileX;
            --tileY;
        }
        // Restores the full-screen clip that the rest of rendering expects.
        graphics.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
    }

    /**
     * Converts a screen point to a cell and checks whether a move from (tileX, tileY) into it is
     * allowed.
     */
    public static final boolean canStepAt(final int screenX, final int screenY, final int tileX, final int tileY) {
        return canStep((screenY + (screenX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight, (screenY - (screenX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight, tileX, tileY);
    }

    /**
     * The first cell is the destination and the second the source. Staying put is always allowed;
     * otherwise the destination may be at most 2 height units above the source, any drop is
     * allowed, and the destination must be walkable. From height 1, a step to height 4 fails
     * (difference 3) while a step to height 0 passes the height test.
     */
    private static boolean canStep(final int x1, final int y1, final int x2, final int y2) {
        if (x1 == x2 && y1 == y2) {
            return true;
        }
        if (getHeight(x1, y1) - getHeight(x2, y2) > 2) {
            return false;
        }
        return isWalkable(x1, y1);
    }

    /**
     * Inverse projection; with tileWidth 32, tileHeight 16 and originX 160, screen (176, 30) gives
     * tile x (30 + 8) / 16 = 2. Integer division truncates toward zero, so small negative results
     * become 0.
     */
    public static final short screenToTileX(final int screenX, final int screenY) {
        return (short)((screenY + (screenX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight);
    }

    /**
     * Same inverse as screenToTileX with the slope term subtracted; screen (176, 30) gives (30 -
     * 8) / 16 = 1.
     */
    public static final short screenToTileY(final int screenX, final int screenY) {
        return (short)((screenY - (screenX - TileMap.originX) * TileMap.tileHeight / TileMap.tileWidth) / TileMap.tileHeight);
    }

    private static int getTileSlope(final int x, final int y) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            return (TileMap.tileData[x][y] & 0xC00) >> 10;  // bits 10-11
        }
        return 0;
    }

    /**
     * Bounds here start at 1, so cells in row or column 0 report not walkable, as do cells outside
     * the map.
     */
    public static final boolean isWalkable(final int x, final int y) {
        if (x > 0 && x < TileMap.mapWidth && y > 0 && y < TileMap.mapHeight) {
            return (TileMap.tileData[x][y] & 0x4000) >> 14 != 0;  // bit 14
        }
        return false;
    }

    public static final byte getHeight(final int x, final int y) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            return (byte)((TileMap.tileFlags[x][y] & 0xF) >> 0);  // bits 0-3
        }
        return 0;
    }

    /*
        Tile data packing (short, 2 bytes):
        0-9:    Tile type id
        10-11:  Slope, also applied as sprite transform
        12-13:  Current animation frame
        14:     Passable for path finding
        15:     Drawn by renderArea instead of the main map

        Tile flags packing (byte, 1 byte):
        0-3:    Height, multiplied by heightStep for the pixel offset
        4:      Has entity
    */

    private static int getTileId(final int x, final int y) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            return (TileMap.tileData[x][y] & 0x3FF) >> 0;  // bits 0-9
        }
        return 0;
    }

    private static int getTileFrame(final int x, final int y) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            return (TileMap.tileData[x][y] & 0x3000) >> 12;  // bits 12-13
        }
        return 0;
    }

    /**
     * Wraps the frame into 0..3 (4 becomes 0, -1 becomes 3), then clears only bits 12 and 13
     * before writing it, leaving the other fields of the cell intact.
     */
    private static void setTileFrame(final int x, final int y, int frame) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            if (frame > 3) {
                frame = 0;
            }
            if (frame < 0) {
                frame = 3;
            }
            TileMap.tileData[x][y] = (short)((TileMap.tileData[x][y] & 0xFFFFCFFF) | frame << 12);
        }
    }

    /**
     * Writes height into every cell from (x, y) to (x + sizeX - 1, y + sizeY - 1); indexes are not
     * range checked, so the caller must keep the rectangle inside the map. (3, 4, 2, 1, h) sets
     * cells (3, 4) and (4, 4).
     */
    private static void setHeight(final int x, final int y, final int sizeX, final int sizeY, final byte height) {
        for (int i = x; i < x + sizeX; ++i) {
            for (int j = y; j < y + sizeY; ++j) {
                TileMap.tileFlags[i][j] = (byte)((TileMap.tileFlags[i][j] & 0xFFFFFFF0) | height << 0);
            }
        }
    }

    private static boolean hasItem(final int x, final int y) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            return (TileMap.tileFlags[x][y] & 0x10) >> 4 != 0;  // bit 4
        }
        return false;
    }

    /**
     * Sets or clears bit 4, which drawTiles checks before scanning the entity list for this cell.
     */
    public static final void setItemFlag(final int x, final int y, final boolean b) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            TileMap.tileFlags[x][y] = (byte)((TileMap.tileFlags[x][y] & 0xFFFFFFEF) | (b ? 1 : 0) << 4);
        }
    }

    private static boolean isBuffered(final int x, final int y) {
        if (x >= 0 && x < TileMap.mapWidth && y >= 0 && y < TileMap.mapHeight) {
            return (TileMap.tileData[x][y] & 0x8000) >> 15 != 0;  // bit 15
        }
        return false;
    }

    /**
     * Draws cells column by column, x outer and y inner, both bounds inclusive, painting each
     * cell's sprite, then entities standing on it, then redrawing what a wide tile overlaps. It
     * recurses on itself for wide tiles, so the same cell can be drawn more than once per frame.
     */
    private final void drawTiles(final Graphics graphics, final int startX, final int startY, final int endX, final int endY) {
        for (int tx = startX; tx <= endX; ++tx) {
            for (int ty = startY; ty <= endY; ++ty) {
                final int tileId = getTileId(tx, ty);
                // An empty cell ends the column unless the cell below it holds a tile spanning at
                // least 2 cells; when the cell below is also empty only this cell is skipped. When
                // an empty cell is not skipped, tile id 0 is still drawn through definition 0.
                if (tileId == 0) {
                    if (ty + 1 < endY) {
                        final int nextTileId;
                        if ((nextTileId = getTileId(tx, ty + 1)) == 0) {
                            continue;
                        }
                        final int nextEntry = readIndex(nextTileId);
                        final byte spanA = TileMap.resourceData[nextEntry + TileMap.indexOffset + 2];
                        final byte spanB = TileMap.resourceData[nextEntry + TileMap.indexOffset + 3];
                        final int nextSlope = getTileSlope(tx, ty + 1);
                        byte span;
                        if (nextSlope == 0 || nextSlope == 2) {
                            span = spanB;
                        } else {
                            span = spanA;
                        }
                        if (span < 2) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                boolean drawTile = true;
                // Cells with bit 15 set are left to renderArea, but entities on them are still
                // drawn below.
                if (isBuffered(tx, ty)) {
                    drawTile = false;
                }

                final int entry = readIndex(tileId);
                final byte kind = TileMap.resourceData[entry + TileMap.indexOffset];
                final byte frameCount = TileMap.resourceData[entry + TileMap.indexOffset + 4];
                final int slope = getTileSlope(tx, ty);
                final byte spanA = TileMap.resourceData[entry + TileMap.indexOffset + 2];
                final byte spanB = TileMap.resourceData[entry + TileMap.indexOffset + 3];

                if (drawTile) {
                    // Forward projection of the cell's top corner relative to the camera; the y
                    // adds tileHeight and the 20-pixel strip that render blanks, and subtracts
                    // height * heightStep to raise the tile.
                    final int screenX = TileMap.originX + (TileMap.tileWidth * (tx - ty) >> 1) - TileMap.cameraX;
                    final int rowY = TileMap.tileHeight * (tx + ty) >> 1;
                    final int offsetY = TileMap.tileHeight - TileMap.cameraY + 20;
                    final byte height = getHeight(tx, ty);
                    int tileFrame = 0;
                    // Animated tiles advance one frame per draw and store it back in bits 12-13,
                    // wrapping at the definition's frame count, so the animation speed follows the
                    // render rate.
                    if (kind == 1) {
                        tileFrame = getTileFrame(tx, ty);
                        ++tileFrame;
                        if (tileFrame >= frameCount) {
                            tileFrame = 0;
                        }
                        setTileFrame(tx, ty, tileFrame);
                    }
                    this.drawTileSprites(graphics, tileId, screenX, offsetY + rowY - height * TileMap.heightStep, tileFrame, slope);
                }

                // Only cells flagged by setItemFlag scan the entity list; entities are matched on
                // their layer and heightLevel against the cell's x and y.
                if (hasItem(tx, ty)) {
                    for (int count = EntityList.entityCount(), j = 0; j < count; ++j) {
                        final Entity entity;
                        if ((entity = EntityList.entityAt(j)).active && tx == entity.layer && ty == entity.heightLevel) {
                            entity.paint(graphics);
                        }
                    }
                }

                if (drawTile) {
                    byte span;
                    // Slope 0 or 2 uses the span at offset 2 and slopes 1 or 3 the one at offset
                    // 3, the opposite of the check on the cell below in the empty-cell test above.
                    if (slope == 0 || slope == 2) {
                        span = spanA;
                    } else {
                        span = spanB;
                    }
                    // Redraw the tiles covered by a wide tile
                    if (span > 1) {
                        // Redraws columns tx - span + 1 through tx from the next row down to endY
                        // so tiles in front cover the wide sprite; a span of 3 at (5, 2) redraws x
                        // 3..5 for y 3 and below.
                        this.drawTiles(graphics, tx - span + 1, ty + 1, tx, endY);
                    }
                }
            }
        }
    }

    /**
     * Replaces the image cache with an empty array of the same length and drops the main menu form
     * before garbage collection, freeing memory before the grid is allocated. The stream holds an
     * ignored string, five ints for size, tile size and height step, then for each cell, x outer
     * and y inner, a 2-byte tileData value and a 1-byte flags value. On any exception it returns
     * false with the grid partly filled and the entity list untouched.
     */
    private static boolean loadMap(final DataInputStream dataInputStream) {
        try {
            final int length = TileMap.images.length;
            TileMap.images = null;
            GameScreen.mainMenuForm = null;
            TileMap.images = new Image[length];
            System.gc();
            dataInputStream.readUTF();
            TileMap.mapWidth = dataInputStream.readInt();
            TileMap.mapHeight = dataInputStream.readInt();
            TileMap.tileWidth = dataInputStream.readInt();
            TileMap.tileHeight = dataInputStream.readInt();
            TileMap.heightStep = dataInputStream.readInt();
            TileMap.originX = TileMap.tileWidth * TileMap.mapHeight >> 1;
            TileMap.tileData = new short[TileMap.mapWidth][TileMap.mapHeight];
            TileMap.tileFlags = new byte[TileMap.mapWidth][TileMap.mapHeight];
            for (int i = 0; i < TileMap.mapWidth; ++i) {
                for (int j = 0; j < TileMap.mapHeight; ++j) {
                    final short data = dataInputStream.readShort();
                    final byte flags = dataInputStream.readByte();
                    TileMap.tileData[i][j] = data;
                    TileMap.tileFlags[i][j] = flags;
                    // Each cell starts on a random frame in 0..3 so neighbouring animated tiles
                    // don't move in step.
                    setTileFrame(i, j, Math.abs(TileMap.random.nextInt() % 4));
                }
            }
            for (int k = 0; k < TileMap.mapWidth; ++k) {
                for (int l = 0; l < TileMap.mapHeight; ++l) {
                    // Every cell's tile is preloaded here, so drawing never loads images itself.
                    preloadTile(getTileId(k, l));
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            return false;
        }
        // Only a complete load marks the view for reset and restarts the entity list with just the
        // player, who is also stopped.
        TileMap.dirty = true;
        EntityList.clear();
        EntityList.addEntity(Player.getInstance());
        Player.getInstance().stopMoving();
        return true;
    }

    /**
     * Animated definitions recurse into each frame's tile; sprite definitions load each image id
     * from "/f/p" plus the id, only when that slot is still empty, so shared images load once. A
     * failed load is printed and the slot stays null.
     */
    private static void preloadTile(int tileId) {
        final int entry = readIndex(tileId);
        final byte kind = TileMap.resourceData[entry + TileMap.indexOffset];
        final byte count = TileMap.resourceData[entry + TileMap.indexOffset + 4];
        final int partsOffset = entry + TileMap.indexOffset + 4 + 1;
        for (int i = 0; i < count; ++i) {
            if (kind == 1) {
                tileId = (short)((TileMap.resourceData[partsOffset + i * 2] & 0xFF) << 8 | (TileMap.resourceData[partsOffset + i * 2 + 1] & 0xFF));
                preloadTile(tileId);
            } else {
                try {
                    final short imageIndex = (short)((TileMap.resourceData[partsOffset + i * 5] & 0xFF) << 8 | (TileMap.resourceData[partsOffset + i * 5 + 1] & 0xFF));
                    if (TileMap.images[imageIndex] == null) {
                        TileMap.images[imageIndex] = StreamUtil.loadImage("/f/p" + imageIndex);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The view is scrolled in the same call so it stays aligned with the tile drawing.
     */
    public static void setCamera(final int cameraX, final int cameraY) {
        TileMap.cameraX = cameraX;
        TileMap.cameraY = cameraY;
        TileMap.view.scrollTo(TileMap.cameraX, TileMap.cameraY);
    }

    /**
     * Forward projection of a cell's top corner x; with tileWidth 32 and originX 160, cell (2, 1)
     * gives 16 * 1 + 160 = 176.
     */
    public static int getScreenX(final int x, final int y) {
        return (TileMap.tileWidth * (x - y) >> 1) + TileMap.originX;
    }

    /**
     * Screen y of a cell's vertical centre; with tileHeight 16, cell (2, 1) gives 8 * 3 + 8 = 32.
     */
    public static int getScreenY(final int x, final int y) {
        return (TileMap.tileHeight * (x + y) >> 1) + (TileMap.tileHeight >> 1);
    }

    /**
     * Linear search of the open list for the node of cell position; null when absent.
     */
    private static Span findNodeById(final Vector vector, final int position) {
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final Span node = (Span)vector.elementAt(i);
            if (node.start == position) {
                return node;
            }
        }
        return null;
    }

    /**
     * Linear search of the closed list for the node of cell position; null when absent.
     */
    private static Span findNodeByIndex(final Vector vector, final int position) {
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final Span node = (Span)vector.elementAt(i);
            if (node.start == position) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the node with the smallest end, the first one on ties; the vector must not be empty.
     */
    private static Span findCheapestNode(final Vector vector) {
        Span pathNode;
        Span cheapest = (Span)vector.elementAt(0);
        for (int size = vector.size(), i = 0; i < size; ++i) {
            pathNode = (Span)vector.elementAt(i);
            if (pathNode.end < cheapest.end) {
                cheapest = pathNode;
            }
        }
        return cheapest;
    }

    /**
     * A* search over cells numbered x * mapHeight + y, so with mapHeight 50 cell (3, 7) is 157.
     * Each Span keeps its cell in start, cost so far in length, the estimate in padding, the total
     * compared by findCheapestNode in end, and its parent in next. The search stops after 500
     * expansions and returns the cells from goal back toward the start, goal first and the start
     * cell excluded; it returns an empty vector when the goal is not reached.
     */
    public static final Vector findPath(final int fromX, final int fromY, final int toX, final int toY) {
        final int start = fromX * TileMap.mapHeight + fromY;
        final int goal = toX * TileMap.mapHeight + toY;
        final Vector open = new Vector();
        final Vector closed = new Vector();
        final Vector path = new Vector();
        open.addElement(new Span(start, 0, 0));
        int found = 0;
        int iterations = 0;
        while (open.size() != 0 && iterations++ <= 500) {
            final Span cheapestNode = findCheapestNode(open);
            open.removeElement(cheapestNode);
            closed.addElement(cheapestNode);
            if (cheapestNode.start == goal) {
                found = 1;
                break;
            }
            // i = 1..9 covers dx and dy in -1..1; (0, 0) is the current node, which is already in
            // closed and so skipped.
            for (int i = 1; i <= 9; ++i) {
                final int dx = (i - 1) % 3 - 1;
                final int dy = (i - 1) / 3 - 1;
                // dy moves a whole mapHeight (one x step) and dx moves one y step.
                final int position = cheapestNode.start + TileMap.mapHeight * dy + dx;
                final int currentX = cheapestNode.start / TileMap.mapHeight;
                final int currentY = cheapestNode.start % TileMap.mapHeight;
                final int nextX = position / TileMap.mapHeight;
                final int nextY = position % TileMap.mapHeight;
                // nextY - currentY == dx rejects steps that wrap across a column edge: from y =
                // mapHeight - 1 with dx = +1 the next y is 0, not currentY + 1.
                if (position > 0 && position < TileMap.mapHeight * TileMap.mapWidth && nextY - currentY == dx && canStep(nextX, nextY, currentX, currentY) && findNodeByIndex(closed, position) == null) {
                    Span node;
                    if ((node = findNodeById(open, position)) == null) {
                        final int nodeY = position % TileMap.mapHeight;
                        final int nodeX = position / TileMap.mapHeight;
                        final int goalY = goal % TileMap.mapHeight;
                        final int goalX = goal / TileMap.mapHeight;
                        // Manhattan distance to the goal times 10, on the same scale as the step
                        // costs.
                        final int heuristic = (Math.abs(goalY - nodeY) + Math.abs(goalX - nodeX)) * 10;
                        Span next;
                        // Diagonal steps cost 14, straight steps 10
                        if (Math.abs(dx) == Math.abs(dy)) {
                            next = new Span(position, cheapestNode.length + 14, heuristic);
                        } else {
                            next = new Span(position, cheapestNode.length + 10, heuristic);
                        }
                        next.next = cheapestNode;
                        open.addElement(next);
                    } else {
                        // Offsets of mapHeight plus or minus 1 in either direction are the
                        // diagonal neighbours; the node is re-parented only when the route through
                        // the current node is strictly cheaper, and end is recomputed from the new
                        // length.
                        final int delta = node.start - cheapestNode.start;
                        int cost;
                        if (delta == -TileMap.mapHeight - 1 || delta == -TileMap.mapHeight + 1 || delta == TileMap.mapHeight - 1 || delta == TileMap.mapHeight + 1) {
                            cost = cheapestNode.length + 14;
                        } else {
                            cost = cheapestNode.length + 10;
                        }
                        if (node.length > cost) {
                            node.next = cheapestNode;
                            node.length = cost;
                            node.end = node.length + node.padding;
                        }
                    }
                }
            }
        }
        if (found != 0) {
            // The goal was the last node moved to closed, so the parent chain is walked back from
            // it.
            Span pathNode = (Span)closed.elementAt(closed.size() - 1);
            path.addElement(pathNode);
            for (pathNode = pathNode.next; pathNode != null && pathNode.start != start; pathNode = pathNode.next) {
                path.addElement(pathNode);
            }
        } else if (!Player.getInstance().autoPath) {
            GameScreen.addNotice("\u6709\u70b9\u8fdc\u60a8\u81ea\u5df1\u8d70\u5427\uff01", 4);
        }
        return path;
    }

    /**
     * Picks the cell drawn under a screen point when tiles can be raised and cover cells above
     * them. It tries the cell at the point and then at 15 points each one tileHeight lower, builds
     * each cell's diamond raised by its height, and tests the point against its upper and lower
     * triangles. A cell with an error of 0 is returned at once; otherwise the cell with the
     * smallest error wins. The result packs tile x in the high 16 bits and tile y in the low ones.
     */
    public static int findBestTile(final int screenX, final int screenY) {
        for (int i = 0; i < 16; ++i) {
            final int rowY = screenY + i * TileMap.tileHeight;
            final short tileX = screenToTileX(screenX, rowY);
            final short tileY = screenToTileY(screenX, rowY);
            final int lift = TileMap.heightStep * getHeight(tileX, tileY);
            final int halfWidth = TileMap.tileWidth >> 1;
            final int halfHeight = TileMap.tileHeight >> 1;
            // Upper and lower triangle of the raised tile's diamond
            final int[][] upper = new int[3][2];
            final int[][] lower = new int[3][2];
            // The diamond's top corner; the left and right corners sit half a tile lower, and the
            // bottom corner a full tileHeight below the top.
            upper[0][0] = halfWidth * (tileX - tileY) + TileMap.originX;
            upper[0][1] = halfHeight * (tileX + tileY) - lift - halfHeight;
            lower[0][0] = (upper[1][0] = upper[0][0] - halfWidth);
            lower[0][1] = (upper[1][1] = upper[0][1] + halfHeight);
            lower[1][0] = (upper[2][0] = upper[0][0] + halfWidth);
            lower[1][1] = (upper[2][1] = upper[0][1] + halfHeight);
            lower[2][0] = upper[0][0];
            lower[2][1] = upper[0][1] + TileMap.tileHeight;
            TileMap.candidateCosts[2 * i] = triangleError(screenX, screenY, upper);
            TileMap.candidateCosts[2 * i + 1] = triangleError(screenX, screenY, lower);
            TileMap.candidateTiles[i] = tileX << 16 | tileY;
            if (TileMap.candidateCosts[2 * i] == 0 || TileMap.candidateCosts[2 * i + 1] == 0) {
                return TileMap.candidateTiles[i];
            }
        }
        return findBestCandidate();
    }

    /**
     * Runs only after findBestTile filled all 16 candidates, so all 32 costs are current; the
     * first smallest cost wins and index / 2 gives its candidate.
     */
    private static int findBestCandidate() {
        int best = 0;
        int bestCost = 1000000;
        for (int i = 0; i < 32; ++i) {
            if (TileMap.candidateCosts[i] < bestCost) {
                bestCost = TileMap.candidateCosts[best = i];
            }
        }
        return TileMap.candidateTiles[best / 2];
    }

    // Zero when the point lies inside the triangle
    private static int triangleError(final int px, final int py, final int[][] triangle) {
        // Compares twice the triangle's area with the sum of twice the areas of the three
        // triangles formed with the point; they are equal on or inside the triangle and the
        // surplus grows outside. For (0,0), (4,0), (0,4), point (1,1) gives 8 + 4 + 4 - 16 = 0,
        // and point (4,4) gives 16 + 16 + 16 - 16 = 32.
        final int area = Math.abs((triangle[0][0] - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
        final int first = Math.abs((px - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (py - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
        return first + Math.abs((triangle[0][0] - triangle[2][0]) * (py - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (px - triangle[2][0])) + Math.abs((triangle[0][0] - px) * (triangle[1][1] - py) - (triangle[0][1] - py) * (triangle[1][0] - px)) - area;
    }

    /**
     * True once the last map-load update produced a full grid; serializeUpdate clears it when a
     * new map is requested.
     */
    public static boolean isLoaded() {
        return TileMap.loaded;
    }

    /**
     * Decodes one incoming message chosen by type; each case reads its fields in order, and an
     * unknown type reads nothing. Streams are closed only when decoding finishes without an
     * exception.
     */
    public static void applyUpdate(final int type, final byte[] buf) throws IOException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        switch (type) {
            case 33558528: {
                // Effect images are dropped before garbage collection so memory is free for the
                // map data.
                Unit.effectImage = null;
                EffectManager.image = null;
                System.gc();
                TileMap.mapName = dataInputStream.readUTF();
                // One byte is read and discarded to keep the fields aligned.
                dataInputStream.readByte();
                GameScreen.instance.mapDepth = dataInputStream.readByte();
                byte markerCount;
                TileMap.markerPositions = null;
                // The marker count is read as a byte and sets both marker arrays; each marker is
                // two ints and a UTF name.
                TileMap.markerPositions = new int[markerCount = dataInputStream.readByte()][2];
                TileMap.markerNames = new String[markerCount];
                for (int i = 0; i < markerCount; ++i) {
                    TileMap.markerPositions[i][0] = dataInputStream.readInt();
                    TileMap.markerPositions[i][1] = dataInputStream.readInt();
                    TileMap.markerNames[i] = dataInputStream.readUTF();
                }
                int dataLength;
                // Length-prefixed bytes that Unpacker turns into the stream loadMap expects;
                // loaded takes loadMap's result so a failed load leaves it false.
                final byte[] array = new byte[dataLength = dataInputStream.readInt()];
                for (int j = 0; j < dataLength; ++j) {
                    array[j] = dataInputStream.readByte();
                }

                final ByteArrayInputStream mapBytes = new ByteArrayInputStream(new Unpacker().unpack(array));
                final DataInputStream mapIn = new DataInputStream(mapBytes);
                final boolean mapRead = loadMap(mapIn);
                mapIn.close();
                mapBytes.close();
                TileMap.loaded = mapRead;
                break;
            }
            case 33558529: {
                // Of three strings only the middle one is kept, as the map name.
                dataInputStream.readUTF();
                TileMap.mapName = dataInputStream.readUTF();
                dataInputStream.readUTF();
                Player.getInstance().tileX = dataInputStream.readInt();
                // The player's y gets 20 added and levelEnd gets 1 added to what the message
                // carries.
                Player.getInstance().tileY = dataInputStream.readInt() + 20;
                TileMap.levelStart = dataInputStream.readInt();
                TileMap.levelEnd = dataInputStream.readInt() + 1;
                GameScreen.setState((byte)3);
                break;
            }
            case 33558530: {
                GameScreen.setSubState((byte)0);
                EntityList.setTarget(GameScreen.instance.player, false);
                break;
            }
            case 33558531: {
                GameScreen.instance.mapDepth = dataInputStream.readByte();
                break;
            }
            case 33558532: {
                WorldMap.load(dataInputStream);
                GameScreen.state = 7;
                GameScreen.instance.setReady(true);
                GameScreen.instance.unfocusAll();
                break;
            }
            case 33558533: {
                // Arguments are evaluated left to right, so the message holds x and y as shorts,
                // then width, height and the new height value as bytes.
                setHeight(dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
                break;
            }
        }
        dataInputStream.close();
        byteArrayInputStream.close();
    }

    /**
     * Builds an outgoing message; only the one handled type writes the current marker index and
     * marks the map as not loaded, and any other type returns an empty array.
     */
    public static byte[] serializeUpdate(final int type) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        switch (type) {
            case 33554433: {
                TileMap.loaded = false;
                dataOutputStream.writeByte(TileMap.markerIndex);
                break;
            }
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        byteArrayOutputStream.close();
        return byteArray;
    }

    static {
        TileMap.mapWidth = 0;
        TileMap.mapHeight = 0;
        TileMap.tileWidth = 0;
        TileMap.tileHeight = 0;
        TileMap.heightStep = 0;
        TileMap.random = new Random();
        TileMap.originX = 0;
        TileMap.mapName = "";
        TileMap.levelStart = 10;
        TileMap.levelEnd = 10;
        TileMap.indexCount = 0;
        TileMap.indexOffset = 0;
        TileMap.dirty = false;
        // Sized for findBestTile's 16 screen rows, two triangle errors each.
        TileMap.candidateTiles = new int[16];
        TileMap.candidateCosts = new int[32];
    }
}
