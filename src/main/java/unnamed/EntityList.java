/*
 * Keeps a static list of game entities, capped at 200, and a current target shared by every method
 * here. chooseTarget filters entities through isWithinRange and picks one by layer, facing
 * direction and weighted tile distance, then hands it to setTarget. setTarget stores the unit and
 * resets camera follow, pending moves and, optionally, keys. refreshActive runs once over the
 * list, updating each entity and recomputing its active flag, and falls back to the player as
 * target when the old target drops out. drawAll paints alert text for type 2 entities.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EntityList
{
  /**
   * Created with capacity 10 by the static initializer and only filled through addEntity, which
   * drops entries past 200.
   */
  public static Vector entities;
  /**
   * Null after clear, or after removeEntity removes an entity with the same uid; refreshActive
   * replaces a null, inactive or out-of-range target with the player.
   */
  public static Unit target;
  /**
   * Radius in tiles used by chooseTarget, selectNextTarget and refreshActive; isWithinRange
   * compares it squared.
   */
  public static int range = 80;

  // Picks the best target in the player's facing direction; returns true if the target changed.
  public static boolean chooseTarget() {
    // Stays null when nothing qualifies, so the fallback after the search picks the old target or
    // the player.
    Unit ent = null;
    Unit oldTarget = target;
    int i;
    Unit player = GameScreen.instance.player;
    boolean entOnSameLayer = false;
    Vector filteredEntities = new Vector();
    i = 0;
    // First pass keeps only entities that are not selected-with-state-2, not the player, not type
    // 1 or 9, and pass isWithinRange.
    for (int sz = entities.size(); i < sz; ++i) {
      Entity e = (Entity)EntityList.entities.elementAt(i);
      if (e.selected && e.state == 2)
        continue;
      if (e == player)
        continue;
      if ((e.type == 1) || (e.type == 9))
        continue;
      if (!(isWithinRange((Unit)e, range))) {
        continue;
      }
      filteredEntities.addElement(e);

      // A candidate on the player's layer and heightLevel wins outright, the last such one in list
      // order, and the directional search below is skipped.
      if ((e.layer != player.layer) || (e.heightLevel != player.heightLevel)) {
        continue;
      }
      ent = (Unit)e;
      entOnSameLayer = true;
    }

    if (!(entOnSameLayer)) {
      // Starts far above any real score so the first eligible unit always replaces it.
      int delta = 1000000;

      // Direction 0 accepts only units with smaller tileY, 1 larger tileY, 2 smaller tileX, 3
      // larger tileX; any other direction leaves ent null.
      switch (player.direction)
      {
      case 0:
        i = 0; for (int sz = filteredEntities.size(); i < sz; ++i) {
          Unit u = (Unit)filteredEntities.elementAt(i);

          if ((u.selected) && (u.state == 2)) {
            continue;
          }
          // Cross-axis offset counts double, so units near the facing line rank higher; e.g.
          // player (10,10), unit (11,7): 2*1+3=5, times 3 for type 2 gives 15, times 10 if
          // unselected gives 50, and a selected unit keeps 5.
          int tempDelta = 2 * Math.abs(player.tileX - u.tileX) + Math.abs(player.tileY - u.tileY);

          if (u.type == 2) {
            tempDelta *= 3;
          } else if (!(u.selected)) {
            tempDelta *= 10;
          }

          // Strict comparison keeps the earlier unit on a tie, and the unit must lie strictly
          // ahead of the player.
          if ((delta > tempDelta) && (player.tileY > u.tileY)) {
            delta = tempDelta;
            ent = u;
          }
        }
        break;
      case 1:
        i = 0; for (int sz = filteredEntities.size(); i < sz; ++i) {
          Unit u = (Unit)filteredEntities.elementAt(i);

          if ((u.selected) && (u.state == 2)) {
            continue;
          }
          int tempDelta = 2 * Math.abs(player.tileX - u.tileX) + Math.abs(player.tileY - u.tileY);

          if (u.type == 2) {
            tempDelta *= 3;
          } else if (!(u.selected)) {
            tempDelta *= 10;
          }

          if ((delta > tempDelta) && (player.tileY < u.tileY)) {
            delta = tempDelta;
            ent = u;
          }
        }
        break;
      case 2:
        i = 0; for (int sz = filteredEntities.size(); i < sz; ++i) {
          Unit u = (Unit)filteredEntities.elementAt(i);

          if ((u.selected) && (u.state == 2)) {
            continue;
          }
          int tempDelta = Math.abs(player.tileX - u.tileX) + 2 * Math.abs(player.tileY - u.tileY);

          if (u.type == 2) {
            tempDelta *= 3;
          } else if (!(u.selected)) {
            tempDelta *= 10;
          }

          if ((delta > tempDelta) && (player.tileX > u.tileX)) {
            delta = tempDelta;
            ent = u;
          }
        }
        break;
      case 3:
        i = 0; for (int sz = filteredEntities.size(); i < sz; ++i) {
          Unit u = (Unit)filteredEntities.elementAt(i);

          if ((u.selected) && (u.state == 2)) {
            continue;
          }
          int tempDelta = Math.abs(player.tileX - u.tileX) + 2 * Math.abs(player.tileY - u.tileY);

          if (u.type == 2) {
            tempDelta *= 3;
          } else if (!(u.selected)) {
            tempDelta *= 10;
          }

          if ((delta > tempDelta) && (player.tileX < u.tileX)) {
            delta = tempDelta;
            ent = u;
          }
        }
      }

    }

    if (ent == null) {
      // With no candidate, the previous target, or else the player itself, is used.
      ent = oldTarget != null ? oldTarget : player;
    }

    // With no target, or the player as target, the candidate is taken without comparison; a
    // selected target falls through both branches and is kept.
    if (target == null || target == player) {
      setTarget(ent, true);
    }
    else if (!(target.selected))
    {
      // An unselected target is kept unless the candidate is strictly closer by a metric that
      // counts the facing axis once and the cross axis twice; e.g. facing 2, target dx=3 dy=1
      // gives 3+2=5, candidate dx=1 dy=2 gives 1+4=5, so 5<=5 keeps the target and returns false.
      int yWeight = 2;
      int xWeight = 2;

      if ((player.direction == 2) || (player.direction == 3)) {
        xWeight = 1;
      }

      if ((player.direction == 0) || (player.direction == 1)) {
        yWeight = 1;
      }

      if (Math.abs(player.tileX - target.tileX) * xWeight + Math.abs(player.tileY - target.tileY) * yWeight <= Math.abs(player.tileX - ent.tileX) * xWeight + Math.abs(player.tileY - ent.tileY) * yWeight)
      {
        return false;
      }

      setTarget(ent, true);
    }

    // setTarget refuses a selected unit in state 2, so the reference may be unchanged even after a
    // call.
    if (EntityList.target != oldTarget) {
      return true;
    }
    return false;
  }

  /**
   * Does nothing for null or a selected unit in state 2; otherwise stores the target, turns off
   * camera follow and lock, clears a pending player's move and blocked flags, and clears keys only
   * when keyReset is set, which refreshActive avoids.
   */
  public static void setTarget(Unit u, boolean keyReset)
  {
    if ((u != null) && (!(u.selected) || (u.state != 2)))
    {
      EntityList.target = u;
      Player.getInstance().cameraFollow = false;
      Player.getInstance().cameraLocked = false;

      if (GameScreen.instance.pendingPlayer != null) {
        GameScreen.instance.pendingPlayer.pendingMove = false;
        GameScreen.instance.pendingPlayer.blocked = false;
      }

      if (keyReset)
      {
        GameScreen.instance.clearKeys();
      }
    }
  }

  public static void selectNextTarget()
  {
    int startPos;

    // Starting at the target's own index means the scan visits it first and skips it by uid; e.g.
    // 5 entities with the target at 3 are visited as 3,4,0,1,2.
    if ((startPos = entities.indexOf(target)) < 0) {
      startPos = 0;
    }

    for (int i = 0; i < entities.size(); ++i) {
      Entity e = (Entity)entities.elementAt((startPos + i) % entities.size());

      // The first entity passing these checks becomes the target; if none does, the target stays
      // unchanged.
      if ((e.type == 9) || (e.type == 1) || (target != null && e.uid == target.uid) || (!isWithinRange((Unit)e, range))) {
        continue;
      }
      setTarget((Unit)e, true);
      break;
    }
  }

  /**
   * Returns the first active entity in list order whose layer plus an offset equals col and
   * heightLevel plus the same entry's offset equals row, or null.
   */
  public static Entity findEntityAt(short row, short col)
  {
    // offsets of the tiles an entity may cover, relative to its anchor
    byte[][] coverOffsets = { { 0, 0 }, { -1, 0 }, { 0, -1 }, { -1, -1 }, { -2, -1 }, { -1, -2 }, { -2, -2 }, { -3, -2 }, { -2, -3 }, { -3, -3 } };

    for (int idx = 0; idx < entities.size(); idx++)
    {
      Entity e = (Entity)entities.elementAt(idx);

      for (int i = 0; i < coverOffsets.length; i++)
      {
        if ((!e.active) || (e.layer + coverOffsets[i][0] != col) || (e.heightLevel + coverOffsets[i][1] != row)) {
          continue;
        }
        return e;
      }
    }

    return null;
  }

  /**
   * Range is checked strictly on the squared distance to the player; e.g. range 80 gives 6400, and
   * dx=60 dy=53 gives 3600+2809=6409, so false.
   */
  public static boolean isWithinRange(Unit u, int range)
  {
    if ((u == null) || (!(u.active)))
      return false;
    if ((u.selected) && (u.state == 2))
      return false;
    if ((u.type == 9) || (u.type == 10))
      return false;
    // The screen-rectangle checks are inclusive at both edges and use the camera offset in tile
    // units.
    if (!(u.tileX - TileMap.cameraX >= 0)) {
      return false;
    }
    if (!(u.tileX - TileMap.cameraX <= GameScreen.instance.screenWidth)) {
      return false;
    }
    if (!(u.tileY - TileMap.cameraY >= 0)) {
      return false;
    }
    if (!(u.tileY - TileMap.cameraY <= GameScreen.instance.screenHeight)) {
      return false;
    }
    if (!(Math.abs(u.tileX - GameScreen.instance.player.tileX) * Math.abs(u.tileX - GameScreen.instance.player.tileX) + Math.abs(u.tileY - GameScreen.instance.player.tileY) * Math.abs(u.tileY - GameScreen.instance.player.tileY) < range * range)) {
      return false;
    }
    return true;
  }

  public static void addEntity(Entity entity)
  {
    // Entities past 200 are dropped without notice.
    if (entities.size() < 200)
      entities.addElement(entity);
  }

  public static void clear()
  {
    // Target is cleared too, so it cannot point at an entity no longer listed.
    target = null;
    entities.removeAllElements();
  }

  public static int entityCount()
  {
    return entities.size();
  }

  public static Entity entityAt(int pos)
  {
    // Returns null for a position at or past the end of the list.
    if (pos < entities.size()) {
      return (Entity)entities.elementAt(pos);
    }
    return null;
  }

  public static Entity findEntityById(long uid)
  {
    // Linear scan; with duplicate uids the earliest entry is returned.
    int i = 0; for (int sz = entities.size(); i < sz; ++i) {
      Entity e = (Entity)entities.elementAt(i);
      if (uid == e.uid)
      {
        return e;
      }
    }
    return null;
  }

  public static void removeEntity(Entity entity) {
    // The target is matched by uid, not reference, so an equal-uid copy also clears it.
    if ((target != null) && (((Entity)target).uid == entity.uid)) {
      target = null;
    }

    // Type 3 entities are treated as MapPlayer, and their trail entity leaves the list with them.
    if (entity.type == 3) {
      entities.removeElement(((MapPlayer)entity).trail);
      ((MapPlayer)entity).trail = null;
    }

    if (entity instanceof Unit) {
      ((Unit)entity).clearMoveTask();
    }
    entities.removeElement(entity);
  }

  /**
   * Every branch below assigns active, so each pass fully recomputes the flags, overriding
   * setAllActive.
   */
  public static void refreshActive() {
    Enumeration entries = entities.elements();

    while (entries.hasMoreElements()) {
      Entity entity = (Entity)entries.nextElement();
      entity.update();

      // The local player's entity is hidden only in states 11 and 12.
      if (entity.uid == Player.getInstance().uid) {
        if ((entity.state == 11) || (entity.state == 12))
          entity.active = false;
        else
          entity.active = true;
      }
      else if (entity.type == 9) {
        // A pursuit effect aimed at the player follows the player's state; others hide when
        // defaultState is 2 or 3, else follow their own target's state.
        if ((((PursuitEffect)entity).targetId == Player.getInstance().uid)) {
          if ((Player.getInstance().state == 12) || (Player.getInstance().state == 11))
            entity.active = false;
          else
            entity.active = true;
        }
        else if ((Entity.defaultState == 3) || (Entity.defaultState == 2))
          entity.active = false;
        else {
          Entity neighbor = ((PursuitEffect)entity).target;
          if ((neighbor.state == 11) || (neighbor.state == 12) || (neighbor.state == 10))
            entity.active = false;
          else
            entity.active = true;

        }

      }
      else if (entity.type == 3) {
        entity.active = true;
      } else {
        // When defaultState is 3, unselected entities other than types 2 and 10 stay active only
        // if Player.findById finds their uid.
        if ((Entity.defaultState == 3) && (entity.type != 3) && (entity.type != 10) && (entity.type != 2) && (!(entity.selected)))
        {
          if (Player.getInstance().findById(entity.uid) == null) {
            entity.active = false;
          }
          else {
            entity.active = true;
          }
        } else if ((entity.state == 11) || (entity.state == 12) || (entity.state == 10))
          entity.active = false;
        else {
          entity.active = true;
        }

      }

    }

    // Key state is kept here because setTarget is called with keyReset false.
    if ((target == null) || (!(((Entity)target).active)) || (!(isWithinRange(target, range))))
      setTarget(GameScreen.instance.player, false);
  }

  public static void setAllActive(boolean active)
  {
    for (int i = 0; i < entities.size(); ++i) {
      ((Entity)entities.elementAt(i)).active = active;
    }
  }

  public static void drawAll(Graphics g) {
    for (int i = 0; i < entities.size(); ++i) {
      Entity e = (Entity)entities.elementAt(i);
      // Only type 2 entities with showing set paint text, and they are cast to NpcAlert.
      if ((e.type == 2) && (((NpcAlert)e).showing))
        ((NpcAlert)e).paintText(g);
    }
  }

  static
  {
    // Starts with capacity 10; the Vector grows as addEntity appends.
    entities = new Vector(10);
    target = null;
  }
}
