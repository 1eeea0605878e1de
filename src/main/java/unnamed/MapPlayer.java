/*
 * Turns key and touch input into movement, target selection, menus, attacks and shortcut actions
 * for a unit on the map, and reports its tile to the server while it is driven. load reads the
 * unit from a stream, registers it in EntityList and marks its tile as occupied. update then runs
 * every frame: it calls handleActions when the screen accepts input, or only the rider shortcuts
 * when the unit is not driven and the player is in state 11. The attack, menu and movement helpers
 * share the pendingMove and blocked flags, and cooldownEnd spaces out attack messages. onPress
 * stores the press row in touchY, and onRelease compares against it to detect a downward drag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapPlayer extends Unit {
    public boolean driven;
    public boolean flagged;
    /**
     * lastRow and lastCol hold the tile last sent to the server. update sends a position message
     * only when the current tile differs from them.
     */
    private short lastRow;
    private short lastCol;
    public Trail trail;
    /**
     * Direction index from the most recent direction-key check, or -1 when no direction key was
     * pressed.
     */
    private byte pathDirection;
    public boolean pendingMove;          // keeps attacking the target on later updates
    public boolean blocked;              // target is out of attack range
    /**
     * Frame time before which attackTarget sends no further attack. It is set to frameTime plus
     * cooldownMillis.
     */
    private long cooldownEnd;
    public static short cooldownMillis = 3000;
    /**
     * stepX and stepY hold the pixel offset of the latest moveToward. Both are zero when no
     * candidate step was walkable.
     */
    private int stepX;
    private int stepY;

    /**
     * Frame time of the last position message. update waits at least 1000 ms after it before
     * sending another.
     */
    private long lastSyncTime = 0;
    /**
     * Row of the last touch press, which onRelease reads. clearTouch sets it to -1.
     */
    public int touchY;

    public MapPlayer() {
        this.type = 3;
    }

    public final void load(DataInputStream in) {
        try {
            // Set before anything else is read, so the first position message waits a full second.
            this.lastSyncTime = GameScreen.frameTime;

            this.uid = in.readLong();
            // mapId is fixed to 1002 here, so the mounted branch further down always runs.
            this.mapId = 1002;
            // If a unit with this uid already exists, it is left as it is and the rest of the
            // record is not read.
            if (EntityList.findEntityById(this.uid) != null) {
                return;
            }

            // When this uid matches the pending player, the driven flag carries over and this unit
            // becomes the screen's player.
            if (GameScreen.instance.pendingPlayer != null && GameScreen.instance.pendingPlayer.uid == this.uid) {
                this.driven = GameScreen.instance.pendingPlayer.driven;
                GameScreen.instance.setPlayer(this);
            }

            this.tileX = in.readInt();
            this.tileY = in.readInt();
            this.selected = in.readByte() == 1;
            this.team = in.readByte();
            this.faction = in.readShort();
            this.label = in.readUTF();
            // Skips one short field in the stream.
            in.readShort();
            this.maxY = in.readInt();
            this.limitY = in.readInt();
            this.maxX = in.readInt();
            this.limitX = in.readInt();
            // The second step size is half the first: a stored step of 6 gives 6 and 3. The
            // cooldown pair mirrors the step sizes.
            this.cooldowns[0] = this.stepSize[0] = in.readByte();
            this.cooldowns[1] = this.stepSize[1] = (byte) (this.stepSize[0] >> 1);

            // The pixel position is converted to a tile column and row once, and that value seeds
            // the current, last and target fields. As a result, the first update sees no tile
            // change.
            this.layer = this.lastCol = this.lastTileX = this.targetY = TileMap.screenToTileX(this.tileX, this.tileY);
            this.heightLevel = this.lastRow = this.lastTileY = this.targetX = TileMap.screenToTileY(this.tileX, this.tileY);

            EntityList.addEntity(this);
            this.setDirection((byte) 1);
            if (this.mapId == 1002) {
                this.paletteOffsets = Player.getInstance().paletteOffsets;
                this.mounted = true;
            }

            this.setAnimState((byte) 0);
            this.loadResources();
            // Places the label above the sprite's measured height plus one line of text.
            this.labelOffset = (short) (measureHeight(0, this.paletteOffsets) + Cursor.lineHeight);
            TileMap.setItemFlag(this.layer, this.heightLevel, true);

            this.trail = new Trail(this);
        } catch (IOException e) {
        }
    }

    public final void setTrailCopies(byte copies) {
        this.trail.copies = copies;
    }

    /**
     * Faces dir in walking state 9, then tries up to three offsets from Player.stepOffsets[dir]
     * scaled by the full step size and takes the first one TileMap reports as walkable. If none
     * passes, the unit keeps its position but still turns. Afterwards the tile row and column are
     * recomputed from the new pixel position.
     */
    private void moveToward(byte dir) {
        this.pendingMove = false;
        this.blocked = false;
        this.setDirection(dir);
        this.setAnimState((byte) 9);

        boolean walkable = false;

        for (int i = 0; i < 3; i++) {
            if (TileMap.canStepAt(this.tileX + Player.stepOffsets[dir][i][0] * this.stepSize[0],
                    this.tileY + Player.stepOffsets[dir][i][1] * this.stepSize[0], this.layer, this.heightLevel)) {
                walkable = true;
                this.stepX = Player.stepOffsets[dir][i][0] * this.stepSize[0];
                this.stepY = Player.stepOffsets[dir][i][1] * this.stepSize[0];
                break;
            }
        }

        // Second pass over the same candidates, with the vertical part scaled by the half step
        // instead. This lets a shorter vertical move succeed where a full step is blocked.
        if (!walkable) {
            for (int i = 0; i < 3; i++) {
                if (TileMap.canStepAt(this.tileX + Player.stepOffsets[dir][i][0] * this.stepSize[0],
                        this.tileY + Player.stepOffsets[dir][i][1] * this.stepSize[1], this.layer, this.heightLevel)) {
                    walkable = true;
                    this.stepX = Player.stepOffsets[dir][i][0] * this.stepSize[0];
                    this.stepY = Player.stepOffsets[dir][i][1] * this.stepSize[1];
                    break;
                }
            }
        }

        if (!walkable) {
            this.stepY = 0;
            this.stepX = 0;
        }

        this.tileX += this.stepX;
        this.tileY += this.stepY;
        this.targetX = this.heightLevel = TileMap.screenToTileY(this.tileX, this.tileY);
        this.layer = this.targetY = TileMap.screenToTileX(this.tileX, this.tileY);
    }

    /**
     * Stops movement and clears keys. If a target other than this unit exists and is not selected,
     * it turns to face it. A type 2 target only clears the attack flags; other types load a menu
     * form chosen by type, with "$id" replaced by the target uid. Returns true only in these
     * cases, so callers go on to attack selected targets.
     */
    private boolean tryOpenTargetMenu() {
        this.stopMoving();
        GameScreen.instance.clearKeys();

        if (EntityList.target != null && EntityList.target != this) {
            adjustFacing(this, EntityList.target);
            if (!EntityList.target.selected) {
                if (EntityList.target.type == 2) {
                    this.pendingMove = false;
                    this.blocked = false;
                    return true;
                }
                // For target types other than 0 and 3 the template stays empty before the
                // substitution and the loadForm call.
                String menuFile = "";
                if (EntityList.target.type == 0) {
                    menuFile = GameData.readText("/xml/leftMenu4.xml");
                } else if (EntityList.target.type == 3) {
                    menuFile = GameData.readText("/xml/leftMenu5.xml");
                }

                menuFile = StreamUtil.replace(menuFile, "$id", Long.toString(EntityList.target.uid));
                GameScreen.instance.loadForm(StreamUtil.toStream(menuFile));
                this.pendingMove = false;
                this.blocked = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while Player.isBusy is true, and when the unit is its own target it lets
     * EntityList choose a new one. For a selected target whose cooldown has passed, one of two
     * things happens. Within Player.attackRange, it sends the attack message, restarts the
     * cooldown, adds a hit effect and sets pendingMove so later updates keep attacking. Out of
     * range, it sets blocked and walks to the target's tile.
     */
    private void attackTarget() {
        if (!Player.isBusy(this)) {
            if (this == EntityList.target) {
                EntityList.chooseTarget();
                return;
            }
            if (this.tryOpenTargetMenu())
                return;
            // The trail switches to state 2 before the cooldown and range checks, so it changes
            // even when no attack is sent.
            this.trail.setAnimState((byte) 2);
            if (EntityList.target != null && EntityList.target != this
                    && EntityList.target.selected
                    && this.cooldownEnd < GameScreen.frameTime) {
                if (EntityList.isWithinRange(EntityList.target, Player.attackRange)) {
                    adjustFacing(this, EntityList.target);
                    GameScreen.connection.send(0x15000002, null);
                    // Example: with cooldownMillis 3000 at frameTime T, the next attack can go out
                    // once frameTime is greater than T+3000.
                    this.cooldownEnd = GameScreen.frameTime + (long) cooldownMillis;
                    EffectManager.addTargetEffect(EntityList.target, 0, true);
                    this.pendingMove = true;
                    this.blocked = false;
                } else {
                    this.pendingMove = false;
                    this.blocked = true;
                    this.moveTo(EntityList.target.heightLevel, EntityList.target.layer);
                }
            }
        }
    }

    // Returns the first pressed key minus the base value, or -1 if none is pressed.
    private static byte findKey(byte[] keys, byte base) {
        for (int i = 0, len = keys.length; i < len; i++) {
            if (GameScreen.instance.isKeyPressed(keys[i])) {
                return (byte) (keys[i] - base);
            }
        }
        return -1;
    }

    /**
     * True only for an active unit whose state is not 2, 3, 4, 5 or 6.
     */
    private boolean canAct() {
        if (!this.active) {
            return false;
        }

        if (this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.state == 2)
            return false;
        else
            return true;
    }

    /**
     * Checks input in a fixed priority order so that at most one action runs per update: direction
     * keys, shortcut keys, key 14 to attack, key 16 to cycle targets, key 17 for the target menu,
     * key 0 for the menu. Afterwards, a missing or self target clears both attack flags. Otherwise
     * a set pendingMove calls attackTarget again, and the cooldown decides whether another hit is
     * sent.
     */
    private void handleActions() {
        if (!this.canAct())
            return;

        // The assignments store what findKey returns, so a key group that was checked and found
        // idle leaves -1 in pathDirection or selectedShortcut. For example, with base 10 a pressed
        // key code 12 yields direction 2.
        if ((this.pathDirection = findKey(Player.directionKeys, (byte) 10)) != -1) {
            this.moveToward(this.pathDirection);
        } else if ((Player.getInstance().selectedShortcut = findKey(Player.shortcutKeys, (byte) 1)) != -1) {
            this.runShortcut(Player.getInstance().selectedShortcut);
        } else if (GameScreen.instance.isKeyPressed((byte) 14)) {
            this.attackTarget();
        } else if (GameScreen.instance.isKeyPressed((byte) 16)) {
            EntityList.selectNextTarget();
            if (this != EntityList.target)
                adjustFacing(this, EntityList.target);
            GameScreen.instance.clearKeys();
        } else if (GameScreen.instance.isKeyPressed((byte) 17)) {
            this.tryOpenTargetMenu();
        } else if (GameScreen.instance.isKeyPressed((byte) 0)) {
            Player.getInstance().menuRequested = true;
        }

        if (EntityList.target == null || EntityList.target == this) {
            this.pendingMove = false;
            this.blocked = false;
        } else if (this.pendingMove) {
            this.attackTarget();
        }
    }

    /**
     * A driven unit acts only in states 0, 1, 7, 8 and 10; any other state stops its movement. An
     * undriven unit handles only rider shortcuts and the menu key, and only while the player is in
     * state 11. Unit.update runs afterwards in every case.
     */
    public final void update() {
        if (this.driven) {
            switch (this.state) {
                case 0:
                case 1:
                case 7:
                case 8:
                case 10:
                    // lastSyncTime changes only when a message is sent, so after a pause the next
                    // tile change is reported at once rather than a second later.
                    if (GameScreen.frameTime - lastSyncTime >= 1000) {
                        if (lastRow != this.heightLevel || lastCol != this.layer) {
                            lastRow = this.heightLevel;
                            lastCol = this.layer;
                            GameScreen.connection.send(0x15000001, null);
                            lastSyncTime = GameScreen.frameTime;
                        }
                    }

                    if (GameScreen.instance.currentForm == null
                            && GameScreen.instance.canUpdate() && this.active) {
                        this.handleActions();
                    }

                    if (this.animState == 9 && Player.isPortalAt(this.heightLevel, this.layer) && GameScreen.subState == 0) {
                        this.setAnimState((byte) 0);
                        GameScreen.setSubState((byte) 1);
                        GameScreen.connection.send(0x1500000E, null);
                    }
                    break;
                default:
                    this.stopMoving();
            }
        } else if (Player.getInstance().state == 11) {
            if ((Player.getInstance().selectedShortcut = findKey(Player.shortcutKeys, (byte) 1)) != -1) {
                runRiderShortcut(Player.getInstance().selectedShortcut);
            } else if (GameScreen.instance.isKeyPressed((byte) 0)) {
                Player.getInstance().menuRequested = true;
            }
        }
        super.update();
    }


    /**
     * Reads the action code from the current shortcut page and ignores codes below 50. Code 59
     * attacks, 63 opens the world map, 73 and 64 mark the screen not ready and send a message, 65
     * to 68 step in directions 0 to 3, and 58 cycles the default state. Codes not listed do
     * nothing.
     */
    private void runShortcut(byte index) {
        byte action = Player.getInstance().shortcutTable[Player.getInstance().shortcutPage][index];

        if (action < 50)
            return;
        switch (action) {
            case 59:
                this.attackTarget();
                return;
            case 63:
            case 73:
                switch (action) {
                    case 63:
                        GameScreen.instance.openWorldMap();
                        GameScreen.instance.clearKeys();
                        break;
                    case 73:
                        GameScreen.instance.setReady(false);
                        GameScreen.connection.send(0x15000000, null);
                        GameScreen.instance.clearKeys();
                        break;
                }
                break;
            case 65:
            case 66:
            case 67:
            case 68:
                this.moveToward((byte) (action - 65));
                break;
            case 58:
                // Cycles through 0, 1 and 2: a state of 2 becomes (2+1)%3 = 0, and the notice
                // shows the label for the new state.
                Entity.defaultState = (byte)((Entity.defaultState + 1) % 3);
                GameScreen.addNotice(GameData.OPTION_LABELS[1][Entity.defaultState], 4);
                break;
            case 64:
                GameScreen.instance.setReady(false);
                GameScreen.connection.send(0x0C000003, null);
                GameScreen.instance.clearKeys();
                break;
        }
    }

    /**
     * A smaller set of actions for an undriven unit: world map, code 73 and the default-state
     * cycle. Attack and movement codes have no effect here.
     */
    private static void runRiderShortcut(byte index) {
        byte action = Player.getInstance().shortcutTable[Player.getInstance().shortcutPage][index];

        switch (action) {
            case 63:
            case 73:
                switch (action) {
                    case 63:
                        GameScreen.instance.openWorldMap();
                        GameScreen.instance.clearKeys();
                        break;
                    case 73:
                        GameScreen.instance.setReady(false);
                        GameScreen.connection.send(0x15000000, null);
                        GameScreen.instance.clearKeys();
                        break;
                }
                break;
            case 58:
                Entity.defaultState = (byte)((Entity.defaultState + 1) % 3);
                GameScreen.addNotice(GameData.OPTION_LABELS[1][Entity.defaultState], 4);
                break;
        }
    }

    public final void onPress(int x, int y) {
        // The press row is stored before the guards, so onRelease has it even when the press
        // itself is ignored.
        this.touchY = y;

        if (!(GameScreen.instance.currentForm == null
                && GameScreen.instance.canUpdate() && this.active))
            return;

        if (!this.canAct())
            return;

        // Presses above the bottom five pixels of the map area act on the map, and only for a
        // driven unit. Presses in the bottom strip between the side margins select a cell of the
        // shortcut bar.
        if (y <= TileMap.screenHeight - 5) {
            if (!this.driven)
                return;
            this.pendingMove = false;
            this.blocked = false;
            // findBestTile packs the column into the high 16 bits and the row into the low 16
            // bits: 0x00050003 gives column 5, row 3.
            int pos = TileMap.findBestTile(x + TileMap.cameraX, y + TileMap.cameraY);
            short col = (short) (pos >> 16);
            short row = (short) (pos & 0xFFFF);
            Entity target = EntityList.findEntityAt(row, col);

            if (target != null) {
                // Tapping the current target opens its menu when it is unselected. Otherwise, with
                // option 2 off, the unit walks to the tile two rows and one column away and shows
                // a marker effect at the press point; with option 2 on, it attacks.
                if (target == EntityList.target) {
                    if (this.tryOpenTargetMenu())
                        return;
                    else {
                        if (!Player.isOptionEnabled((byte) 2)) {
                            this.moveTo((short) (row + 2), (short) (col + 1));
                            EffectManager.addEffect(x + TileMap.cameraX, y + TileMap.cameraY, 41, true);
                        } else
                            this.attackTarget();
                    }
                } else {
                    // Type 1 entities are ignored. Any other entity becomes the target only if it
                    // lies within EntityList.range.
                    if (target.type == 1) {
                        return;
                    }
                    if (EntityList.isWithinRange((Unit) target, EntityList.range)) {
                        EntityList.setTarget((Unit) target, false);
                        adjustFacing(this, (Unit) target);
                    }
                }
            } else {
                this.moveTo(row, col);
            }
        }
        else if (y > GameScreen.instance.screenHeight - 20 && y < GameScreen.instance.screenHeight - 2
                && x > 11 && x < GameScreen.instance.screenWidth - 11) {
            // The bar splits the screen width minus 18 into nine cells starting 11 pixels in. On a
            // 240-wide screen each cell is 24 pixels, so x = 60 picks cell (60-11)/24 = 2.
            int cellWidth = (GameScreen.instance.screenWidth - 18) / 9;

            Player.getInstance().selectedShortcut = (byte) ((x - 11) / cellWidth);
            if (this.driven) {
                this.runShortcut(Player.getInstance().selectedShortcut);
            } else {
                runRiderShortcut(Player.getInstance().selectedShortcut);
            }
        }
    }

    /**
     * Requests the menu when a drag that started in the bottom 35 pixels moves down by more than 6
     * pixels.
     */
    public final void onRelease(int y) {
        if (this.touchY > GameScreen.instance.screenHeight -
                35 && y - this.touchY > 6) {
            Player.getInstance().menuRequested = true;
        }
    }

    public final void clearTouch() {
        this.touchY = -1;
    }
}
