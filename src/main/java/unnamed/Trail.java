/*
 * Trail is a unit that follows a MapPlayer by replaying its recent positions. history is a
 * five-entry queue of positions and directions, with the oldest entry at index 0 and the newest at
 * the end. The constructor fills it and registers the trail in EntityList and on the tile map.
 * update appends the hero's position whenever it changes and places the trail at the oldest entry,
 * so the trail lags a few recorded moves behind. paint draws copies small icons above it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Trail extends Unit {
	public MapPlayer hero;
	/** 记忆轨迹 */
	public short[][] history = new short[5][3];
	/** 重影数量 */
	public byte copies = 1;

	public Trail(MapPlayer x) {
		this.hero = x;
		mapId = 8;
		type = 10;
		// Seeds history with points behind the hero. For example, for direction 0 with a step s,
		// the loop records y+4s down to y, leaving history[0] = (x, y+4s) and history[4] = (x, y).
		if (x.direction == 0)
			for (int i = history.length - 1; i >= 0; i--)
				recordTrail(x.tileX, x.tileY + i * stepSize[1], 0);
		if (x.direction == 1)
			for (int j = history.length - 1; j >= 0; j--)
				recordTrail(x.tileX, x.tileY - j * stepSize[1], 1);
		if (x.direction == 2)
			for (int k = history.length - 1; k >= 0; k--)
				recordTrail(x.tileX + k * stepSize[0], x.tileY, 2);
		if (x.direction == 3)
			for (int m = history.length - 1; m >= 0; m--)
				recordTrail(x.tileX - m * stepSize[0], x.tileY, 3);

		setPixelPosition(history[0][0], history[0][1]);
		layer = TileMap.screenToTileX(history[0][0], history[0][1]);
		targetY = layer;
		lastTileX = layer;
		heightLevel = TileMap.screenToTileY(history[0][0], history[0][1]);
		targetX = heightLevel;
		lastTileY = heightLevel;
		setDirection(x.direction);
		stepSize = x.stepSize;

		// 添加实体
		EntityList.addEntity(this);
		TileMap.setItemFlag(layer, heightLevel, true);
		labelOffset = (short) (Unit.getTile1Height(
				Unit.motion1Data[Unit.sortTable[mapId * 12]][0]) + Cursor.lineHeight);
	}

	public final void update() {
		setPixelPosition(history[0][0], history[0][1]);
		setDirection((byte) history[0][2]);
		int tx = hero.tileX;
		int ty = hero.tileY;
		// 若操作角色位移了，更新轨迹
		if (history[4][0] != tx || history[4][1] != ty)
			recordTrail(tx, ty, hero.direction);
		if (animState == 1)
			act((byte) 0);

		// 更新画面位置
		powerOf(TileMap.screenToTileY(this.tileX, this.tileY), TileMap.screenToTileX(this.tileX, this.tileY));
		// When the cell changes, the old cell's item flag is cleared. Height offset is refreshed
		// only if it does not exceed the new cell's height.
		if (layer != lastTileX || heightLevel != lastTileY) {
			// 取消之前高度占地显示
			TileMap.setItemFlag(lastTileX, lastTileY, false);
			lastTileX = layer;
			lastTileY = heightLevel;
			byte nextHeight = TileMap.getHeight(layer, heightLevel);
			if (heightOffset <= nextHeight)
				heightOffset = TileMap.getHeight(lastTileX, lastTileY);
		}

		advanceFrame();
		TileMap.setItemFlag(layer, heightLevel, true);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		int iconType = 16;
		if (hero.team != 0)
			iconType = 19;
		int i = 0;
		for (; i < copies; i++) {
			// The frame cycles through three images with animTick. Each copy is drawn 7 pixels to
			// the right of the previous one, and a hero with a nonzero team uses the second icon
			// set.
			GameScreen.resources.drawFrame(g, 173 + iconType + (GameScreen.animTick % 3),
					getScreenX() - 15 + i * 7,
					getScreenY() - labelOffset + Cursor.lineHeight - 1, 0);
		}
	}

	/**
	 * 记录角色轨迹
	 */
	private void recordTrail(int tx, int ty, int dir) {
		// Shifts every entry one slot toward index 0, dropping the oldest, then writes the new
		// point into the last slot.
		for (int i = 0; i < history.length - 1; i++) {
			history[i][0] = history[i + 1][0];
			history[i][1] = history[i + 1][1];
			history[i][2] = history[i + 1][2];
		}
		history[history.length - 1][0] = (short) tx;
		history[history.length - 1][1] = (short) ty;
		history[history.length - 1][2] = (short) dir;
	}
}
