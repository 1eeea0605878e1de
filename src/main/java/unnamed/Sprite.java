/*
 * Plays an effect animation from EffectManager.motionData: advance steps the frame, and paint
 * draws that frame's tiles at a world position shifted by the TileMap camera, or at a target
 * entity's screen position. Looping sprites wrap to frame 0 and never finish; one-shot sprites
 * finish once the frame reaches the sequence's last index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

  public int posX;
  public int posY;
  public int sequenceIndex;
  /**
   * -1 means not yet advanced; paint treats it as frame 0.
   */
  public byte frame = -1;
  public Entity target;

  public boolean oneShot;

  public Sprite(int x, int y, int motion, boolean oneShot) {
    this.posX = x;
    this.posY = y;
    // Negative motion becomes 0 and larger values wrap, e.g. with 5 sequences motion 7 selects
    // sequence 2.
    if (motion < 0) {
      motion = 0;
    }
    motion %= EffectManager.motionData.length;

    this.sequenceIndex = motion;
    this.oneShot = oneShot;
  }

  public Sprite(Entity target, int motion, boolean oneShot) {
    this.target = target;
    if (motion < 0) {
      motion = 0;
    }
    motion %= EffectManager.motionData.length;

    this.sequenceIndex = motion;
    this.oneShot = oneShot;
  }

  public final boolean isFinished() {
    if (!this.oneShot) {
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
    // With a 4-frame sequence a looping sprite shows frames 0, 1, 2, then returns to 0 on reaching
    // 3.
    if (!this.oneShot &&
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
