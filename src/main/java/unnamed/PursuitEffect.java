/*
 * Implements a follower unit attached to another unit. The constructor reads its settings, looks
 * up the target by id, sets itself as the target's pet and fills a ten-point trail behind the
 * target. While trailing, update moves to the oldest trail point and records the owner's current
 * position, so the follower lags ten updates behind. After follow, it walks toward a new owner
 * instead, and once idle again with the original target as owner it returns to trailing. paint
 * draws the label and an optional speech bubble.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PursuitEffect extends Unit
{
    public String[] messages;
    public boolean showLabel;
    public boolean trailing;
    public int textColor;
    public long targetId;
    public Unit target;
    public Unit owner;
    /**
     * Ten recorded points of x, y and direction, with the oldest at index 0 and the newest at
     * index 9.
     */
    public short[][] history;

    public PursuitEffect(DataInputStream in)
    {
        // These defaults hold until the stream overrides them; the text color is replaced by the
        // value read below.
        this.history = new short[10][3];
        this.textColor = 22014;
        this.messages = new String[]{"升级了！"};
        this.trailing = true;

        try
        {
            this.targetId = in.readLong();
            this.faction = in.readShort();
            this.label = in.readUTF();
            this.mapId = in.readShort();
            this.textColor = in.readInt();
            this.type = 9;
            this.owner = this.target = (Unit)EntityList.findEntityById(this.targetId);
            this.target.pet = this;
            int i;

            // Fills all ten slots along the axis of the target's direction, farthest first. For
            // direction 0, slot 0 ends at tileY + 9*stepSize[1] and slot 9 on the target itself.
            if (this.target.direction == 0)
            {
                for (i = 9; i >= 0; --i)
                {
                    this.recordTrail(this.target.tileX, this.target.tileY + i * this.stepSize[1], 0);
                }
            }

            if (this.target.direction == 1)
            {
                for (i = 9; i >= 0; --i)
                {
                    this.recordTrail(this.target.tileX, this.target.tileY - i * this.stepSize[1], 1);
                }
            }

            if (this.target.direction == 2)
            {
                for (i = 9; i >= 0; --i)
                {
                    this.recordTrail(this.target.tileX + i * this.stepSize[0], this.target.tileY, 2);
                }
            }

            if (this.target.direction == 3)
            {
                for (i = 9; i >= 0; --i)
                {
                    this.recordTrail(this.target.tileX - i * this.stepSize[0], this.target.tileY, 3);
                }
            }

            // In game state 4 the follower always spawns. Otherwise it spawns only when the target
            // is not the local player.
            if (GameScreen.state == 4)
            {
                this.spawnAtTrail();
            }
            else if (this.target.uid != Player.getInstance().uid)
            {
                this.spawnAtTrail();
            }

            // Map ids below 1000 are reduced to a range index, and the label offset comes from the
            // motion table. Ids of 1000 and above select a palette instead.
            if (this.mapId < 1000)
            {
                this.mapId = mapTypeToIndex(this.mapId);
                this.labelOffset = (short)(getTile1Height(motion1Data[sortTable[this.mapId * 12]][1]) + Cursor.lineHeight);
                return;
            }

            this.selectImage(this.mapId);
            this.labelOffset = (short)(measureHeight(0, this.paletteOffsets) + Cursor.lineHeight);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Places the unit at the oldest trail point, derives its tile from that point and copies the
     * target's direction. It then registers the unit and flags its tile.
     */
    public final void spawnAtTrail()
    {
        this.setPixelPosition((int)this.history[0][0], (int)this.history[0][1]);
        short tile = TileMap.screenToTileX(this.history[0][0], this.history[0][1]);
        this.layer = tile;
        this.targetY = tile;
        this.lastTileX = tile;
        tile = TileMap.screenToTileY(this.history[0][0], this.history[0][1]);
        this.heightLevel = tile;
        this.targetX = tile;
        this.lastTileY = tile;
        this.setDirection(this.target.direction);
        // Moves twice as far as the target per step: a target step of 4 becomes 8.
        this.stepSize[0] = (byte)(this.target.stepSize[0] * 2);
        this.stepSize[1] = (byte)(this.target.stepSize[1] * 2);
        EntityList.addEntity(this);
        TileMap.setItemFlag(this.layer, this.heightLevel, true);
    }

    /**
     * Reads the same header fields as the constructor but does not relink or reposition the unit.
     */
    public final void load(DataInputStream in)
    {
        try
        {
            this.targetId = in.readLong();
            this.faction = in.readShort();
            this.label = in.readUTF();
            this.mapId = in.readShort();
            this.textColor = in.readInt();
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ids 1000 to 1049 use palette entry 0 and ids 1050 to 1099 use entry 1; both also enable the
     * alternate states. Ids of 1100 and above use entry 0 only, and ids below 1000 change nothing.
     */
    private void selectImage(short imageId)
    {
        if (imageId >= 1000 && imageId < 1100)
        {
            if (imageId <= 1049)
            {
                this.paletteOffsets = ENTRY_INDICES[0];
            }
            else
            {
                this.paletteOffsets = ENTRY_INDICES[1];
            }

            this.altStates = true;
        }
        else
        {
            if (imageId >= 1100 && imageId < 1501)
            {
                this.paletteOffsets = ENTRY_INDICES[0];
                return;
            }

            if (imageId >= 1501)
            {
                this.paletteOffsets = ENTRY_INDICES[0];
                return;
            }
        }
    }

    /**
     * Returns the position of the range that holds mapType: 20 lies in 17 to 24 and becomes 2, and
     * 73 becomes 8. Values outside 0 to 73 come back unchanged.
     */
    private static short mapTypeToIndex(short mapType)
    {
        byte[][] ranges = new byte[][]{{0, 9}, {10, 16}, {17, 24}, {25, 36}, {37, 44}, {45, 59}, {60, 68}, {69, 72}, {73, 73}};

        for (short i = 0; i < ranges.length; ++i)
        {
            if (mapType >= ranges[i][0] && mapType <= ranges[i][1])
            {
                mapType = i;
                break;
            }
        }

        return mapType;
    }

    // Shifts the trail history by one and appends the new point
    private void recordTrail(int x, int y, int direction)
    {
        for (int i = 0; i < 9; ++i)
        {
            this.history[i][0] = this.history[i + 1][0];
            this.history[i][1] = this.history[i + 1][1];
            this.history[i][2] = this.history[i + 1][2];
        }

        this.history[9][0] = (short)x;
        this.history[9][1] = (short)y;
        this.history[9][2] = (short)direction;
    }

    /**
     * Stops replaying the trail and walks toward the new owner's tile, offset by -2 on its second
     * coordinate.
     */
    public final void follow(Unit newOwner)
    {
        this.owner = newOwner;
        this.moveTo(newOwner.heightLevel, (short)(newOwner.layer - 2));
        this.setAnimState((byte)1);
        this.trailing = false;
    }

    public final void update()
    {
        if (this.trailing)
        {
            this.setPixelPosition((int)this.history[0][0], (int)this.history[0][1]);
            this.setDirection((byte)this.history[0][2]);
            // Recorded points sit 10 pixels up and to the left of the owner, and each one is
            // replayed ten updates later.
            this.recordTrail(this.owner.tileX - 10, this.owner.tileY - 10, this.owner.direction);
        }
        else
        {
            this.act((byte)0);
        }

        // When the follower becomes idle with the original target as owner, it refills the whole
        // trail at the target's current spot and resumes trailing. With any other owner it enters
        // state 2 and keeps facing that owner.
        if (this.animState == 0)
        {
            if (this.owner == this.target)
            {
                this.trailing = true;

                for (int i = 9; i >= 0; --i)
                {
                    this.recordTrail(this.target.tileX - 10, this.target.tileY - 10, this.owner.direction);
                }

                this.setAnimState((byte)1);
            }
            else
            {
                this.setAnimState((byte)2);
            }
        }
        else if (this.animState == 2)
        {
            adjustFacing(this, this.owner);
        }

        // Recomputes the tile from the pixel position. On a tile change, it clears the old tile's
        // flag and raises heightOffset to the new tile's height if it was not already above it.
        this.setTilePosition(TileMap.screenToTileY(this.tileX, this.tileY), TileMap.screenToTileX(this.tileX, this.tileY));

        if (this.layer != this.lastTileX || this.heightLevel != this.lastTileY)
        {
            TileMap.setItemFlag(this.lastTileX, this.lastTileY, false);
            this.lastTileX = this.layer;
            this.lastTileY = this.heightLevel;
            byte height = TileMap.getHeight(this.layer, this.heightLevel);

            if (this.heightOffset <= height)
            {
                this.heightOffset = TileMap.getHeight(this.lastTileX, this.lastTileY);
            }
        }

        this.advanceFrame();
        TileMap.setItemFlag(this.layer, this.heightLevel, true);
    }

    public final void paint(Graphics graphics)
    {
        super.paint(graphics);

        // With default state 0 every follower shows its label; otherwise only the local player's
        // follower does.
        if (defaultState == 0)
        {
            GameData.drawText(graphics, this.label, this.getScreenX(), this.getScreenY() - this.labelOffset, this.textColor, Graphics.TOP | Graphics.HCENTER);
        }
        else if (this.targetId == Player.getInstance().uid)
        {
            GameData.drawText(graphics, this.label, this.getScreenX(), this.getScreenY() - this.labelOffset, this.textColor, Graphics.TOP | Graphics.HCENTER);
        }

        if (this.showLabel)
        {
            // The bubble is as wide as the first message times the character width and is centred
            // on the unit, one line above the label.
            Widget.drawBubble(graphics, this.messages, this.messages[0].length() * Cursor.charWidth, Cursor.lineHeight + 1, this.getScreenX() - (this.messages[0].length() * Cursor.charWidth >> 1), this.getScreenY() - this.labelOffset - Cursor.lineHeight - 1, (byte)0);

            // The bubble is checked on every paint and disappears on the first paint whose
            // animTick ends in 9.
            if (GameScreen.animTick % 10 > 8)
            {
                this.showLabel = false;
            }
        }
    }
}
