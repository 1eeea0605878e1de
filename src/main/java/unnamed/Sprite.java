package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

  public int posX;
  public int posY;
  public int sequenceIndex;
  public byte frame = -1;
  public Entity target;

  public boolean looping;

  public Sprite(int x, int y, int motion, boolean looping) {
    this.posX = x;
    this.posY = y;
    if (motion < 0) {
      motion = 0;
    }
    motion %= EffectManager.motionData.length;

    this.sequenceIndex = motion;
    this.looping = looping;
  }

  public Sprite(Entity target, int motion, boolean looping) {
    this.target = target;
    if (motion < 0) {
      motion = 0;
    }
    motion %= EffectManager.motionData.length;

    this.sequenceIndex = motion;
    this.looping = looping;
  }

  public final boolean isFinished() {
    if (!this.looping) {
      return false;
    }
    if (frame >= EffectManager.motionData[sequenceIndex].length - 1) {
      return true;
    }

    return false;
  }

  public final void advance() {
    nextFrame();
  }


  private void nextFrame() {
    ++frame;
    if (!this.looping &&
        frame >= EffectManager.motionData[sequenceIndex].length - 1) {
      frame = 0;
    }
  }


  public final void paint(Graphics g) {
    if (frame < 0) {
      frame = 0;
    }
    if (target == null) {
      GameData.drawTiles(g, EffectManager.image, EffectManager.frameData,
                         EffectManager.motionData[sequenceIndex][frame],
                         EffectManager.tileData, posX - TileMap.cameraX,
                         posY - TileMap.cameraY, false);
    } else {

      GameData.drawTiles(g, EffectManager.image, EffectManager.frameData,
                         EffectManager.motionData[sequenceIndex][frame],
                         EffectManager.tileData, target.getScreenX(),
                         target.getScreenY(), false);
    }

  }

}
