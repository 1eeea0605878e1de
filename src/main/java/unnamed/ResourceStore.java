package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Routes resource packets by their type
public final class ResourceStore {

	/**
	 * Read an incoming resource update
	 */
	public static boolean handlePacket(byte[] packet) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(packet);
		DataInputStream dis = new DataInputStream(bais);
		
        // resource ID; its top byte is the type
		int id = dis.readInt();
		// the rest is buffer filling
		byte[] data = new byte[packet.length - 4];
		for (int i = 0, len = data.length; i < len; i++) {
			data[i] = dis.readByte();
		}
		dis.close();
		bais.close();

		// An arithmetic shift is used, so an id with its top bit set gives a negative type. It
		// matches no case, the packet is ignored, and true is still returned.
		switch (id >> 24) {
			case 1: {
				GameScreen.instance.setReady(true);
				// managers have callbacks
				GameScreen.dispatchPacket(id, data);
				break;
			}
			case 2: {
				TileMap.applyUpdate(id, data);
				break;
			}
			case 3: case 4: case 5: case 7: case 8: case 10:
			case 12: case 15: case 21: case 23: case 32: {
				Entity.handlePacket(id, data);
				break;
			}
			// There is no break, so these types mark the game ready and then fall through to the
			// dispatch of case 18.
			case 6:
			case 9:
			case 11:
			case 13:
			case 17: {
				// unlock game
				GameScreen.instance.setReady(true);
			}
			case 18: {
				GameScreen.dispatchPacket(id, data);
				break;
			}
		}
		return true;
	}
	
	public static byte[] loadResource(int resId) throws IOException {
		byte[] packet = null;
    	// Type routing mirrors handlePacket. Unlisted types return null.
    	switch (resId >> 24) {
			case 1: {
				// request via Game
				packet = GameScreen.buildPacket(resId);
				break;
			}
			case 2: {
				packet = TileMap.serializeUpdate(resId);
				break;
			}
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
			case 15:
			case 21:
			case 23:
			case 32: {
				// request via Entity
				packet = Entity.buildPacket(resId);
				break;
			}
			case 6:
			case 9:
			case 11:
			case 13:
			case 17: {
				packet = GameScreen.buildPacket(resId);
				break;
			}
			case 18: {
				packet = GameScreen.buildPacket(resId);
				break;
			}
    	}
    	return packet; // could be null
	}
	
}
