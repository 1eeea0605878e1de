/*
 * Map marker entity restored from a data stream and drawn as an icon with two jittered sprite
 * frames and an optional coloured label. readState fills in position and text, marks its tile in
 * TileMap and registers the marker with EntityList. update advances a byte timer that paint and
 * isActive read.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Marker extends Entity
{
	public int color = 16777215;
	/**
	 * In the normal cycle the timer runs from -108 up to 126 and wraps back. After resetTimer it
	 * starts at -128, so the label condition in paint holds for the values -128 to -98, 31
	 * updates, and isActive stays false until the timer passes -108.
	 */
	private byte timer = -108;
	public static boolean showAll;

	public Marker()
	{
		type = 1;
	}

	public final void readState(DataInputStream data)
	{
		try {
			uid = data.readLong();
			tileX = data.readInt();
			tileY = data.readInt();
			selected = (data.readByte() == 1);
			label = data.readUTF();
			iconFrame = data.readShort();
			color = Integer.parseInt(data.readUTF(), 16);

			layer = TileMap.screenToTileX(tileX, tileY);
			heightLevel = TileMap.screenToTileY(tileX, tileY);
			TileMap.setItemFlag(layer, heightLevel, true);

			EntityList.addEntity(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paint(Graphics g)
	{
		GameScreen.resources.drawFrame(g, iconFrame, getScreenX() - 8, getScreenY() - 8, 0);
		GameScreen.resources.drawFrame(g, 217, getScreenX() - 8 + GameData.randomInt(10), getScreenY() - 10 + GameData.randomInt(5), 0);
		GameScreen.resources.drawFrame(g, 218, getScreenX() - 8 + GameData.randomInt(10), getScreenY() - 12 + GameData.randomInt(5), 0);
		// label shows when forced, when the player stands on this tile, or shortly after a reset
		if ((showAll) || ((layer == GameScreen.instance.player.layer) && (heightLevel == GameScreen.instance.player.heightLevel)) || (timer - -128 <= 30))
		{
			g.setColor(color);
			g.drawString(label, getScreenX() + 8, getScreenY() - 40, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void update()
	{
		timer++;
		if (timer == 127)
		{
			timer = -108;
		}
		TileMap.setItemFlag(layer, heightLevel, true);
	}

	public final void resetTimer()
	{
		timer = -128;
	}

	public final boolean isActive()
	{
		return timer > -108;
	}
}
