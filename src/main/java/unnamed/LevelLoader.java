/*
 * Fills a unit from a binary record: load reads the fields in a fixed order and derives step
 * sizes, label offset and tile coordinates from them. It then registers the unit with EntityList,
 * flags its tile and sets animation state 0 and direction 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Unit of type 0, loaded from a data stream
public class LevelLoader extends Unit {
	public LevelLoader() {
		type = 0;
	}
	
    public final void load(DataInputStream in) {
        // An IOException ends loading silently and keeps whatever fields were already read.
        try {
        	uid = in.readLong();
            tileX = in.readInt();
        	tileY = in.readInt();

            selected = in.readByte() == 1 ? true : false;
            team = in.readByte();
            in.readByte(); // ignored byte
            side = in.readByte();
        	faction = in.readShort();
	        label = in.readUTF();
            maxY = in.readInt();
            limitY = in.readInt();
            maxX = in.readInt();
            limitX = in.readInt();

            setState(in.readByte());
            cooldowns[0] = stepSize[0] = in.readByte();
            // The second step size and cooldown are half the first, for example 7 gives 3.
            cooldowns[1] = stepSize[1] = (byte) (stepSize[0] >> 1);
            stance = in.readByte();
            
            // rebuild
            paletteOffsets = GameData.parseCodes(in.readUTF());
            // Casting through byte wraps sums above 127, for example 130 becomes -126.
            labelOffset = (short) (byte) (Unit.measureHeight(0, paletteOffsets) + Cursor.lineHeight);
            Unit.loadResources();
            
	        // normalize
            layer = TileMap.screenToTileX(tileX, tileY);
        	heightLevel = TileMap.screenToTileY(tileX, tileY);
            targetY = layer;
        	targetX = heightLevel;
        	// The contains check keeps a reloaded unit from being added a second time.
        	if (!EntityList.entities.contains(this)) {
        		EntityList.addEntity(this);
        	}
        	TileMap.setItemFlag(layer, heightLevel, true);
        	
            setAnimState((byte) 0);
            setDirection((byte) 1);
		}
        catch (IOException exc) {
        }
    }
	
}
