/*
 * Moves a map unit across an isometric tile grid, animates its layered sprite, and draws it with
 * its label, markers and floating number popups. Each tick, update() calls act(). act() either
 * steers locally, where pathfind chooses a direction and stepTowardTarget moves pixels, or follows
 * a path from TileMap.findPath. update() then converts the pixel position back into tile
 * coordinates, refreshes TileMap item flags and advances the animation frame. setState maps a
 * state number to an animation or to a Sprite task registered with EffectManager. The static
 * tables filled by loadResources and loadTile1Resources are shared by every unit and by the static
 * drawing and measuring helpers, so they must be loaded before any unit is painted or animated.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on inherited fields: tileX/tileY hold the pixel position, heightLevel/layer hold the tile
 * pair set by setTilePosition, and state, type, uid, label and selected drive behaviour; type
 * decides how a unit moves, which frame tables it uses and which labels it gets.
 */
public class Unit extends Entity {
    // Equipment parameter sets used for preview sprites
    public static final short[][] ENTRY_INDICES = {
        {1, 9, 0, 0, 0, 0, 0}, {0, 10, 0, 0, 0, 0, 0}
    };
    /**
     * Rows are indexed by animState (0 to 11, matching every value setAnimState can produce) and
     * columns by clampDirection(direction); each entry is a motionData row, e.g. animState 1
     * facing direction 5 clamps to column 2 and gives row 2.
     */
    public static final byte[][] ANIMATION_INDEX = {
        {5, 3, 4}, {1, 0, 2}, {15, 14, 9}, {13, 13, 13}, 
        {8, 6, 7}, {11, 10, 12}, {11, 10, 12}, {8, 6, 7},
        {17, 16, 18}, {17, 16, 18}, {24, 22, 23}, {21, 19, 20}
    };
    /**
     * Indexed as mapId * 12 + animState * 3 + clampDirection(direction) to pick a motion1Data row;
     * e.g. mapId 2, animState 1, direction 0 gives 24 + 3 + 0 = 27.
     */
    public static short[] sortTable;
    
    public byte team;
    public byte side;
    public short faction;
    /**
     * maxX/maxY and limitX/limitY are kept as ordered pairs by clampSizes; setAnimState zeroes
     * maxY when the animation becomes 3.
     */
    public int maxX;
    public int maxY;
    public int limitX;
    public int limitY;
    public byte stance;
    
    /**
     * Per sprite, four shorts per part: source x, source y, width << 8 | height, and anchor ox <<
     * 8 | oy, read by drawFrame and the measure helpers.
     */
    public static short[][] tileFrames;
    public static byte[] imageIndex;
    /**
     * Each row is a list of triples: sprite << 8 | mirror bits << 4 | rotation, then x and y
     * offsets of that part.
     */
    public static short[][] frameData;
    /**
     * Each row is an animation: a list of frameData row indices stepped through by frameIndex.
     */
    public static short[][] motionData;
    /**
     * equipMap[sprite] gives a slot and a column; the part drawn is
     * equipData[slot][params[slot]][column], and -1 means the part is not drawn.
     */
    public static byte[][][] equipData;
    public static byte[][] equipMap;
    /**
     * Per-unit selection array passed as params to drawFrame, so its entries pick equipment parts
     * through equipData.
     */
    public short[] paletteOffsets;
    
    /**
     * tile1Data holds three shorts per tile, the third packed as width << 8 | height; frame1Data
     * begins with per-frame start offsets followed by three-short entries; motion1Data rows list
     * frame1Data frames.
     */
    public static short[] tile1Data;
    public static short[] frame1Data;
    public static short[][] motion1Data;
    /**
     * Only one sheet slot exists, so loadSpriteImages fills index 0 alone and every imageIndex
     * value must be 0.
     */
    public static Image[] spriteImages = new Image[1];
    public static Image effectImage;
    
    public byte direction;
    public byte animState;
    public byte frameIndex;
    /**
     * Pixel step per tick: index 0 is the horizontal step, index 1 the vertical step;
     * stepTowardTarget combines them as 6 across and 3 down, matching the 2:1 isometric tiles.
     */
    public byte[] stepSize = {6, 3};
    public byte[] cooldowns = new byte[2];
    public short mapId;
    /**
     * Either 0 or 1, set by tryDirection; pathfind uses it to decide whether to close the gap
     * along heightLevel (0) or along layer (1) next.
     */
    public byte pathMode;
    /**
     * targetX is compared with heightLevel and targetY with layer, throughout act, pathfind and
     * stopMoving.
     */
    public short targetX;
    public short targetY;
    /**
     * Tile whose item flag this unit last set, so update can clear it once the unit leaves.
     */
    public short lastTileY;
    public short lastTileX;
    
    /**
     * Ticks spent walking in local steering mode; reaching 60 makes act snap the unit onto its
     * target.
     */
    private byte walkTicks;
    /**
     * Set by moveTo and cleared by act mode 1 once a fresh path has been requested, so a path is
     * computed once per order.
     */
    public boolean pathDirty;
    public boolean followerSelected;
    /**
     * Ten slots where 0 marks a free slot.
     */
    public short[] effectIds = new short[10];
    /**
     * Pixels above the screen y at which labels, titles and team markers are drawn.
     */
    public short labelOffset = 40;
    public String title;
    public String subtitle;
    public int exp;
    public Sprite moveTask;
    public boolean altStates;
    public boolean mounted;
    public static boolean showAll = true;
    public PursuitEffect pet;
    /**
     * Height level the sprite is drawn at: update raises it to the tile height at once, while
     * paint lowers it by 2 per frame so descents animate.
     */
    public byte heightOffset = 0;
    
    /**
     * Vector of Span nodes; the last element is the next node to walk to, and each start encodes
     * column * TileMap.mapHeight + row.
     */
    public Vector pathTiles = new Vector();
    /**
     * Five popup slots sharing an index across these arrays; a popupValues entry of 0 marks a free
     * slot.
     */
    public byte[] popupTypes = new byte[5];
    public int[] popupValues = new int[5];
    public byte[] popupOffsets = new byte[5];
    
    /**
     * Indexed by direction; element 0 is added to layer and element 1 to heightLevel, e.g.
     * direction 1 moves to layer + 1, heightLevel + 1.
     */
    private static final byte[][] DIRECTION_DELTAS = {
        {-1, -1}, {1, 1}, {-1, 1}, {1, -1},
        {-1, 0}, {0, -1}, {0, 1}, {1, 0}
    };

    // startMoveTask: replaces the active task effect with a new one and registers it
    public final void startMoveTask(int index) {
        // Clearing first unregisters the old task from EffectManager before the reference is
        // replaced.
        if (this.moveTask != null) {
            this.clearMoveTask();
        }
        this.moveTask = new Sprite(this, index, false);
        EffectManager.addEffectInstance(this.moveTask);
    }

    // clearMoveTask: removes the active task effect
    public final void clearMoveTask() {
        // setState calls this even when no task is active, so moveTask may be null on entry.
        EffectManager.removeEffect(this.moveTask);
        this.moveTask = null;
    }

    // setDirection: clamps direction to 0-7 range
    public final void setDirection(byte b) {
        // Negative input is folded onto 0 to 7: -3 becomes 3, and the -1 from findOpenDirection
        // becomes direction 1.
        this.direction = (byte) (Math.abs(b) % 8);
    }

