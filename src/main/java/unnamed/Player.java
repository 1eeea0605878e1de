/*
 * A single hero unit (type 5), fetched through getInstance. Each update reads keys while it is the
 * controlled unit with no form open, acts on the target once a walk reaches it, sends its position
 * at most once a second when it has moved, and asks for the next map when it steps onto a marker.
 * Taps on the map walk, pick a target or act on it, and taps on the bottom bar run a shortcut
 * slot. Shortcut codes below 0 mean an empty slot, below 50 a skill for actOnTarget, and 50 and
 * above commands, with 65 to 68 stepping in the four directions. The class also holds the skill
 * table parsed from server bytes and a list of followers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// The hero (type 5): one instance, loaded by LevelLoader.load, driven by keys and taps
public final class Player extends LevelLoader {
    private static Player instance;

    public static byte attackRange = 48;               // pixels, as EntityList.isWithinRange takes it
    /**
     * findKey subtracts 10, so these keys give directions 0 to 3 in stepOffsets order: up, down,
     * left, right.
     */
    public static byte[] directionKeys = {10, 11, 12, 13};
    /**
     * Minus base 1, these give slots 0 to 8 of the current shortcut page.
     */
    public static byte[] shortcutKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    // three candidate steps (x, y) for up, down, left, right
    public static byte[][][] stepOffsets = {
        {{0, -1}, {-1, -1}, {1, -1}},
        {{0, 1}, {-1, 1}, {1, 1}},
        {{-1, 0}, {-1, -1}, {-1, 1}},
        {{1, 0}, {1, -1}, {1, 1}}
    };
    public static RecordTable skillTable;
    /**
     * One row per skill, rebuilt by refreshGroup.
     */
    public static byte[][] skillPoints = new byte[0][2]; // {skill index, points to add}
    public static byte mode;

    public boolean menuRequested;
    public boolean targetReached;                       // walked close enough to the target
    public boolean pendingAction;                       // walking to the target to act on it
    public byte freePoints;                             // free skill points
    public byte startFreePoints;
    public byte selectedShortcut = -1;
    public byte shortcutPage;
    /**
     * This is the array GameData holds, not a copy.
     */
    public byte[][] shortcutTable = GameData.QUICK_ACTION_LAYOUT;
    public boolean autoPath;
    public boolean cameraFollow;
    public boolean cameraLocked;
    public long ownerId;
    public int attackCooldown;
    public int stepX;

    private Vector followers = new Vector();
    private byte action;
    private long cooldownEnd;
    private long lastSyncTime;
    private short lastRow;
    private short lastCol;
    private boolean onPortal = true;                    // no request on the tile the hero appears on
    private boolean stepped;
    /**
     * -1 after clearTouch.
     */
    private int touchY;

    public Player() {
        this.type = 5;
    }

    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    // ---- skill table ----

    public static RecordTable.Entry[] getSkills() {
        return skillTable.entries;
    }

    public static byte getSkillCount() {
        // 0 before any data arrives, so refreshGroup then builds an empty array.
        return skillTable == null ? 0 : (byte) skillTable.entries.length;
    }

    public static void applyData(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The first byte goes to the RecordTable constructor, then the entries are read. On an
            // IOException the table keeps what was read so far, and refreshGroup still runs.
            skillTable = new RecordTable(in.readByte());
            skillTable.readEntries(in);
            in.close();
        } catch (IOException e) {
        }
        getInstance().refreshGroup();
    }

    // No points are waiting to be added after the server's levels
    public final void refreshGroup() {
        // Row i becomes {i, 0}: one per skill, with nothing added.
        skillPoints = new byte[getSkillCount()][2];
        for (int i = 0; i < skillPoints.length; i++) {
            skillPoints[i][0] = (byte) i;
        }
    }

    public final byte getAction() {
        return this.action;
    }

    // ---- checks ----

    // The target is within n tiles of the hero
    public static boolean isTargetWithin(byte n) {
        Unit t = EntityList.target;
        Player p = getInstance();
        // Both layer and heightLevel must be within n. Example: n=2, target layer 5, hero layer 3
        // gives true if the heightLevels also differ by at most 2.
        return t != null && Math.abs(t.layer - p.layer) <= n && Math.abs(t.heightLevel - p.heightLevel) <= n;
    }

    // The hero is down or a map switch is under way
    public static boolean isBusy(MapPlayer tank) {
        return getInstance().state == 2 || GameScreen.subState != 0;
    }

    public static boolean isOptionEnabled(byte index) {
        return GameScreen.instance.options[index] != 0;
    }

    // A map marker stands on the tile; TileMap.markerIndex becomes its index (sent with the map request)
    public static boolean isPortalAt(int row, int col) {
        // Rows are {column, row}; the first match wins and sets markerIndex.
        for (int i = 0; i < TileMap.markerPositions.length; i++) {
            if (TileMap.markerPositions[i][0] == col && TileMap.markerPositions[i][1] == row) {
                TileMap.markerIndex = (byte) i;
                return true;
            }
        }
        return false;
    }

    // ---- followers ----

    public final void addEntity(Unit u) {
        this.followers.addElement(u);
    }

    public final Unit findById(long id) {
        for (int i = 0; i < this.followers.size(); i++) {
            Unit u = (Unit) this.followers.elementAt(i);
            if (u.uid == id) {
                return u;
            }
        }
        return null;
    }

    public final void removeById(long id) {
        Unit u = this.findById(id);
        if (u != null) {
            this.followers.removeElement(u);
        }
    }

    public final void clearFollowers() {
        this.followers.removeAllElements();
    }

    public final void selectById(long id) {
        for (int i = 0; i < this.followers.size(); i++) {
            Unit u = (Unit) this.followers.elementAt(i);
            // The follower with this uid is marked and every other one is cleared.
            u.followerSelected = u.uid == id;
        }
    }

    // After revival: drop the target
    public final void dropTarget() {
        this.pendingAction = false;
        this.targetReached = false;
        EntityList.setTarget(this, false);
    }

    // ---- driving ----

    private boolean canAct() {
        // False for states 2 to 6 inclusive.
        return this.active && (this.state < 2 || this.state > 6);
    }

    /**
     * The first pressed key in array order wins; -1 means none of them is pressed.
     */
    private static byte findKey(byte[] keys, byte base) {
        for (int i = 0; i < keys.length; i++) {
            if (GameScreen.instance.isKeyPressed(keys[i])) {
                return (byte) (keys[i] - base);
            }
        }
        return -1;
    }

    private void moveToward(byte dir) {
        this.pendingAction = false;
        this.stepped = true;
        this.setDirection(dir);
        this.setAnimState((byte) 1);

        int dx = 0;
        int dy = 0;
        // Tries straight, then the two diagonals. The first pass scales y by stepSize[0] and the
        // second by stepSize[1]; the first walkable step is taken. If none is walkable the hero
        // only turns.
        for (int pass = 0; pass < 2 && dx == 0 && dy == 0; pass++) {
            for (int i = 0; i < 3; i++) {
                int x = stepOffsets[dir][i][0] * this.stepSize[0];
                int y = stepOffsets[dir][i][1] * this.stepSize[pass];
                if (TileMap.canStepAt(this.tileX + x, this.tileY + y, this.layer, this.heightLevel)) {
                    dx = x;
                    dy = y;
                    break;
                }
            }
        }
        this.tileX += dx;
        this.tileY += dy;
        // The target is set to the new cell, so no other path goal remains.
        this.targetX = this.heightLevel = TileMap.screenToTileY(this.tileX, this.tileY);
        this.targetY = this.layer = TileMap.screenToTileX(this.tileX, this.tileY);
    }

    private void sendTarget() {
        // Nothing is sent without a target other than the hero.
        if (EntityList.target != null && EntityList.target != this) {
            adjustFacing(this, EntityList.target);
            GameScreen.connection.send(0x05000000, null);
        }
    }

    // The target menu of a player or a tank, $id replaced by its uid
    private void openTargetMenu() {
        Unit t = EntityList.target;
        // Only unselected targets of type 0 or 3 get a menu.
        if (t == null || t == this || t.selected || (t.type != 0 && t.type != 3)) {
            return;
        }
        String menu = GameData.readText(t.type == 0 ? "/xml/leftMenu4.xml" : "/xml/leftMenu5.xml");
        menu = StreamUtil.replace(menu, "$id", Long.toString(t.uid));
        GameScreen.instance.loadForm(StreamUtil.toStream(menu));
    }

    private void attack() {
        // Example: attackCooldown 800 and an attack at frameTime 10000 block the next one until
        // after 10800.
        if (this.cooldownEnd < BaseCanvas.frameTime) {
            adjustFacing(this, EntityList.target);
            this.setAnimState((byte) 2);
            GameScreen.connection.send(0x07000001, null);
            this.cooldownEnd = BaseCanvas.frameTime + this.attackCooldown;
        }
    }

    // Fire: talk to an NPC, open a friend's menu, attack a foe in range or walk to it
    private void actOnTarget() {
        GameScreen.instance.clearKeys();
        Unit t = EntityList.target;
        if (t == null || t == this) {
            // With no target the pending skill is dropped, and a newly chosen target is reported.
            this.action = 0;
            if (EntityList.chooseTarget()) {
                this.sendTarget();
            }
            return;
        }
        this.stopMoving();
        adjustFacing(this, t);
        if (t.type == 2) {
            GameScreen.connection.send(0x0C000001, null);
        } else if (!t.selected) {
            this.openTargetMenu();
        } else if (isTargetWithin((byte) 2)) {
            this.attack();
        } else {
            // Only this branch keeps action set, so the chosen skill is still there when update()
            // sees targetReached.
            this.autoPath = true;
            this.moveTo(t.heightLevel, t.layer);
            this.pendingAction = true;
            return;                                     // the skill waits for the arrival
        }
        this.action = 0;
    }

    private void runShortcut(byte index) {
        byte code = this.shortcutTable[this.shortcutPage][index];
        if (code < 0) {
            return;
        }
        if (code < 50) {                                // a skill: cast it on the target
            this.action = code;
            this.actOnTarget();
            return;
        }
        switch (code) {
            case 58:
                // Cycles 0, 1, 2 and shows the matching label.
                Entity.defaultState = (byte) ((Entity.defaultState + 1) % 3);
                GameScreen.addNotice(GameData.OPTION_LABELS[1][Entity.defaultState], 4);
                GameScreen.instance.clearKeys();
                break;
            case 59:
                this.actOnTarget();
                break;
            case 63:
                GameScreen.instance.openWorldMap();
                GameScreen.instance.clearKeys();
                break;
            case 64:
                GameScreen.instance.setReady(false);
                GameScreen.connection.send(0x0C000003, null);
                GameScreen.instance.clearKeys();
                break;
            case 65:
            case 66:
            case 67:
            case 68:
                // Codes 65 to 68 become directions 0 to 3, as with the direction keys.
                this.moveToward((byte) (code - 65));
                break;
        }
    }

    // Reads the keys while the hero is the controlled unit and no form is open
    public final void handleActions() {
        if (GameScreen.instance.player != this || GameScreen.instance.currentForm != null
                || !GameScreen.instance.canUpdate() || !this.canAct()) {
            return;
        }
        byte dir;
        // Only one input is handled per update, in this order. selectedShortcut becomes -1
        // whenever no shortcut key is pressed, unless a direction key was handled first.
        if ((dir = findKey(directionKeys, (byte) 10)) != -1) {
            this.moveToward(dir);
        } else if ((this.selectedShortcut = findKey(shortcutKeys, (byte) 1)) != -1) {
            this.runShortcut(this.selectedShortcut);
        } else if (GameScreen.instance.isKeyPressed((byte) 14)) {
            this.actOnTarget();
        } else if (GameScreen.instance.isKeyPressed((byte) 16)) {
            EntityList.selectNextTarget();
            this.sendTarget();
            GameScreen.instance.clearKeys();
        } else if (GameScreen.instance.isKeyPressed((byte) 17)) {
            GameScreen.instance.clearKeys();
            this.openTargetMenu();
        } else if (GameScreen.instance.isKeyPressed((byte) 15)) {
            // Wraps around to the first page.
            this.shortcutPage = (byte) ((this.shortcutPage + 1) % this.shortcutTable.length);
            GameScreen.instance.clearKeys();
        } else if (GameScreen.instance.isKeyPressed((byte) 0)) {
            this.menuRequested = true;
        }
    }

    public final void update() {
        if (GameScreen.instance.player == this) {
            // Cleared each frame; moveToward sets it so the idle check below does not stop the
            // walk animation during a step.
            this.stepped = false;
            this.handleActions();

            // walked close enough to the target: act on it now
            if (this.targetReached) {
                this.targetReached = false;
                this.pendingAction = false;
                this.autoPath = false;
                this.stopMoving();
                if (EntityList.target != null && EntityList.target != this) {
                    this.actOnTarget();
                }
            }
            // Animation 1 or 9 falls back to 0 once the hero stands on its target without
            // stepping.
            if (!this.stepped && this.targetX == this.heightLevel && this.targetY == this.layer
                    && (this.animState == 1 || this.animState == 9)) {
                this.setAnimState((byte) 0);
            }

            // At most one position message per 1000 ms, and only after the row or column changes.
            if (BaseCanvas.frameTime - this.lastSyncTime >= 1000
                    && (this.lastRow != this.heightLevel || this.lastCol != this.layer)) {
                this.lastRow = this.heightLevel;
                this.lastCol = this.layer;
                GameScreen.connection.send(0x03000000, null);
                this.lastSyncTime = BaseCanvas.frameTime;
            }

            // stepping onto a portal asks for the next map
            boolean portal = isPortalAt(this.heightLevel, this.layer);
            // Fires only when stepping onto a marker, not while standing on one; subState 1 blocks
            // a repeat until it is cleared.
            if (portal && !this.onPortal && GameScreen.subState == 0) {
                this.stopMoving();
                GameScreen.setSubState((byte) 1);
                GameScreen.connection.send(0x02000001, null);
            }
            this.onPortal = portal;
        }
        // Runs for the hero whether or not it is the controlled unit.
        super.update();
    }

    // ---- taps ----

    public final void onPress(int x, int y) {
        // touchY is recorded before the guard so onRelease can still compare with it.
        this.touchY = y;
        if (GameScreen.instance.currentForm != null || !GameScreen.instance.canUpdate() || !this.canAct()) {
            return;
        }
        int width = GameScreen.instance.screenWidth;
        int height = GameScreen.instance.screenHeight;

        if (y <= TileMap.screenHeight - 5) {
            this.pendingAction = false;
            // The tap is moved into map coordinates with the camera; the result packs the column
            // in the high 16 bits and the row in the low 16.
            int pos = TileMap.findBestTile(x + TileMap.cameraX, y + TileMap.cameraY);
            short col = (short) (pos >> 16);
            short row = (short) (pos & 0xFFFF);
            Entity e = EntityList.findEntityAt(row, col);

            // An empty tile, the hero itself or a type-1 entity means a plain walk.
            if (e == null || e == this || e.type == 1) {
                this.autoPath = false;
                this.moveTo(row, col);
            } else if (e == EntityList.target) {
                Unit t = (Unit) e;
                // Otherwise the hero walks to row+2, col+1 and effect 41 is shown where the tap
                // landed.
                if (t.type == 2 || !t.selected || isOptionEnabled((byte) 2)) {
                    this.actOnTarget();
                } else {
                    this.autoPath = false;
                    this.moveTo((short) (row + 2), (short) (col + 1));
                    EffectManager.addEffect(x + TileMap.cameraX, y + TileMap.cameraY, 41, true);
                }
            } else if (EntityList.isWithinRange((Unit) e, EntityList.range)) {
                EntityList.setTarget((Unit) e, false);
                this.sendTarget();
            }
        } else if (y > height - 20 && y < height - 2 && x > 11 && x < width - 11) {
            // Uses the same cell width as GameScreen.drawShortcuts. Example: width 240, x=60 gives
            // 49/24 = slot 2; near the right edge, x=228 gives 9 and is rejected.
            this.selectedShortcut = (byte) ((x - 11) / ((width - 18) / 9));
            if (this.selectedShortcut < 9) {
                this.runShortcut(this.selectedShortcut);
            }
        }
    }

    // A drag down from the shortcut bar opens the menu
    public final void onRelease(int y) {
        // The press must start in the bottom 35 pixels and end more than 6 pixels lower.
        if (this.touchY > GameScreen.instance.screenHeight - 35 && y - this.touchY > 6) {
            this.menuRequested = true;
        }
    }

    public final void clearTouch() {
        this.touchY = -1;
    }
}
