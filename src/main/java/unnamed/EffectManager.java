/*
 * Keeps one shared list of short-lived Sprite effects and draws them every frame. Callers add
 * effects by screen position, by target entity, or as ready-made instances. renderEffects advances
 * and paints each sprite that is still running and drops the finished ones. loadData fills the
 * static tile, frame and motion tables from three data files.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectManager
{
    private static Vector effects = new Vector();
    public static Image image;
    public static short[] tileData;
    public static short[] frameData;
    public static short[][] motionData;

    public static void loadData()
    {
        tileData = GameData.readShortArray("/tile2.dat");
        frameData = GameData.readFlatShorts("/frame2.dat");
        motionData = GameData.readShortRows("/motion2.dat");
    }

    public static void renderEffects(Graphics graphics)
    {
        int i = 0;

        // The size is read again on each pass because finished sprites are removed inside the
        // loop. After a removal, i steps back so the element that shifts into that slot is not
        // skipped.
        while (i < effects.size())
        {
            Sprite sprite;

            if (!(sprite = (Sprite)effects.elementAt(i++)).isFinished())
            {
                sprite.advance();
                sprite.paint(graphics);
            }
            else
            {
                removeEffect(sprite);
                i--;
            }
        }
    }

    public static void addEffect(int x, int y, int state, boolean oneShot)
    {
        effects.addElement(new Sprite(x, y, state, oneShot));
    }

    public static void addTargetEffect(Entity targetEntity, int state, boolean oneShot)
    {
        // Adds nothing for a null or inactive target or a negative state.
        if (targetEntity != null && state >= 0 && targetEntity.active)
        {
            effects.addElement(new Sprite(targetEntity, state, oneShot));
        }
    }

    public static void addEffectInstance(Sprite effectToAdd)
    {
        effects.addElement(effectToAdd);
    }

    public static void removeEffect(Sprite sprite)
    {
        effects.removeElement(sprite);
    }

    public static void clearEffects()
    {
        if (effects.size() > 0)
        {
            effects.removeAllElements();
        }
    }
}