    // update: main tick; handles movement, animation, and height transitions
    public void update() {
        // Units in state 2 do not move. Types 4 and 5 always follow a path (mode 1). Type 3
        // follows a path only when driven or flagged. Every other type steers locally (mode 0).
        if (this.state != 2) {
            if (super.type == 5 || super.type == 4) {
                this.act((byte) 1);
            } else if (super.type == 3) {
                // Type 3 is cast to MapPlayer, so any type 3 unit must be a MapPlayer instance.
                if (!((MapPlayer) this).driven && !((MapPlayer) this).flagged) {
                    this.act((byte) 0);
                } else {
                    this.act((byte) 1);
                }
            } else {
                this.act((byte) 0);
            }
        }
        // Recomputes the tile pair from the pixel position moved by act, so the tile checks below
        // see where the unit now stands.
        this.setTilePosition(TileMap.screenToTileY(super.tileX, super.tileY), TileMap.screenToTileX(super.tileX, super.tileY));

        // Update blocking map when entity moves to a new tile
        if (this.layer != this.lastTileX || super.heightLevel != this.lastTileY) {
            TileMap.setItemFlag(this.lastTileX, this.lastTileY, false);
            this.lastTileX = this.layer;
            this.lastTileY = super.heightLevel;
            byte targetHeight = TileMap.getHeight(this.lastTileX, this.lastTileY);
            if (this.heightOffset <= targetHeight) {
                this.heightOffset = TileMap.getHeight(this.lastTileX, this.lastTileY);
            }
        }

        this.advanceFrame();
        // Sets the flag on the current tile every tick, after the old tile has been cleared above.
        TileMap.setItemFlag(this.layer, super.heightLevel, true);

        // Force the animation for special states
        switch (this.state) {
            case 2: {
                if (this.animState != 3) {
                    this.setAnimState((byte) 3);
                }
                break;
            }
            case 9: {
                if (this.animState != 7) {
                    this.setAnimState((byte) 7);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    // setTilePosition: sets isometric tile coordinates
    public final void setTilePosition(short x, short y) {
        // The first argument goes to heightLevel and the second to layer; callers pass
        // screenToTileY first and screenToTileX second.
        super.heightLevel = x;
        this.layer = y;
    }

    // setPixelPosition: sets screen pixel coordinates and updates tile position
    public final void setPixelPosition(int x, int y) {
        super.tileX = x;
        super.tileY = y;
        this.setTilePosition(TileMap.screenToTileY(super.tileX, super.tileY), TileMap.screenToTileX(super.tileX, super.tileY));
    }

    // moveTo: sets destination tile and marks the path for recalculation
    public final void moveTo(short x, short y) {
        // isWalkable takes (layer, heightLevel) here as in tryStep, so an order onto a blocked
        // tile is ignored and the old target stays.
        if (!TileMap.isWalkable(y, x)) {
            return;
        }
        this.targetX = (short) x;
        this.targetY = (short) y;
        // Resetting walkTicks restarts the 60-tick snap countdown for the new order.
        this.walkTicks = 0;
        // Only a real change of tile marks the path dirty; for the unit with the player's uid it
        // also clears targetReached (type 5) or pendingMove, so arrival logic runs again.
        if (this.targetX != super.heightLevel || this.targetY != this.layer) {
            if (GameScreen.instance.player.uid == super.uid) {
                if (super.type == 5) {
                    Player.getInstance().targetReached = false;
                } else if (GameScreen.instance.pendingPlayer != null) {
                    GameScreen.instance.pendingPlayer.pendingMove = false;
                }
            }
            this.pathDirty = true;
        }
    }

    // moveToPixel: converts screen coords to tile and calls moveTo
    public final void moveToPixel(int x, int y) {
        this.moveTo(TileMap.screenToTileY(x, y), TileMap.screenToTileX(x, y));
    }

    // setState: sets state, triggers effects and animation updates
    public final void setState(byte newState) {
        // For the unit with the player's uid, readiness is restored by setReady(true) when it
        // leaves state 2, 9 or 11, enters 9, or enters 12. Leaving state 2 also adds target effect
        // 15 and drops focus and target; other units get only the effect.
        if (super.uid == GameScreen.instance.player.uid) {
            if (this.state == 2 && newState != 2) {
                EffectManager.addTargetEffect(this, 15, true);
                GameScreen.instance.unfocusAll();
                Player.getInstance().dropTarget();
                GameScreen.instance.setReady(true);
            } else if (this.state == 9 && newState != 9) {
                GameScreen.instance.unfocusAll();
                GameScreen.instance.setReady(true);
            } else if (this.state != 9 && newState == 9) {
                GameScreen.instance.setReady(true);
            } else if (newState == 12) {
                GameScreen.instance.setReady(true);
            } else if (this.state == 11 && newState != 11) {
                GameScreen.instance.setReady(true);
            }
        } else if (this.state == 2 && newState != 2) {
            EffectManager.addTargetEffect(this, 15, true);
        }

        // States 1, 3, 4, 5, 6, 7 and 8 start a task and return, keeping it alive. Every other
        // state, including unlisted ones, ends at clearMoveTask below.
        this.state = newState;
        switch (newState) {
            case 0: {
                this.setAnimState((byte) 0);
                break;
            }
            case 9: {
                this.setAnimState((byte) 7);
                break;
            }
            case 1: {
                this.startMoveTask(14);
                return;
            }
            case 2: {
                // A unit entering state 2 while targeted hands the target back to the player.
                if (this == EntityList.target) {
                    EntityList.setTarget(GameScreen.instance.player, false);
                }
                this.setAnimState((byte) 3);
                if (super.uid == GameScreen.instance.player.uid) {
                    GameScreen.instance.openXmlPage("/xml/deathatn.xml");
                }
                this.clearMoveTask();
                this.setAnimState((byte) 3);
                // Restarts the forced animation from its first frame.
                this.frameIndex = 0;
                break;
            }
            case 3: {
                this.startMoveTask(38);
                return;
            }
            case 4: {
                this.startMoveTask(39);
                return;
            }
            case 6: {
                this.startMoveTask(21);
                return;
            }
            case 8: {
                this.startMoveTask(39);
                return;
            }
            case 5:
            case 7: {
                this.startMoveTask(39);
                return;
            }
        }
        this.clearMoveTask();
    }

    // getState: returns current state
    public final byte getState() {
        return this.state;
    }

    // addEffect: registers an effect id in the first free slot
    public final void addEffect(short value) {
        // Takes the first zero slot; when all ten are used the id is silently dropped, and
        // duplicates occupy separate slots.
        int length = this.effectIds.length;
        for (int i = 0; i < length; ++i) {
            if (this.effectIds[i] == 0) {
                this.effectIds[i] = value;
                break;
            }
        }
    }

    // removeEffect: clears the slot matching the given effect id
    public final void removeEffect(short value) {
        // Clears only the first matching slot, so an id added twice needs two calls.
        int length = this.effectIds.length;
        for (int i = 0; i < length; ++i) {
            if (this.effectIds[i] == value) {
                this.effectIds[i] = 0;
                break;
            }
        }
    }

    // act: per-tick logic; mode 0=local steering, mode 1=following a path
    public final void act(byte mode) {
        switch (mode) {
            // Step toward the target tile, snapping onto it after 60 ticks
            case 0: {
                if (this.targetX != super.heightLevel || this.targetY != this.layer) {
                    // After 60 steps without reaching the target, the pixel position jumps to the
                    // target tile (getScreenX takes layer then heightLevel), and update recomputes
                    // the tile pair.
                    if (this.walkTicks >= 60) {
                        super.tileX = TileMap.getScreenX((int) this.targetY, (int) this.targetX);
                        super.tileY = TileMap.getScreenY((int) this.targetY, (int) this.targetX);
                        this.setAnimState((byte) 0);
                        this.walkTicks = 0;
                        return;
                    }
                    // Chooses a direction first, then moves one step along it, so each tick
                    // advances exactly one step.
                    this.pathfind();
                    this.stepTowardTarget();
                    ++this.walkTicks;
                } else if (this.animState != 2 && this.animState != 11) {
                    this.setAnimState((byte) 0);
                }
                return;
            }
            // Follow the computed path tile by tile
            case 1: {
                if (this.targetX != super.heightLevel || this.targetY != this.layer) {
                    boolean hasDirection = true;
                    // Shared flag telling other code a path-following move is underway; it is
                    // cleared when the unit stands on its target.
                    GameScreen.moveActive = true;

                    if (this.pathDirty) {
                        // findPath receives the current (layer, heightLevel) and the target
                        // (targetY, targetX), in that order.
                        this.pathTiles = TileMap.findPath(this.layer, super.heightLevel, this.targetY, this.targetX);
                        this.pathDirty = false;
                    }

                    // Handle blocked/pending states before moving
                    if (GameScreen.instance.player.uid == super.uid) {
                        if (super.type == 5) {
                            if (Player.getInstance().pendingAction) {
                                if (Player.isTargetWithin((byte) 2)) {
                                    Player.getInstance().targetReached = true;
                                    this.pathTiles.removeAllElements();
                                    return;
                                }
                            }
                        } else if (GameScreen.instance.pendingPlayer.blocked) {
                            Unit target = EntityList.target;
                            if (EntityList.isWithinRange(target, Player.attackRange)) {
                                GameScreen.instance.pendingPlayer.pendingMove = true;
                                this.pathTiles.removeAllElements();
                                return;
                            }
                        }
                    }

                    // Follow the last node of the path
                    if (this.pathTiles.size() > 0) {
                        int idx = this.pathTiles.size() - 1;
                        Span tile = (Span) this.pathTiles.elementAt(idx);
                        // Decodes the node: start % mapHeight is compared with heightLevel and
                        // start / mapHeight with layer; e.g. mapHeight 50 and start 123 give
                        // heightLevel 23, layer 2.
                        int tileTargetY = tile.start % TileMap.mapHeight;
                        int tileTargetX = tile.start / TileMap.mapHeight;
                        // Reaching the node pops it while hasDirection stays true, so the unit
                        // still steps in its current direction this tick.
                        if (super.heightLevel == tileTargetY && this.layer == tileTargetX) {
                            this.pathTiles.removeElementAt(idx);
                        } else if (super.heightLevel == tileTargetY - 1 && this.layer == tileTargetX - 1) {
                            this.setDirection((byte) 1);
                        } else if (super.heightLevel == tileTargetY + 1 && this.layer == tileTargetX + 1) {
                            this.setDirection((byte) 0);
                        } else if (super.heightLevel == tileTargetY + 1 && this.layer == tileTargetX - 1) {
                            this.setDirection((byte) 3);
                        } else if (super.heightLevel == tileTargetY - 1 && this.layer == tileTargetX + 1) {
                            this.setDirection((byte) 2);
                        } else if (super.heightLevel == tileTargetY && this.layer == tileTargetX - 1) {
                            this.setDirection((byte) 7);
                        } else if (super.heightLevel == tileTargetY && this.layer == tileTargetX + 1) {
                            this.setDirection((byte) 4);
                        } else if (super.heightLevel == tileTargetY - 1 && this.layer == tileTargetX) {
                            this.setDirection((byte) 6);
                        } else if (super.heightLevel == tileTargetY + 1 && this.layer == tileTargetX) {
                            this.setDirection((byte) 5);
                        } else {
                            // A node that is not adjacent yields no step this tick.
                            hasDirection = false;
                        }
                    } else {
                        // An empty path while away from the target ends the player's pending
                        // action and takes no step.
                        Player.getInstance().pendingAction = false;
                        hasDirection = false;
                    }

                    if (hasDirection) {
                        this.stepTowardTarget();
                    }
                } else {
                    GameScreen.moveActive = false;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    // stepTowardTarget: moves one step in the current direction
    public final void stepTowardTarget() {
        this.setAnimState((byte) 1);
        // Types 5 and 4, and driven type 3, move stepSize[0] on directions 0 and 1; other units
        // move stepSize[1] there. Directions 2 to 7 move the same for all units.
        if (super.type == 5 || super.type == 4 || super.type == 3 && ((MapPlayer) this).driven) {
            switch (this.direction) {
                case 0: {
                    super.tileY -= stepSize[0];
                    break;
                }
                case 1: {
                    super.tileY += stepSize[0];
                    break;
                }
                case 2: {
                    super.tileX -= stepSize[0];
                    break;
                }
                case 3: {
                    super.tileX += stepSize[0];
                    break;
                }
                case 4: {
                    super.tileX -= stepSize[0];
                    super.tileY -= stepSize[1];
                    break;
                }
                case 5: {
                    super.tileX += stepSize[0];
                    super.tileY -= stepSize[1];
                    break;
                }
                case 6: {
                    super.tileX -= stepSize[0];
                    super.tileY += stepSize[1];
                    break;
                }
                case 7: {
                    super.tileX += stepSize[0];
                    super.tileY += stepSize[1];
                    break;
                }
            }
            return;
        }
        switch (this.direction) {
            case 0: {
                super.tileY -= stepSize[1];
                break;
            }
            case 1: {
                super.tileY += stepSize[1];
                break;
            }
            case 2: {
                super.tileX -= stepSize[0];
                break;
            }
            case 3: {
                super.tileX += stepSize[0];
                break;
            }
            case 4: {
                super.tileX -= stepSize[0];
                super.tileY -= stepSize[1];
                break;
            }
            case 5: {
                super.tileX += stepSize[0];
                super.tileY -= stepSize[1];
                break;
            }
            case 6: {
                super.tileX -= stepSize[0];
                super.tileY += stepSize[1];
                break;
            }
            case 7: {
                super.tileX += stepSize[0];
                super.tileY += stepSize[1];
                break;
            }
        }
    }

    // tryDirectStep: if target is on same row/column, attempts a straight step
    private boolean tryDirectStep() {
        // When on the target's heightLevel, the unit tries a straight move along layer (7 or 4).
        // If that tile is blocked, it tries a random one of 6 and 5, recording pathMode 1.
        if (this.targetX == super.heightLevel) {
            if (this.targetY > this.layer) {
                if (TileMap.isWalkable((int) (this.layer + 1), (int) super.heightLevel)) {
                    this.setDirection((byte) 7);
                    return true;
                }
                if (this.tryDirectionPair((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                    return true;
                }
            } else if (this.targetY < this.layer) {
                if (TileMap.isWalkable((int) (this.layer - 1), (int) super.heightLevel)) {
                    this.setDirection((byte) 4);
                    return true;
                }
                if (this.tryDirectionPair((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                    return true;
                }
            }
        } else if (this.targetY == this.layer) {
            // When on the target's layer, the unit tries a straight move along heightLevel (6 or
            // 5). If that tile is blocked, it tries a random one of 4 (mode 0) and 7 (mode 0).
            if (this.targetX > super.heightLevel) {
                if (TileMap.isWalkable((int) this.layer, (int) (super.heightLevel + 1))) {
                    this.setDirection((byte) 6);
                    return true;
                }
                if (this.tryDirectionPair((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                    return true;
                }
            } else if (this.targetX < super.heightLevel) {
                if (TileMap.isWalkable((int) this.layer, (int) (super.heightLevel - 1))) {
                    this.setDirection((byte) 5);
                    return true;
                }
                if (this.tryDirectionPair((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    // isCornerBlocked: true when both tiles beside the given diagonal fail the isWalkable check
    private static boolean isCornerBlocked(int tileX, int tileY, int dir) {
        // Called with (heightLevel, layer, dir), so tileY is the layer; for each diagonal
        // direction 0 to 3 it tests the two orthogonal neighbours the diagonal passes between, and
        // returns false for directions 4 to 7.
        switch (dir) {
            case 0: {
                if (!TileMap.isWalkable(tileY - 1, tileX) && !TileMap.isWalkable(tileY, tileX - 1)) {
                    return true;
                }
                break;
            }
            case 1: {
                if (!TileMap.isWalkable(tileY + 1, tileX) && !TileMap.isWalkable(tileY, tileX + 1)) {
                    return true;
                }
                break;
            }
            case 2: {
                if (!TileMap.isWalkable(tileY - 1, tileX) && !TileMap.isWalkable(tileY, tileX + 1)) {
                    return true;
                }
                break;
            }
            case 3: {
                if (!TileMap.isWalkable(tileY + 1, tileX) && !TileMap.isWalkable(tileY, tileX - 1)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    // tryIntercept: if the target lies on a diagonal, attempts a diagonal step toward it
    private boolean tryIntercept() {
        // Looks up to 19 tiles out along each of the four diagonals for the target; e.g. a unit at
        // (5, 5) with target (8, 8) matches at i = 3 on the first diagonal and tries direction 1.
        for (int i = 0; i < 20; ++i) {
            if (this.targetX - i == super.heightLevel && this.targetY - i == this.layer) {
                if (this.tryStep((byte) 1)) {
                    if (!Unit.isCornerBlocked(super.heightLevel, this.layer, 1)) {
                        return true;
                    }
                } else if (this.tryDirectionPair((byte) 6, (byte) 0, (byte) 7, (byte) 1)) {
                    return true;
                }
                // The first diagonal returns true in every outcome. The other three return only
                // when their tests pass, otherwise the loop goes on with whatever direction
                // tryStep already set.
                return true;
            }
            if (this.targetX + i == super.heightLevel && this.targetY + i == this.layer) {
                if (this.tryStep((byte) 0)) {
                    if (!Unit.isCornerBlocked(super.heightLevel, this.layer, 0)) {
                        return true;
                    }
                } else if (this.tryDirectionPair((byte) 4, (byte) 1, (byte) 5, (byte) 0)) {
                    return true;
                }
            } else if (this.targetX - i == super.heightLevel && this.targetY + i == this.layer) {
                if (this.tryStep((byte) 2)) {
                    if (!Unit.isCornerBlocked(super.heightLevel, this.layer, 2)) {
                        return true;
                    }
                } else if (this.tryDirectionPair((byte) 4, (byte) 1, (byte) 6, (byte) 0)) {
                    return true;
                }
            } else if (this.targetX + i == super.heightLevel && this.targetY - i == this.layer) {
                if (this.tryStep((byte) 3)) {
                    if (!Unit.isCornerBlocked(super.heightLevel, this.layer, 3)) {
                        return true;
                    }
                } else if (this.tryDirectionPair((byte) 7, (byte) 1, (byte) 5, (byte) 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    // pathfind: selects the best direction to move toward the target
    private void pathfind() {
        // Priority order: a diagonal toward the target, then a straight line, then closing the
        // axis pathMode names, and last the first open neighbour.
        if (this.tryIntercept()) {
            return;
        }
        if (this.tryDirectStep()) {
            return;
        }
        // pathMode 1 closes along layer (7 or 4) with 6/5 as sidesteps, and pathMode 0 closes
        // along heightLevel (6 or 5) with 4/7; sidesteps switch pathMode, so the unit alternates
        // axes after a detour.
        if (this.pathMode == 1) {
            if (this.targetY > this.layer) {
                if (!this.tryStep((byte) 7) && !this.tryDirectionPair((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                    // When every neighbour is blocked, findOpenDirection returns -1, which
                    // setDirection turns into direction 1.
                    this.setDirection(this.findOpenDirection());
                }
            } else if (this.targetY < this.layer && !this.tryStep((byte) 4) && !this.tryDirectionPair((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                this.setDirection(this.findOpenDirection());
            }
        } else if (this.pathMode == 0) {
            if (this.targetX > super.heightLevel) {
                if (!this.tryStep((byte) 6) && !this.tryDirectionPair((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                    this.setDirection(this.findOpenDirection());
                }
            } else if (this.targetX < super.heightLevel && !this.tryStep((byte) 5) && !this.tryDirectionPair((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                this.setDirection(this.findOpenDirection());
            }
        }
    }

    // tryDirection: attempts one direction index, sets pathMode on success
    private boolean tryDirection(byte dir, byte mode) {
        // Same walkability test as tryStep, but a success also records which axis pathfind should
        // close next.
        if (TileMap.isWalkable(this.layer + Unit.DIRECTION_DELTAS[dir][0], super.heightLevel + Unit.DIRECTION_DELTAS[dir][1])) {
            this.setDirection(dir);
            this.pathMode = mode;
            return true;
        }
        return false;
    }

    // tryDirectionPair: attempts two directions in random order
    private boolean tryDirectionPair(byte dir1, byte mode1, byte dir2, byte mode2) {
        // When randomInt(2) gives 0, dir1 is tried first; otherwise dir2 is tried first, then
        // dir1, so either direction may win when both are open.
        if (GameData.randomInt(2) == 0 && this.tryDirection(dir1, mode1)) {
            return true;
        }
        if (this.tryDirection(dir2, mode2)) {
            return true;
        }
        if (this.tryDirection(dir1, mode1)) {
            return true;
        }
        return false;
    }

    // tryStep: attempts a direct direction, returns true if walkable
    private boolean tryStep(byte dir) {
        if (TileMap.isWalkable(this.layer + DIRECTION_DELTAS[dir][0], super.heightLevel + DIRECTION_DELTAS[dir][1])) {
            this.setDirection(dir);
            return true;
        }
        return false;
    }

    // findOpenDirection: finds the first adjacent direction from index 1 that passes the isWalkable check
    private byte findOpenDirection() {
        // Starts at index 1, so direction 0 is never chosen here.
        int length = DIRECTION_DELTAS.length;
        for (int i = 1; i < length; ++i) {
            if (TileMap.isWalkable(this.layer + DIRECTION_DELTAS[i][0], super.heightLevel + DIRECTION_DELTAS[i][1])) {
                return (byte) i;
            }
        }
        return -1;
    }

    // getScreenX: returns screen X relative to camera
    public final int getScreenX() {
        return super.tileX - TileMap.cameraX;
    }

    // getScreenY: returns screen Y with height offset applied
    public final int getScreenY() {
        // Lifts the sprite by heightOffset * heightStep and shifts it down 20 pixels; e.g. tileY
        // 300, cameraY 100, heightOffset 2 and heightStep 8 give 300 - 100 - 16 + 20 = 204.
        return super.tileY - TileMap.cameraY - this.heightOffset * TileMap.heightStep + 20;
    }

    // paint: draws sprite, selection circle, and label
    public void paint(Graphics graphics) {
        // The circle is drawn before the sprite, so the sprite covers it.
        if (this == EntityList.target) {
            Unit.drawSelectionCircle(graphics, this.getScreenX(), this.getScreenY(), this.selected);
        }

        byte targetHeight = TileMap.getHeight((int) this.layer, super.heightLevel);
        // Lowers the drawn height 2 levels per paint while above the ground; otherwise it snaps to
        // the tile height.
        if (this.heightOffset > targetHeight) {
            this.heightOffset -= 2;
        } else {
            this.heightOffset = (byte) targetHeight;
        }

        switch (super.type) {
            case 0: {
                // frameIndex is reset when a change of animation or direction leaves it past the
                // new row, before it is used as an index.
                if (this.frameIndex >= motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]].length) {
                    this.frameIndex = 0;
                }
                // With showAll off, type 0 units other than the target are not drawn, but their
                // markers and labels still are.
                if (!Unit.showAll && this != EntityList.target) break;
                Unit.drawFrame(graphics, spriteImages, frameData[motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]][this.frameIndex]], tileFrames, this.paletteOffsets, this.getScreenX(), this.getScreenY(), this.isFacingRight());
                break;
            }
            case 2:
            case 3:
            case 9:
            case 10: {
                // mapId 1000 and up use the layered equipment frames; lower ids use the tile1
                // tables through sortTable.
                if (this.mapId >= 1000) {
                    if (this.frameIndex >= motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]].length) {
                        this.frameIndex = 0;
                    }
                    Unit.drawFrame(graphics, spriteImages, frameData[motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]][this.frameIndex]], tileFrames, this.paletteOffsets, this.getScreenX(), this.getScreenY(), this.isFacingRight());
                } else {
                    if (this.frameIndex >= motion1Data[sortTable[this.mapId * 12 + this.animState * 3 + Unit.clampDirection(this.direction)]].length) {
                        this.frameIndex = 0;
                    }
                    GameData.drawTiles(graphics, Unit.effectImage, frame1Data, motion1Data[sortTable[this.mapId * 12 + this.animState * 3 + Unit.clampDirection(this.direction)]][this.frameIndex], tile1Data, this.getScreenX(), this.getScreenY(), this.isFacingRight());
                }
                break;
            }
            case 4:
            case 5: {
                if (this.frameIndex >= motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]].length) {
                    this.frameIndex = 0;
                }
                Unit.drawFrame(graphics, spriteImages, frameData[motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]][this.frameIndex]], tileFrames, this.paletteOffsets, this.getScreenX(), this.getScreenY(), this.isFacingRight());
                break;
            }
        }
        // Draw team marker icon
        if (super.type == 5 || super.type == 0) {
            if (super.uid == Player.getInstance().ownerId) {
                GameScreen.resources.drawFrame(graphics, 186 + GameScreen.animTick % 3, this.getScreenX() - 5, this.getScreenY() - this.labelOffset + Cursor.lineHeight - 1, 0);
            } else if (this.team == 0) {
                GameScreen.resources.drawFrame(graphics, 189 + GameScreen.animTick % 3, this.getScreenX() - 3, this.getScreenY() - this.labelOffset + Cursor.lineHeight - 1, 0);
            } else {
                GameScreen.resources.drawFrame(graphics, 192 + GameScreen.animTick % 3, this.getScreenX() - 3, this.getScreenY() - this.labelOffset + Cursor.lineHeight - 1, 0);
            }
        }
        // Draw name label (hidden when default state active and not target)
        if (super.type == 2 && !this.selected) {
            // Unselected type 2 units show only the first character of label when defaultState is
            // set and they are not the target, so label must not be empty.
            if (Entity.defaultState != 0 && this != EntityList.target) {
                GameData.drawText(graphics, this.label.substring(0, 1), this.getScreenX(), this.getScreenY() - this.labelOffset, 22781, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameData.drawText(graphics, this.label, this.getScreenX(), this.getScreenY() - this.labelOffset, 22781, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (super.type != 9 && (Entity.defaultState == 0 || this == EntityList.target)) {
            int color = 16776960;
            if (this.selected) {
                color = 16711680;
                if (super.type == 2 && this.state == 14) {
                    color = 16758456;
                }
            } else if (super.type == 2) {
                color = 22781;
            }
            GameData.drawText(graphics, this.label, this.getScreenX(), this.getScreenY() - this.labelOffset, color, Graphics.TOP | Graphics.HCENTER);
            if (super.type == 5 || super.type == 0) {
                if (this.title != null) {
                    // The title sits left of the centred label: x = centre - half the label width
                    // - half a character. The subtitle is shifted one more character left when a
                    // title is present.
                    GameData.drawText(graphics, this.title, this.getScreenX() - (this.getTextWidth() >> 1) - (Cursor.charWidth >> 1), this.getScreenY() - this.labelOffset, 65297, Graphics.TOP | Graphics.HCENTER);
                }
                if (this.subtitle != null) {
                    int x;
                    if (this.title == null) {
                        x = this.getScreenX() - (this.getTextWidth() >> 1) - (Cursor.charWidth >> 1);
                    } else {
                        x = this.getScreenX() - (this.getTextWidth() >> 1) - (Cursor.charWidth >> 1) - Cursor.charWidth;
                    }
                    GameData.drawText(graphics, this.subtitle, x, this.getScreenY() - this.labelOffset, 16711934, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        this.drawPopups(graphics);
    }

    // drawSelectionCircle: draws the oval target indicator
    public static void drawSelectionCircle(Graphics graphics, int x, int y, boolean selected) {
        // Two radius pairs alternate every 4 ticks; e.g. animTick 9 gives 9 / 4 % 2 = 0, an 11 by
        // 7 radius, so the arc is 22 by 14 pixels starting at (x - 11, y - 7).
        byte[][] radii = {{11, 7}, {9, 6}};
        int frame = GameScreen.animTick / 4 % 2;
        if (selected) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(65280);
        }
        graphics.drawArc(x - radii[frame][0], y - radii[frame][1], radii[frame][0] << 1, radii[frame][1] << 1, 0, 360);
    }

    // drawPopups: renders the first active floating number popup with a rise animation
    public final void drawPopups(Graphics graphics) {
        // Only the first slot with a positive value is drawn and advanced per call, so popups play
        // one at a time in slot order.
        for (byte i = 0; i < 5; ++i) {
            if (this.popupValues[i] <= 0) continue;
            if (this.popupTypes[i] == 1) {
                GameScreen.resources.drawFrame(graphics, 174, this.getScreenX() - 8, this.getScreenY() - 30 - this.popupOffsets[i], 0);
            } else {
                // Numbers are centred by half their drawn width, at 10 pixels per digit slot.
                Unit.drawNumber(graphics, this.getScreenX() - (Unit.digitCount(this.popupValues[i]) * 10 >> 1), this.getScreenY() - 30 - this.popupOffsets[i], this.popupValues[i], this.popupTypes[i], this.selected);
            }
            // The offset rises 7 per frame below 20 and 4 after that: 0, 7, 14, 21, 25, 29, then
            // 33, which frees the slot after six draws.
            if (this.popupOffsets[i] < 20) {
                this.popupOffsets[i] += 7;
            } else {
                this.popupOffsets[i] += 4;
            }
            if (this.popupOffsets[i] < 30) break;
            this.popupValues[i] = 0;
            break;
        }
    }

    // drawNumber: renders a number using digit sprite frames
    public static void drawNumber(Graphics graphics, int x, int y, int value, byte colorType, boolean selected) {
        byte count;
        byte[] digits = new byte[count = Unit.digitCount(value)];
        // Extracts digits into slots 1 to count - 1. For 345, count is 4, and the slots get 345 /
        // 100 = 3, then (345 - 300) / 10 = 4, then (345 - 40) % 10 = 5.
        for (int i = 1; i < count; ++i) {
            if (i == 1) {
                digits[i] = (byte) (value / Unit.powerOf(10, count - 2));
                continue;
            }
            if (i == count - 1) {
                digits[i] = (byte) ((value - digits[i - 1] * Unit.powerOf(10, count - i)) % 10);
                continue;
            }
            int sum = 0;
            for (int j = 2; j <= i; ++j) {
                sum += digits[j - 1] * Unit.powerOf(10, count - j);
            }
            digits[i] = (byte) ((value - sum) / Unit.powerOf(10, count - i - 1));
        }
        int base;
        // Digit frames start at 173 + base, where base is 22 for colorType 3, 33 when selected and
        // 2 otherwise.
        if (colorType == 3) {
            base = 22;
        } else if (selected) {
            base = 33;
        } else {
            base = 2;
        }
        for (int i = 0; i < count; ++i) {
            if (i == 0) {
                // Slot 0 always draws frame 173 + base + 10 ahead of the digits.
                GameScreen.resources.drawFrame(graphics, 173 + base + 10, x + i * 10, y, 0);
                continue;
            }
            GameScreen.resources.drawFrame(graphics, 173 + base + digits[i], x + i * 10, y, 0);
        }
    }

    // digitCount: returns the number of digits plus one leading slot
    public static byte digitCount(int n) {
        // Returns i + 1 for the smallest i from 1 to 8 with n < 10^i; e.g. 345 gives 4, 0 and
        // negatives give 2, and values of 10^8 or more leave the result at 1.
        byte digits = 1;
        for (int i = 1; i <= 8; ++i) {
            if (n < Unit.powerOf(10, i)) {
                digits = (byte) (i + 1);
                break;
            }
        }
        return digits;
    }

    // powerOf: integer exponentiation
    public static int powerOf(int base, int exp) {
        // A negative exp skips the loop and returns base itself.
        if (exp == 0) {
            return 1;
        }
        int result = base;
        for (int i = 1; i < exp; ++i) {
            result *= base;
        }
        return result;
    }

    // addPopup: adds an entry to the popup queue, overwriting slot 0 when full
    public final void addPopup(byte type, int value) {
        // Uses the first slot whose value is 0. Type 1 stores value 1 so its icon slot still
        // counts as active. When all five slots are busy, slot 0 is overwritten.
        boolean queueFull = true;
        for (byte i = 0; i < 5; ++i) {
            if (this.popupValues[i] != 0) continue;
            queueFull = false;
            this.popupTypes[i] = type;
            this.popupValues[i] = value;
            this.popupOffsets[i] = 0;
            if (type == 1) {
                this.popupValues[i] = 1;
            }
            break;
        }
        if (queueFull) {
            this.popupTypes[0] = type;
            this.popupValues[0] = value;
            this.popupOffsets[0] = 0;
            if (type == 1) {
                this.popupValues[0] = 1;
            }
        }
    }

    // advanceFrame: advances animation frame, an attack switches to idle on loop end
    public final void advanceFrame() {
        switch (super.type) {
            case 0:
            case 4:
            case 5: {
                // On wrapping, an animation 2 or 11 hands back to idle through setAnimState(0);
                // other animations loop.
                if (++this.frameIndex < motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]].length) break;
                this.frameIndex = 0;
                if (this.animState == 2 || this.animState == 11) {
                    this.setAnimState((byte) 0);
                    return;
                }
                break;
            }
            case 2:
            case 3:
            case 9:
            case 10: {
                if (this.mapId >= 1000) {
                    if (++this.frameIndex < motionData[ANIMATION_INDEX[this.animState][Unit.clampDirection(this.direction)]].length) break;
                    this.frameIndex = 0;
                    if (this.animState == 2 || this.animState == 11) {
                        this.setAnimState((byte) 0);
                        return;
                    }
                    if (this.animState != 3) break;
                    this.frameIndex = 0;
                    return;
                }
                // Rows from the tile1 tables are clamped before the increment, since the animation
                // or direction may have changed since the last tick.
                if (this.frameIndex >= motion1Data[sortTable[this.mapId * 12 + this.animState * 3 + Unit.clampDirection(this.direction)]].length) {
                    this.frameIndex = 0;
                }
                if (++this.frameIndex < motion1Data[sortTable[this.mapId * 12 + this.animState * 3 + Unit.clampDirection(this.direction)]].length) break;
                this.frameIndex = 0;
                if (this.animState != 2 && this.animState != 11) break;
                this.setAnimState((byte) 0);
                break;
            }
        }
    }

    /**
     * Order matters: a request for 2 while 2 or 11 plays is ignored. Mounted then remaps 0/1 to
     * 8/9, and altStates remaps 0/1/4 to 5/6/10 last, so with both set, idle ends as 5. An attack
     * becomes 11 under altStates and restarts at frame 0.
     */
    public final void setAnimState(byte newAnim) {
        if (this.animState == 2 || this.animState == 11) {
            if (newAnim == 2) {
                return;
            }
        }
        this.animState = newAnim;
        if (this.animState == 2 || this.animState == 11) {
            if (this.altStates) {
                this.animState = 11;
            }
            this.frameIndex = 0;
        }
        if (this.mounted) {
            if (newAnim == 0) {
                this.animState = 8;
            } else if (newAnim == 1) {
                this.animState = 9;
            }
        }
        if (this.animState == 3) {
            this.maxY = 0;
        }
        if (this.altStates) {
            if (newAnim == 0) {
                this.animState = 5;
            } else if (newAnim == 1) {
                this.animState = 6;
            } else if (newAnim == 4) {
                this.animState = 10;
            }
        }
    }

    /**
     * True for directions 3, 5 and 7, the ones whose step increases tileX, so drawFrame mirrors
     * those frames.
     */
    public final boolean isFacingRight() {
        if (this.direction == 3 || this.direction == 5 || this.direction == 7) {
            return true;
        }
        return false;
    }

    /**
     * 1000 to 1049 and 1100 to 1500 give 0, 1050 to 1099 and 1501 up give 1, and ids below 1000
     * give 0; the result selects an ENTRY_INDICES row.
     */
    public static int getZoneType(int id) {
        int zone = 0;
        if (id >= 1000 && id < 1100) {
            zone = id <= 1049 ? 0 : 1;
        } else if (id >= 1100 && id < 1501) {
            zone = 0;
        } else if (id >= 1501) {
            zone = 1;
        }
        return zone;
    }

    /**
     * Directions 2 to 7 share column 2 of the animation tables, with left and right told apart by
     * isFacingRight.
     */
    public static byte clampDirection(byte direction) {
        if (direction >= 2) {
            return (byte) 2;
        }
        return direction;
    }

    /**
     * Each pair is reset to 1, 1 when the lower value is negative, the upper is not positive, or
     * the upper is below the lower; e.g. maxX 5 with maxY 7 becomes 1 and 1.
     */
    public final void clampSizes() {
        if (this.maxY < 0 || this.maxX <= 0 || this.maxX < this.maxY) {
            this.maxY = 1;
            this.maxX = 1;
        }
        if (this.limitY < 0 || this.limitX <= 0 || this.limitX < this.limitY) {
            this.limitY = 1;
            this.limitX = 1;
        }
    }

    /**
     * Turns unit toward other using DIRECTION_DELTAS; e.g. unit at layer 5, heightLevel 5 facing
     * other at 3, 3 gets direction 0, i.e. (-1, -1). On the same tile the direction is left
     * unchanged.
     */
    public static void adjustFacing(Unit unit, Unit other) {
        if (unit == null || other == null) {
            return;
        }
        if (unit.layer != other.layer && unit.heightLevel != other.heightLevel) {
            if (unit.layer > other.layer && unit.heightLevel > other.heightLevel) {
                unit.setDirection((byte) 0);
            } else if (unit.layer < other.layer && unit.heightLevel < other.heightLevel) {
                unit.setDirection((byte) 1);
            } else if (unit.layer > other.layer && unit.heightLevel < other.heightLevel) {
                unit.setDirection((byte) 2);
            } else if (unit.layer < other.layer && unit.heightLevel > other.heightLevel) {
                unit.setDirection((byte) 3);
            }
        } else if (unit.layer != other.layer && unit.heightLevel == other.heightLevel) {
            if (unit.layer > other.layer) {
                unit.setDirection((byte) 4);
            } else {
                unit.setDirection((byte) 7);
            }
        } else if (unit.layer == other.layer && unit.heightLevel != other.heightLevel) {
            if (unit.heightLevel > other.heightLevel) {
                unit.setDirection((byte) 5);
            } else {
                unit.setDirection((byte) 6);
            }
        }
    }

    /**
     * Sums the font width of each label character, so label must not be null.
     */
    public final int getTextWidth() {
        int width = 0;
        int length = this.label.length();
        for (int i = 0; i < length; ++i) {
            width += Cursor.font.charWidth(this.label.charAt(i));
        }
        return width;
    }

    /**
     * Draws one composite frame. Each triple gives sprite (high byte, -1 skips), mirror flag (bits
     * 4 to 7 equal to 1) and quarter turns (low 4 bits), then the part offset. The part comes from
     * equipData through params.
     */
    public static void drawFrame(Graphics graphics, Image[] sprites, short[] frame, short[][] rects, short[] params, int x, int y, boolean flip) {
        // Values are MIDP Sprite transform constants: row 0 is none, ROT90, ROT180, ROT270, and
        // row 1 is their mirrored forms, indexed by rotation.
        byte[][] transforms = {{0, 5, 3, 6}, {2, 7, 1, 4}};
        int count = frame.length / 3;
        for (int i = 0; i < count; ++i) {
            byte sprite;
            byte part;
            if ((sprite = (byte) (frame[i * 3] >> 8)) == -1 || (part = Unit.equipData[Unit.equipMap[sprite][0]][params[Unit.equipMap[sprite][0]]][Unit.equipMap[sprite][1]]) == -1) continue;
            boolean mirrorX = (frame[i * 3] & 255) >> 4 == 1;
            byte rot = (byte) (frame[i * 3] & 15);
            byte width = (byte) (rects[sprite][part * 4 + 2] >> 8);
            byte height = (byte) (rects[sprite][part * 4 + 2] & 255);
            byte ox = (byte) (rects[sprite][part * 4 + 3] >> 8);
            byte oy = (byte) (rects[sprite][part * 4 + 3] & 255);
            short px = frame[i * 3 + 1];
            short py = frame[i * 3 + 2];
            byte dx = ox;
            byte dy = oy;
            byte spanX = width;
            byte spanY = height;
            if (rot == 1 || rot == 3) {
                // Rotated parts swap their extents for anchoring
                spanX = height;
                spanY = width;
            }
            // A flipped unit toggles each part's mirror, negates its x offset and reverses its
            // rotation with (4 - rot) % 4, so 1 and 3 swap.
            if (flip) {
                mirrorX ^= flip;
                px = (short) (- px);
                rot = (byte) ((4 - rot) % 4);
            }
            if (mirrorX) {
                dx = (byte) (spanX - ox);
            }
            // Moves the anchor with the rotation so (px, py) still marks it; e.g. width 10, height
            // 6, ox 2, oy 1, rot 1, unflipped gives spanX 6, dx = 6 - 1 = 5 and dy = 1.
            switch (rot) {
                case 1: {
                    dx = (byte) (spanX - oy);
                    if (flip) {
                        dy = (byte) (spanY - ox);
                        break;
                    }
                    dy = oy;
                    break;
                }
                case 2: {
                    dy = (byte) (spanY - oy);
                    if (flip) {
                        dx = ox;
                        break;
                    }
                    dx = (byte) (spanX - ox);
                    break;
                }
                case 3: {
                    if (flip) {
                        dx = ox;
                        break;
                    }
                    dx = oy;
                    dy = (byte) (spanY - ox);
                    break;
                }
            }
            int drawX = x + (px - dx);
            int drawY = y + (py - dy);
            byte transform;
            // An untransformed part is drawn by clipping to its rectangle and offsetting the whole
            // sheet. Others use drawRegion, and the clip is reset to the full screen after each
            // part.
            if ((transform = transforms[mirrorX ? 1 : 0][rot]) == 0) {
                graphics.setClip(drawX, drawY, (int) width, (int) height);
                graphics.drawImage(sprites[Unit.imageIndex[sprite]], drawX - rects[sprite][part * 4], drawY - rects[sprite][part * 4 + 1], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(sprites[Unit.imageIndex[sprite]], rects[sprite][part * 4], rects[sprite][part * 4 + 1], width, height, transforms[mirrorX ? 1 : 0][rot], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
        }
    }

    public static int getFrameWidth(short[] params) {
        if (params == null) {
            return 0;
        }
        // The second-to-last params entry is a frame counter. At 10000 or more it steps row
        // params[index - 1] at counter - 10000, otherwise row params[index - 2]. Out-of-range
        // counters are wrapped in place, so params is modified.
        int index = params.length - 2;
        short frame = 0;
        if (params[index] >= 10000) {
            if (params[index] % 10000 >= motionData[params[index - 1]].length) {
                params[index] = 10000;
            }
            frame = motionData[params[index - 1]][params[index] % 10000];
        } else {
            if (params[index] >= motionData[params[index - 2]].length) {
                params[index] = 0;
            }
            frame = motionData[params[index - 2]][params[index]];
        }
        // params also serves as the equipment selection inside measureWidth.
        return Unit.measureWidth(frame, params);
    }

    public static int measureWidth(int frameIdx, short[] params) {
        // Scan all sub-tiles of the frame and return the bounding width
        int minX = 1000;
        int maxX = -1000;
        int count = frameData[frameIdx].length / 3;
        for (int i = 0; i < count; ++i) {
            byte sprite = (byte) (frameData[frameIdx][i * 3] >> 8);
            byte part = sprite == -1 ? -1 : equipData[equipMap[sprite][0]][params[equipMap[sprite][0]]][equipMap[sprite][1]];
            if (sprite == -1 || part == -1) continue;
            byte width = (byte) (tileFrames[sprite][part * 4 + 2] >> 8);
            byte ox = (byte) (tileFrames[sprite][part * 4 + 3] >> 8);
            int px = frameData[frameIdx][i * 3 + 1] - ox;
            if (minX > px) {
                minX = px;
            }
            if (maxX < px + width) {
                maxX = px + width;
            }
        }
        return maxX - minX;
    }

    public static int getFrameHeight(short[] params) {
        if (params == null) {
            return 0;
        }
        // Same counter layout and in-place wrapping as getFrameWidth.
        int index = params.length - 2;
        short frame = 0;
        if (params[index] >= 10000) {
            if (params[index] % 10000 >= motionData[params[index - 1]].length) {
                params[index] = 10000;
            }
            frame = motionData[params[index - 1]][params[index] % 10000];
        } else {
            if (params[index] >= motionData[params[index - 2]].length) {
                params[index] = 0;
            }
            frame = motionData[params[index - 2]][params[index]];
        }
        return Unit.measureHeight(frame, params);
    }

    public static int measureHeight(int frameIdx, short[] params) {
        // Scan all sub-tiles of the frame and return the bounding height
        int minY = 1000;
        int maxY = -1000;
        int count = frameData[frameIdx].length / 3;
        for (int i = 0; i < count; ++i) {
            byte sprite = (byte) (frameData[frameIdx][i * 3] >> 8);
            byte part;
            if (sprite == -1 || (part = equipData[equipMap[sprite][0]][params[equipMap[sprite][0]]][equipMap[sprite][1]]) == -1) continue;
            byte height = (byte) (tileFrames[sprite][part * 4 + 2] & 255);
            byte oy = (byte) (tileFrames[sprite][part * 4 + 3] & 255);
            int py = frameData[frameIdx][i * 3 + 2] - oy;
            if (minY > py) {
                minY = py;
            }
            if (maxY < py + height) {
                maxY = py + height;
            }
        }
        return maxY - minY;
    }

    // advanceAndDraw: ticks animation preview and renders one frame
    public static void advanceAndDraw(Graphics graphics, short[] params, int x, int y, int width, int height) {
        if (params == null) {
            return;
        }
        int index = params.length - 2;
        short frame = 0;
        // The counter advances before it is checked, so each call shows the next frame and wraps
        // to the row start at the end.
        params[index] = (short) (params[index] + 1);
        if (params[index] >= 10000) {
            if (params[index] % 10000 >= motionData[params[index - 1]].length) {
                params[index] = 10000;
            }
            frame = motionData[params[index - 1]][params[index] % 10000];
        } else {
            if (params[index] >= motionData[params[index - 2]].length) {
                params[index] = 0;
            }
            frame = motionData[params[index - 2]][params[index]];
        }
        int frameHeight = Unit.getFrameHeight(params);
        // Centres the frame horizontally in the box and splits the vertical margin evenly; e.g.
        // height 60 and frameHeight 40 give y + 60 - 10 = y + 50.
        Unit.drawFrame(graphics, Unit.spriteImages, frameData[frame], tileFrames, params, x + (width >> 1), y + (height - (height - frameHeight >> 1)), false);
    }

    // drawIcon: draws a center-anchored equipment icon from sprite sheet
    public static void drawIcon(Graphics graphics, short[] params, int x, int y) {
        // Uses the sprite of the twelfth triple (index 33) of frame 0. The selected part is not
        // tested for -1 here, so params must select a real part.
        byte sprite = (byte) (frameData[0][33] >> 8);
        byte part = equipData[equipMap[sprite][0]][params[equipMap[sprite][0]]][equipMap[sprite][1]];
        byte width = (byte) (tileFrames[sprite][part * 4 + 2] >> 8);
        byte height = (byte) (tileFrames[sprite][part * 4 + 2] & 255);
        graphics.drawRegion(Unit.spriteImages[imageIndex[sprite]], tileFrames[sprite][part * 4], tileFrames[sprite][part * 4 + 1], width, height, 0, x - (width >> 1), y - (height >> 1), Graphics.TOP | Graphics.LEFT);
    }

    // drawIconAt: draws an equipment icon at top-left corner
    public static void drawIconAt(Graphics graphics, short[] params, int x, int y) {
        // Same part lookup as drawIcon, but drawn with its top-left corner at (x, y).
        byte sprite = (byte) (frameData[0][33] >> 8);
        byte part = equipData[equipMap[sprite][0]][params[equipMap[sprite][0]]][equipMap[sprite][1]];
        byte width = (byte) (tileFrames[sprite][part * 4 + 2] >> 8);
        byte height = (byte) (tileFrames[sprite][part * 4 + 2] & 255);
        graphics.drawRegion(Unit.spriteImages[imageIndex[sprite]], tileFrames[sprite][part * 4], tileFrames[sprite][part * 4 + 1], width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Width and height come from the same part that drawIcon draws, unpacked from its size short.
     */
    public static int getIconWidth(short[] params) {
        byte sprite = (byte) (frameData[0][33] >> 8);
        byte part = equipData[equipMap[sprite][0]][params[equipMap[sprite][0]]][equipMap[sprite][1]];
        return tileFrames[sprite][part * 4 + 2] >> 8;
    }

    public static int getIconHeight(short[] params) {
        byte sprite = (byte) (frameData[0][33] >> 8);
        byte part = equipData[equipMap[sprite][0]][params[equipMap[sprite][0]]][equipMap[sprite][1]];
        return tileFrames[sprite][part * 4 + 2] & 255;
    }

    /**
     * Touch hooks do nothing for a plain Unit; subclasses may override them.
     */
    public void onPress(int x, int y) {
    }

    public void onRelease(int y) {
    }

    public void clearTouch() {
    }

    public final void stopMoving() {
        // Making the target the current tile lets act treat the unit as arrived on its next tick.
        this.targetY = this.layer;
        this.targetX = super.heightLevel;
        // Directions 4 to 7 are replaced with GameData.randomInt(4).
        if (this.direction >= 4) {
            this.direction = (byte) GameData.randomInt(4);
        }
    }

    // ---- Static resource loaders ----

    public static void loadResources() {
        // Guarded by tileFrames, so repeat calls do nothing; the layered types need these tables
        // before paint or advanceFrame.
        if (Unit.tileFrames != null) {
            return;
        }
        Unit.tileFrames = GameData.readShort2D("/tile.dat");
        Unit.imageIndex = GameData.readByteArray("/spell.dat");
        Unit.frameData = GameData.readShortTable("/frame.dat");
        Unit.motionData = GameData.readShortRows("/motion.dat");
        Unit.equipData = GameData.readByte3D("/equip.dat");
        Unit.equipMap = GameData.readByte2D("/eg.dat");
    }

    public static void loadTile1Resources() {
        // Guarded by tile1Data; units with mapId below 1000 and drawFigure need these tables.
        if (Unit.tile1Data != null) {
            return;
        }
        Unit.tile1Data = GameData.readShortArray("/tile1.dat");
        Unit.frame1Data = GameData.readFlatShorts("/frame1.dat");
        Unit.motion1Data = GameData.readShortRows("/motion1.dat");
        Unit.sortTable = GameData.readShortGrid("/sort1.dat");
    }

    public static void loadSpriteImages() {
        // spriteImages has one slot, so only "/s0" is loaded.
        for (int i = 0; i < Unit.spriteImages.length; ++i) {
            Unit.spriteImages[i] = StreamUtil.loadImage(new StringBuffer().append("/s").append(i).toString());
        }
    }

    // drawFigure: draws the first preview frame of a unit sprite for the given id
    public static void drawFigure(Graphics graphics, int mapId, int x, int y) {
        // Ids below 1000 draw the first frame of sortTable row zoneIndex * 12 + 1 (animation 0,
        // column 1). Higher ids draw motionData row ANIMATION_INDEX[0][1] = 3 with the
        // ENTRY_INDICES row chosen by getZoneType.
        if (mapId < 1000) {
            short zoneIndex = NpcAlert.toZoneIndex((short) mapId);
            int width = Unit.getTile1Width(Unit.motion1Data[Unit.sortTable[zoneIndex * 12 + 1]][0]);
            int height = Unit.getTile1Height(Unit.motion1Data[Unit.sortTable[zoneIndex * 12 + 1]][0]);
            GameData.drawTiles(graphics, effectImage, frame1Data, motion1Data[sortTable[zoneIndex * 12 + 1]][0], tile1Data, x + (width >> 1), y + height + 2, false);
        } else {
            int width = Unit.measureWidth(Unit.motionData[ANIMATION_INDEX[0][1]][0], ENTRY_INDICES[Unit.getZoneType(mapId)]);
            int height = Unit.measureHeight(Unit.motionData[ANIMATION_INDEX[0][1]][0], ENTRY_INDICES[Unit.getZoneType(mapId)]);
            Unit.drawFrame(graphics, spriteImages, frameData[motionData[ANIMATION_INDEX[0][1]][0]], tileFrames, ENTRY_INDICES[Unit.getZoneType(mapId)], x + (width >> 1), y + height, false);
        }
    }

    public static int getTile1Height(int frameIndex) {
        // Scan all sub-sprite tiles composing the frame and return bounding height
        short minY = 1000;
        int maxY = -1000;
        // frame1Data[frameIndex] is the start offset of the frame's entries and
        // frame1Data[frameIndex + 1] the next frame's, so their difference / 3 counts the entries;
        // each entry's first short >> 6 is a tile index.
        int count = (frame1Data[frameIndex + 1] - frame1Data[frameIndex]) / 3;
        for (int i = 0; i < count; ++i) {
            short tileIndex = (short) (frame1Data[frame1Data[frameIndex] + i * 3] >> 6);
            byte height = (byte) (tile1Data[tileIndex * 3 + 2] & 255);
            short py = frame1Data[frame1Data[frameIndex] + i * 3 + 2];
            if (minY > py) {
                minY = py;
            }
            if (maxY < py + height) {
                maxY = py + height;
            }
        }
        // No entries leave the sentinels in place and return -2000.
        return maxY - minY;
    }

    public static int getTile1Width(int frameIndex) {
        // Scan all sub-sprite tiles composing the frame and return bounding width
        short minX = 1000;
        int maxX = -1000;
        // Same entry layout as getTile1Height, and no anchor is subtracted from px.
        int count = (frame1Data[frameIndex + 1] - frame1Data[frameIndex]) / 3;
        for (int i = 0; i < count; ++i) {
            short tileIndex = (short) (frame1Data[frame1Data[frameIndex] + i * 3] >> 6);
            byte width = (byte) (tile1Data[tileIndex * 3 + 2] >> 8);
            short px = frame1Data[frame1Data[frameIndex] + i * 3 + 1];
            if (minX > px) {
                minX = px;
            }
            if (maxX < px + width) {
                maxX = px + width;
            }
        }
        return maxX - minX;
    }
}
