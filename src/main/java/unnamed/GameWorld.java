/*
 * Holds one loaded level: a five-layer tile map, a list of sprites sorted by drawOrder and read
 * from a packed data block, per-level script tables, and the camera and fade state kept in
 * statics. loadAll reads the map, then the entity and script records, then builds the per-type
 * index that findEntity searches. Each render call updates sprites, moves the camera, then draws
 * the map and sprites. Sprite updates cover movement, gravity, and contact and attack checks, and
 * those checks raise events on the SpriteListener and LogicLoader. Player key moves and gravity go
 * through moveEntity, which walks along lineCells points and backs off until the sprite no longer
 * overlaps a blocking tile.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld {
    /**
     * Added to the followed position only while overrideCamX or overrideCamY is zero or more; a
     * negative override makes updateCamera use defaultCamX or defaultCamY instead.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Last index handed out by registerVariable; starting at -1 gives the first variable index 0,
     * and dispose sets it back to -1.
     */
    private int lastVariableIndex = -1;
    /**
     * Name to default-string table filled by initStatDefaults; static, so every world shares it.
     */
    public static Hashtable statDefaults;
    public static int moveSpeed;
    public static int colorIndex;
    /**
     * Counts the frames drawFade has painted; only resetFade clears it.
     */
    public static int fadeFrames;
    /**
     * RGB triples that drawFade steps through, one per painted frame; once the index reaches the
     * last entry it stays there.
     */
    public static int[][] fadeColors;
    /**
     * When set, updateEntities and updateCamera return at once and render skips drawing;
     * updateEntities checks it again after each contact check, so a handler that sets it ends the
     * pass.
     */
    public static boolean stopped;
    public static boolean paused;
    public LogicLoader logic = null;
    public ScreenManager manager = null;
    /**
     * Static, so a table loaded by any world is the one every world's getText reads.
     */
    private static String[] strings;
    private SpriteListener listener = null;
    /**
     * Sprites built by addTileset, in the order they were added.
     */
    private Vector tilesets = new Vector();
    public SpriteSet spriteSet = null;
    private TileMap tileMap = null;
    public String[] mapNames = null;
    /**
     * Variable name to ScriptVariable; only the first registration of a name is kept.
     */
    private Hashtable variables = null;
    /**
     * Raw entity and script block from loadData; loadEntities and loadScripts read it by byte
     * offset.
     */
    private byte[] dataBytes;
    /**
     * Target of the latest fireCollision in the current update pass; each pass starts by setting
     * it to null.
     */
    public Sprite collisionTarget = null;
    /**
     * After loading, sorted by ascending drawOrder; drawEntities paints in this order, so later
     * sprites cover earlier ones, while the update passes walk it backwards.
     */
    public Vector entities = null;
    /**
     * Sprites that checkContacts also tests against each contact target, filled by type through
     * addColliders.
     */
    private Vector colliders = null;
    /**
     * Which params entry findEntity compares; set together with the index by setParamSlot.
     */
    public int paramSlot = 0;
    public Sprite player = null;
    /**
     * Centre of the 240 by 320 view in map pixels, written by updateCamera.
     */
    public static int viewCenterX;
    public static int viewCenterY;
    /**
     * Only the sign is read: a negative value switches that axis to the default camera position.
     */
    public static int overrideCamX;
    public static int overrideCamY;
    public static int defaultCamX;
    public static int defaultCamY;
    /**
     * Top-left of the view in map pixels; drawing subtracts it to get screen coordinates.
     */
    public static int viewX;
    public static int viewY;
    /**
     * View rectangle as left, top, right, bottom, used by the update passes to decide which
     * sprites are awake.
     */
    public static short[] viewRect = new short[4];
    public int idleAnim = -1;
    public int landAnim = -1;
    public int walkAnim = -1;
    /**
     * manager.state as it was when startPath ran, written back when advancePath runs out of
     * points.
     */
    private byte savedState = -1;
    public boolean pathing = false;
    private int pathIndex = 0;
    private int pathX;
    private int pathY;
    /**
     * Flat x,y pairs from lineCells, consumed two values per advancePath call.
     */
    private int[] pathPoints = null;
    /**
     * Pixel spacing between path points along the longer axis.
     */
    private byte pathStep = (byte)10;
    /**
     * Spacing of the positions moveEntity tests: a move is checked every 2 pixels along its longer
     * axis.
     */
    private int moveStep = 2;
    public boolean pathDone = false;
    public ValueTable screenVars = null;
    /**
     * Set to 1 after a rightward key step and 0 after a leftward one.
     */
    private int moveDirection = 0;
    public static int entityCount;
    /**
     * Start offset of each entity record in dataBytes; kept only while loadEntities runs.
     */
    public static int[] entityOffsets;
    /**
     * Sprite type as a decimal string, mapped to a Vector of sprites of that type; replaced on
     * every setParamSlot call.
     */
    private Hashtable entityIndex = null;
    public static int scriptCount;
    /**
     * scriptIds, scriptCodeCounts, scriptCodes and scriptData are parallel, indexed by script
     * number; scriptData[i][j] holds eight bytes per record of code j of script i.
     */
    public static short[] scriptIds;
    public static byte[] scriptCodeCounts;
    public static short[][] scriptCodes;
    public static byte[][][] scriptData;
    /**
     * Type of the variable last found by variableIndexOf; a miss leaves it unchanged.
     */
    public byte lastVariableType = (byte)-1;
    
    static
    {
        GameWorld.statDefaults = new Hashtable();
        GameWorld.colorIndex = 0;
        GameWorld.fadeFrames = 0;
        // The same five-entry sequence appears three times, so the fade walks 15 entries before it
        // settles on the last one.
        GameWorld.fadeColors = new int[][]{{ 52, 9, 34 }, { 66, 8, 42 }, { 235, 59, 59 }, { 242, 25, 25 }, new int[3], { 52, 9, 34 }, { 66, 8, 42 }, { 235, 59, 59 }, { 242, 25, 25 }, new int[3], { 52, 9, 34 }, { 66, 8, 42 }, { 235, 59, 59 }, { 242, 25, 25 }, new int[3] };
        GameWorld.stopped = false;
        GameWorld.paused = false;
    }
    
    /**
     * Builds a world without a ScreenManager and does not reset the camera; setState, getState,
     * render, startPath, handleInput, applyGravity and land all read manager and need the other
     * constructor.
     */
    public GameWorld() {
        super();
        this.player = null;
        this.walkAnim = -1;
        this.idleAnim = -1;
        this.landAnim = -1;
        this.entities = null;
        this.colliders = null;
        this.listener = null;
        this.collisionTarget = null;
        this.mapNames = null;
        this.variables = null;
        this.logic = null;
        this.screenVars = null;
        this.lastVariableType = -1;
        this.pathStep = 10;
        this.pathIndex = 0;
        this.pathing = false;
        this.pathDone = false;
        this.pathPoints = null;
        this.savedState = -1;
        this.entityIndex = null;
        this.paramSlot = 0;
        this.moveStep = 2;
        this.moveDirection = 0;
        this.tileMap = new TileMap();
        // The tile map gets a back-reference to this world before anything is loaded into it.
        this.tileMap.setWorld(this);
        this.entities = new Vector();
        this.colliders = new Vector();
        this.variables = new Hashtable();
        this.logic = new LogicLoader(this);
        this.spriteSet = new SpriteSet();
        this.screenVars = new ValueTable();
    }
    
    /**
     * Also registers itself with manager and passes manager to the sprite set; manager must not be
     * null, because setWorld is called on it.
     */
    public GameWorld(final ScreenManager manager) {
        super();
        this.player = null;
        this.walkAnim = -1;
        this.idleAnim = -1;
        this.landAnim = -1;
        this.entities = null;
        this.colliders = null;
        this.listener = null;
        this.collisionTarget = null;
        this.mapNames = null;
        this.variables = null;
        this.logic = null;
        this.screenVars = null;
        this.lastVariableType = -1;
        this.pathStep = 10;
        this.pathIndex = 0;
        this.pathing = false;
        this.pathDone = false;
        this.pathPoints = null;
        this.savedState = -1;
        this.entityIndex = null;
        this.paramSlot = 0;
        this.moveStep = 2;
        this.moveDirection = 0;
        this.tileMap = new TileMap();
        this.tileMap.setWorld(this);
        this.entities = new Vector();
        this.colliders = new Vector();
        this.manager = manager;
        manager.setWorld(this);
        // Zeroes the shared static view origin, so it affects every world, not just this one.
        this.resetCamera();
        this.variables = new Hashtable();
        this.logic = new LogicLoader(this);
        this.spriteSet = new SpriteSet();
        this.spriteSet.manager = manager;
        this.screenVars = new ValueTable();
    }
    
    /**
     * Writes through to manager.state, which render and the input, gravity and landing code read:
     * 0 accepts keys, 1 drives the camera from a path, values up to 3 run the full update, higher
     * values run the lite update, and 6 turns gravity off.
     */
    public void setState(final byte state) {
        this.manager.state = state;
    }
    
    public int getState() {
        return this.manager.state;
    }
    
    /**
     * After loading rules it applies unit state to every sprite already in entities; sprites added
     * later do not get it from this call.
     */
    public void loadLogic(final String path) {
        this.logic.loadLogic(path);
        this.notifyAllEntities();
    }
    
    public void loadAiLogic(final String path) {
        this.logic.loadAiLogic(path);
    }
    
    /**
     * handleContact, handleHit and trackTarget only forward to the LogicLoader; they add no checks
     * of their own.
     */
    public void handleContact(final Sprite source, final Sprite target) {
        this.logic.applyContactRules(source, target);
    }
    
    public void handleHit(final Sprite source, final Sprite target, final int kind) {
        this.logic.applyHitRules(source, target, kind);
    }
    
    public void trackTarget(final Sprite target, final Sprite actor) {
        this.logic.tryGroupMatch(target, actor);
    }
    
    /**
     * A repeated name is ignored, keeping its first initial value and type and using up no index;
     * registering a, b, a gives a index 0 and b index 1.
     */
    public void registerVariable(final String name, final String initialValue, final byte type) {
        if (!this.variables.containsKey(name)) {
            ++this.lastVariableIndex;
            final ScriptVariable variable = new ScriptVariable(this);
            variable.name = name;
            variable.initialValue = initialValue;
            variable.index = this.lastVariableIndex;
            variable.type = type;
            this.variables.put(name, variable);
        }
    }
    
    /**
     * Writes into the shared static table; calling it again puts the same values back.
     */
    public static void initStatDefaults() {
        GameWorld.statDefaults.put("hp", "0");
        GameWorld.statDefaults.put("MaxHP", "300");
        GameWorld.statDefaults.put("mp", "0");
        GameWorld.statDefaults.put("MaxMP", "300");
        GameWorld.statDefaults.put("def", "0");
        GameWorld.statDefaults.put("MaxDef", "50");
        GameWorld.statDefaults.put("Dodge", "0");
        GameWorld.statDefaults.put("MaxDodge", "10");
        GameWorld.statDefaults.put("Crit", "0");
        GameWorld.statDefaults.put("MaxCrit", "10");
        GameWorld.statDefaults.put("atk", "0");
        GameWorld.statDefaults.put("Naxatk", "50");
    }
    
    /**
     * On a hit it also records the variable's type in lastVariableType, so callers can read the
     * type without a second lookup; a miss returns -1.
     */
    public int variableIndexOf(final String name) {
        final ScriptVariable variable = (ScriptVariable)this.variables.get(name);
        if (variable != null) {
            this.lastVariableType = variable.type;
            return variable.index;
        }
        return -1;
    }
    
    /**
     * Unlike variableIndexOf, this leaves lastVariableType alone; it returns -1 for an unknown
     * name.
     */
    public byte variableTypeOf(final String name) {
        final ScriptVariable variable = (ScriptVariable)this.variables.get(name);
        if (variable != null) {
            return variable.type;
        }
        return -1;
    }
    
    /** Advances one step along the current path; returns true once the path is finished. */
    public boolean advancePath() {
        // With N points the first N calls each load the next pair into pathX and pathY and return
        // false; call N+1 ends the path and restores the saved state. When no path is running it
        // returns true and leaves the state unchanged.
        if (this.pathing) {
            if (this.pathIndex * 2 < this.pathPoints.length) {
                this.pathX = this.pathPoints[this.pathIndex * 2];
                this.pathY = this.pathPoints[this.pathIndex * 2 + 1];
                ++this.pathIndex;
                return false;
            }
            else {
                this.pathing = false;
                this.manager.state = this.savedState;
                return true;
            }
        }
        return true;
    }
    
    /**
     * Puts manager in state 1 so render moves the camera along the path instead of following the
     * player. Points run from one sprite to the other every pathStep pixels, leaving out the start
     * and ending exactly on the target; from x 0 to x 35 on one row gives 10, 20, 30, 35. The
     * camera starts from the player's position, not from the first sprite's.
     */
    public void startPath(final Sprite from, final Sprite to) {
        // The state has to be saved before it is overwritten with 1 on the next line, or
        // advancePath would restore 1.
        this.savedState = this.manager.state;
        this.manager.state = (byte)1;
        this.pathPoints = this.lineCells(from.posX, from.posY, to.posX, to.posY, this.pathStep);
        this.pathing = true;
        this.pathDone = false;
        this.pathIndex = 0;
        this.pathX = this.player.posX;
        this.pathY = this.player.posY;
    }
    
    private void notifyAllEntities() {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            this.logic.applyUnitState(actor);
        }
    }
    
    /**
     * Affects every loaded sprite of the given type. For the fourteen types listed below, key and
     * value are ignored and five stats are copied from one StatTable row picked by the branch:
     * columns 1 to 5 go to hp, atk, def, exp and money, and column 0 is not read here.
     */
    public void applyStats(final short unitType, final String key, final String value) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (unitType == actor.getType()) {
                if (43 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[0][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[0][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[0][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[0][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[0][5])).toString());
                }
                else if (51 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[1][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[1][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[1][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[1][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[1][5])).toString());
                }
                else if (48 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[2][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[2][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[2][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[2][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[2][5])).toString());
                }
                else if (41 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[3][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[3][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[3][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[3][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[3][5])).toString());
                }
                else if (54 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[4][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[4][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[4][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[4][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[4][5])).toString());
                }
                else if (45 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[5][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[5][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[5][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[5][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[5][5])).toString());
                }
                else if (44 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[6][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[6][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[6][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[6][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[6][5])).toString());
                }
                else if (39 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[7][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[7][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[7][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[7][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[7][5])).toString());
                }
                else if (57 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[8][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[8][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[8][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[8][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[8][5])).toString());
                }
                else if (42 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[9][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[9][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[9][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[9][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[9][5])).toString());
                }
                else if (38 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[10][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[10][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[10][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[10][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[10][5])).toString());
                }
                else if (70 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[11][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[11][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[11][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[11][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[11][5])).toString());
                }
                else if (72 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[12][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[12][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[12][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[12][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[12][5])).toString());
                }
                else if (40 == unitType) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[13][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[13][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[13][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[13][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[13][5])).toString());
                }
                else {
                    // Any type without a stat row just gets the single key and value passed in.
                    actor.setValue(key, value);
                }
            }
        }
    }
    
    public void setListener(final SpriteListener listener) {
        this.listener = listener;
    }
    
    /**
     * collisionTarget is updated only when a listener is set; with no listener the contact goes
     * unrecorded.
     */
    private void fireCollision(final Sprite source, final Sprite target) {
        if (this.listener != null) {
            this.collisionTarget = target;
            this.listener.onCollision(source, target);
        }
    }
    
    /**
     * kind comes from checkAttacks: 0 when the player's attack box hits the sprite, 1 when the
     * sprite's attack box hits the player.
     */
    private void fireCollisionEnd(final Sprite source, final Sprite target, final int kind) {
        if (this.listener != null) {
            this.listener.onCollisionEnd(source, target, kind);
        }
    }
    
    private void fireObjectUpdate(final Sprite actor) {
        if (this.listener != null) {
            this.listener.onObjectUpdate(actor);
        }
    }
    
    public void setWalkAnim(final int walkAnim) {
        this.walkAnim = walkAnim;
    }
    
    public void setIdleAnim(final int idleAnim) {
        this.idleAnim = idleAnim;
    }
    
    public int getIdleAnim() {
        return this.idleAnim;
    }
    
    public int getWalkAnim() {
        return this.walkAnim;
    }
    
    public void setLandAnim(final int landAnim) {
        this.landAnim = landAnim;
    }
    
    /**
     * Expects an unsigned short count followed by that many readUTF strings. The name is resolved
     * through String's class, so a name without a leading slash is looked up next to java.lang
     * rather than at the root. If reading fails before the count, the previous table stays; a
     * failure after it leaves null entries.
     */
    public void loadStrings(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            final int count = dataInputStream.readUnsignedShort();
            GameWorld.strings = new String[count];
            for (int i = 0; i < count; ++i) {
                GameWorld.strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * No bounds check: an index outside the loaded table throws, and calling this before
     * loadStrings throws as well.
     */
    public String getText(final int index) {
        return GameWorld.strings[index];
    }
    
    /**
     * Takes the first match in entities order, which after loading is drawOrder order; if no
     * sprite has the type, player is left as it was.
     */
    public void selectPlayerById(final int unitType) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor.getType() == unitType) {
                this.player = actor;
                break;
            }
        }
    }
    
    /**
     * A null sprite, or one not in entities, is ignored and the current player kept.
     */
    public void setPlayer(final Sprite actor) {
        if (actor != null && this.entities.contains(actor)) {
            this.player = actor;
        }
    }
    
    /**
     * Adds only sprites present now and does not check for duplicates; calling it twice for a type
     * makes checkContacts test and report each of those sprites twice.
     */
    public void addColliders(final int unitType) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor.getType() == unitType) {
                this.colliders.addElement(actor);
            }
        }
    }
    
    public void removeColliders(final int unitType) {
        Sprite actor = null;
        // Walking backwards keeps removeElementAt from shifting an unvisited element into the slot
        // just checked.
        for (int i = this.colliders.size() - 1; i > -1; --i) {
            actor = (Sprite)this.colliders.elementAt(i);
            if (actor.getType() == unitType) {
                this.colliders.removeElementAt(i);
            }
        }
    }
    
    /**
     * Leaves tilesets, entities, colliders, tileMap, variables, logic and spriteSet null, so later
     * calls that touch them throw NullPointerException. The static tables, camera and fade values
     * are not cleared.
     */
    public void dispose() {
        this.tilesets.removeAllElements();
        this.tilesets = null;
        this.entities.removeAllElements();
        this.entities = null;
        this.colliders.removeAllElements();
        this.colliders = null;
        this.tileMap.clearLayers();
        this.tileMap = null;
        this.variables.clear();
        this.variables = null;
        this.logic.clear();
        this.logic = null;
        this.lastVariableIndex = -1;
        this.spriteSet.release();
        this.spriteSet = null;
    }
    
    public void loadSpriteSet(final String path) {
        this.spriteSet.loadEntries(path);
    }
    
    public void loadSprite(final int index, final String path) {
        this.spriteSet.loadSprite(index, path);
    }
    
    public void addTileset(final String path, final int n, final int n2) {
        // After dispose spriteSet is null, so this becomes a no-op instead of adding to the nulled
        // tileset list.
        if (this.spriteSet != null) {
            this.tilesets.addElement(this.spriteSet.createSprite(path, n, n2));
        }
    }
    
    public void loadBackground(final String path) {
        this.tileMap.loadBackground(path);
    }
    
    public Vector getTilesets() {
        return this.tilesets;
    }
    
    /**
     * Changes only sprites present now; a sprite added later keeps its own flag, which is why
     * every effect spawn calls this again right after addSprite.
     */
    public void setGravity(final int unitType, final boolean hasGravity) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor.getType() == unitType) {
                actor.hasGravity = hasGravity;
            }
        }
    }
    
    private void resetCamera() {
        GameWorld.paused = false;
        GameWorld.viewX = 0;
        GameWorld.viewY = 0;
    }
    
    /**
     * Takes x and y only in state 1, where they are the current path point; otherwise it follows
     * the player, so player must be set. The view's size and clamps use layer 0 of the map.
     */
    private void updateCamera(int x, int y) {
        if (GameWorld.stopped) {
            return;
        }
        int focusX = 0;
        int focusY = 0;
        if (this.manager.state != 1) {
            focusX = ((GameWorld.overrideCamX < 0) ? GameWorld.defaultCamX : (this.player.posX + GameWorld.cameraOffsetX));
            focusY = ((GameWorld.overrideCamY < 0) ? GameWorld.defaultCamY : (this.player.posY + GameWorld.cameraOffsetY));
        }
        else {
            focusX = ((GameWorld.overrideCamX < 0) ? GameWorld.defaultCamX : (x + GameWorld.cameraOffsetX));
            focusY = ((GameWorld.overrideCamY < 0) ? GameWorld.defaultCamY : (y + GameWorld.cameraOffsetY));
        }
        // Centres the focus across the 240-pixel view and clamps it to the layer. For a 100-tile,
        // 1600-pixel layer and a focus of 1550, 1550 - 120 = 1430 exceeds 1600 - 240 = 1360, so x
        // becomes 1360.
        x = focusX - 240 / 2;
        if (x <= 0) {
            x = 0;
        }
        // The test uses the pixel width and the assignment uses width times 16; loadMap makes
        // these equal. On a layer narrower than 240 pixels this clamp runs after the zero clamp
        // and leaves x negative.
        if (x >= this.tileMap.layerPixelWidths[0] - 240) {
            x = this.tileMap.layerWidths[0] * 16 - 240;
        }
        // The focus is placed 219 pixels below the view's top edge, below the centre of the
        // 320-pixel view, so more of the map shows above the focus than below it.
        y = focusY - 219;
        if (y <= 0) {
            y = 0;
        }
        if (y >= this.tileMap.layerPixelHeights[0] - 320) {
            y = this.tileMap.layerHeights[0] * 16 - 320;
        }
        GameWorld.viewX = x;
        GameWorld.viewY = y;
        // viewRect and the centre are derived from the clamped origin, so wake tests and drawing
        // use the same view.
        GameWorld.viewRect[0] = (short)GameWorld.viewX;
        GameWorld.viewRect[1] = (short)GameWorld.viewY;
        GameWorld.viewRect[2] = (short)(GameWorld.viewX + 240);
        GameWorld.viewRect[3] = (short)(GameWorld.viewY + 320);
        GameWorld.viewCenterX = GameWorld.viewX + 240 / 2;
        GameWorld.viewCenterY = GameWorld.viewY + 320 / 2;
    }
    
    /**
     * Layout: one leading byte that is skipped, then for each of five layers a width short, a
     * height short, two skipped bytes and width times height tile bytes in row order. A 20 by 15
     * layer takes 300 tile bytes and spans 320 by 240 pixels.
     */
    private void loadMap(final String path, final int index) throws Exception {
        final DataInputStream in = DataUtil.openDataStream(path, index);
        final int size = DataUtil.readDataLength(index);
        final byte[] data = new byte[size];
        in.readFully(data, 0, size);
        in.close();
        System.gc();
        int pos = 0;
        ++pos;
        // Every layer array is replaced, so nothing from a previous map is kept; layer 0 gives the
        // camera bounds and layer 4 is the collision layer read by tileAt.
        this.tileMap.tileIds = new byte[5][];
        this.tileMap.layerWidths = new int[5];
        this.tileMap.layerHeights = new int[5];
        this.tileMap.layerPixelWidths = new int[5];
        this.tileMap.layerPixelHeights = new int[5];
        for (int i = 0; i < 5; ++i) {
            this.tileMap.layerWidths[i] = DataUtil.readShortAt(data, pos);
            pos += 2;
            this.tileMap.layerHeights[i] = DataUtil.readShortAt(data, pos);
            pos += 2;
            this.tileMap.layerPixelWidths[i] = this.tileMap.layerWidths[i] * 16;
            this.tileMap.layerPixelHeights[i] = this.tileMap.layerHeights[i] * 16;
            pos += 2;
            this.tileMap.tileIds[i] = new byte[this.tileMap.layerWidths[i] * this.tileMap.layerHeights[i]];
            DataUtil.copyBytes(data, pos, this.tileMap.tileIds[i]);
            pos += this.tileMap.tileIds[i].length;
        }
        System.gc();
    }
    
    /**
     * Keeps the block in dataBytes, because loadEntities and loadScripts read it by offset after
     * the stream is closed.
     */
    private void loadData(final String path, final int index) throws Exception {
        final DataInputStream in = DataUtil.openDataStream(path, index);
        final int size = DataUtil.readDataLength(index);
        this.dataBytes = new byte[size];
        in.readFully(this.dataBytes, 0, size);
        in.close();
        System.gc();
        this.loadEntities();
    }
    
    /**
     * The map always comes from index 0. Any exception is printed and the remaining steps are
     * skipped; if loading fails before setParamSlot, entityIndex stays null and findEntity throws.
     */
    public void loadAll(final String mapPath, final String dataPath, final int dataIndex) {
        try {
            this.loadMap(mapPath, 0);
            this.loadData(dataPath, dataIndex);
            this.setParamSlot(0);
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
    
    /**
     * Layout: a count byte, then per script an id short and a code-count byte, then per code a
     * code short, a record-count byte and eight bytes per record; a code with 3 records takes 24
     * bytes.
     */
    private void loadScripts(int pos) {
        GameWorld.scriptCount = DataUtil.byteAt(this.dataBytes, pos);
        // With no scripts it returns before allocating, so the static arrays from an earlier load
        // stay in place.
        if (GameWorld.scriptCount == 0) {
            return;
        }
        ++pos;
        GameWorld.scriptIds = new short[GameWorld.scriptCount];
        GameWorld.scriptCodeCounts = new byte[GameWorld.scriptCount];
        GameWorld.scriptCodes = new short[GameWorld.scriptCount][];
        GameWorld.scriptData = new byte[GameWorld.scriptCount][][];
        for (int i = 0; i < GameWorld.scriptCount; ++i) {
            GameWorld.scriptIds[i] = DataUtil.readShortAt(this.dataBytes, pos);
            pos += 2;
            final int codeCount = DataUtil.byteAt(this.dataBytes, pos);
            ++pos;
            GameWorld.scriptCodeCounts[i] = (byte)codeCount;
            GameWorld.scriptCodes[i] = new short[codeCount];
            GameWorld.scriptData[i] = new byte[codeCount][];
            for (int j = 0; j < codeCount; ++j) {
                GameWorld.scriptCodes[i][j] = DataUtil.readShortAt(this.dataBytes, pos);
                pos += 2;
                final int recordCount = DataUtil.byteAt(this.dataBytes, pos);
                ++pos;
                GameWorld.scriptData[i][j] = new byte[recordCount * 8];
                DataUtil.copyBytes(this.dataBytes, pos, GameWorld.scriptData[i][j]);
                pos += GameWorld.scriptData[i][j].length;
            }
        }
    }
    
    /**
     * Reads the record starting at its two-byte size field: type byte, animation byte, a four-byte
     * flag word, a drawOrder byte, a param byte-count, x and y shorts, eight bytes of area, then
     * the params.
     */
    private void readEntity(final Sprite actor, final byte[] data, int pos) {
        pos += 2;
        actor.setType(data[pos++]);
        final byte animId = data[pos++];
        final int flags = DataUtil.readIntBE(data, pos, 4, true);
        pos += 4;
        // Bit 0 of the flag word sets mirroring and bit 1 sets flipping; the other bits are not
        // read here.
        actor.setMirrored((flags & 0x1) != 0x0);
        actor.setFlipped((flags & 0x2) != 0x0);
        actor.drawOrder = data[pos++];
        // The stored count is in bytes, and each param is a two-byte short, so halving gives the
        // number of params: 6 bytes means 3 params.
        final int paramCount = data[pos++] >> 1;
        actor.params = new short[paramCount];
        actor.posX = DataUtil.readIntBE(data, pos, 2, true);
        // Spawn and previous positions start at the loaded position, so the first moveEntity sweep
        // begins here and drawEntities' lines for types 57 to 59 start from this point.
        actor.spawnX = actor.posX;
        actor.prevX = actor.posX;
        pos += 2;
        actor.posY = DataUtil.readIntBE(data, pos, 2, true);
        actor.spawnY = actor.posY;
        actor.prevY = actor.posY;
        pos += 2;
        // Skips the area bytes that loadEntities has already read into actor.area.
        pos += 8;
        if (paramCount > 0) {
            for (int i = 0; i < paramCount; ++i) {
                actor.params[i] = (short)DataUtil.readIntBE(data, pos, 2, true);
                pos += 2;
            }
        }
        // Animation, delay and patrol setup run last, after position and params are set.
        actor.setAnimId(animId);
        actor.startAnim = animId;
        actor.delay = 0;
        actor.delayTimer = 0;
        Rules.startPatrol(actor);
    }
    
    /**
     * Appends at the end whatever its drawOrder, so a spawned sprite is painted over every loaded
     * one; it also does not enter entityIndex until setParamSlot runs again.
     */
    public void addSprite(final Sprite actor) {
        if (actor == null) {
            return;
        }
        if (!this.entities.contains(actor)) {
            this.entities.addElement(actor);
        }
    }
    
    public void removeSprite(final Sprite actor) {
        if (this.entities.contains(actor)) {
            this.entities.removeElement(actor);
        }
    }
    
    /**
     * Each record starts with a two-byte size and is 6 + size bytes long; the entity count is the
     * first short of the block.
     */
    private void loadEntities() {
        Sprite actor = null;
        Sprite other = null;
        GameWorld.entityCount = DataUtil.readIntBE(this.dataBytes, 0, 2, true);
        GameWorld.entityOffsets = new int[GameWorld.entityCount];
        int entrySize = 0;
        int pos = 2;
        for (int i = 0; i < GameWorld.entityCount; ++i) {
            actor = new Sprite(this);
            GameWorld.entityOffsets[i] = pos;
            // The flag word at offset 4 and the four area shorts at offsets 14, 16, 18 and 20 are
            // read here; readEntity then skips those same area bytes.
            actor.entityFlags = DataUtil.readIntBE(this.dataBytes, pos + 4, 4, true);
            actor.area[0] = (short)DataUtil.readIntBE(this.dataBytes, pos + 10 + 3 + 1, 2, true);
            actor.area[1] = (short)DataUtil.readIntBE(this.dataBytes, pos + 12 + 3 + 1, 2, true);
            actor.area[2] = (short)DataUtil.readIntBE(this.dataBytes, pos + 14 + 3 + 1, 2, true);
            actor.area[3] = (short)DataUtil.readIntBE(this.dataBytes, pos + 16 + 3 + 1, 2, true);
            entrySize = DataUtil.readIntBE(this.dataBytes, pos, 2, true);
            // With a size field of 30 the next record starts 36 bytes later.
            pos += 6 + entrySize;
            this.readEntity(actor, this.dataBytes, GameWorld.entityOffsets[i]);
            // keep entities sorted by drawOrder
            boolean append = true;
            for (int j = 0; j < this.entities.size(); ++j) {
                other = (Sprite)this.entities.elementAt(j);
                // Inserting before the first sprite whose drawOrder is equal or higher keeps the
                // list ascending, with the newer sprite ahead of its equals: orders 1, 3, 3 plus a
                // new 3 give 1, new 3, 3, 3.
                if (other.drawOrder >= actor.drawOrder) {
                    this.entities.insertElementAt(actor, j);
                    append = false;
                    break;
                }
            }
            if (append) {
                this.entities.addElement(actor);
            }
        }
        GameWorld.entityOffsets = null;
        // Script records begin right after the last entity record, so pos must have passed over
        // every entry.
        this.loadScripts(pos);
    }
    
    /**
     * Must run before findEntity, which reads entityIndex. The index is a snapshot: sprites added
     * or removed afterwards are not reflected until this is called again.
     */
    public void setParamSlot(final int paramSlot) {
        this.paramSlot = paramSlot;
        this.entityIndex = new Hashtable();
        Sprite actor = null;
        Vector<Sprite> group = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            // Sprites with no param at this slot are left out of the index, so findEntity can't
            // compare a param they lack.
            if (paramSlot >= actor.params.length) {
                continue;
            }
            if (this.entityIndex.containsKey(String.valueOf(actor.getType()))) {
                group = (Vector<Sprite>)this.entityIndex.get(String.valueOf(actor.getType()));
                group.addElement(actor);
            }
            else {
                group = new Vector();
                group.addElement(actor);
                this.entityIndex.put(String.valueOf(actor.getType()), group);
            }
        }
    }
    
    /**
     * If the type has an index group, returns the first sprite whose param at paramSlot equals
     * param, or simply the first when param is -1. If the type has no group, it scans all entities
     * for the first sprite of that type and ignores param. Returns null when nothing matches.
     */
    public Sprite findEntity(final int unitType, final int param) {
        Sprite actor = null;
        final Vector<Sprite> group = (Vector<Sprite>)this.entityIndex.get(String.valueOf(unitType));
        if (group != null) {
            for (int i = 0; i < group.size(); ++i) {
                actor = group.elementAt(i);
                if (param == -1 || actor.params[this.paramSlot] == param) {
                    break;
                }
                // Cleared after each failed candidate so that a loop that finds nothing returns
                // null rather than the last sprite tried.
                actor = null;
            }
        }
        else {
            for (int j = 0; j < this.entities.size(); ++j) {
                actor = (Sprite)this.entities.elementAt(j);
                if (actor != null) {
                    if (actor.getType() == unitType) {
                        break;
                    }
                }
                actor = null;
            }
        }
        return actor;
    }
    
    private void updateEntities() {
        if (GameWorld.stopped) {
            return;
        }
        Sprite actor = null;
        this.collisionTarget = null;
        // Walking backwards keeps removeElementAt from skipping an element; sprites that addSprite
        // appends during the pass sit past the starting index, so they are first updated on the
        // next pass.
        for (int i = this.entities.size() - 1; i > -1; --i) {
            actor = (Sprite)this.entities.elementAt(i);
            // A removed sprite other than the player is dropped only once its animation and its
            // played sequence have both finished, so death animations still play out.
            if (actor != this.player && actor.removed) {
                if (actor.isAnimEnd() && actor.sequenceDone) {
                    this.entities.removeElementAt(i);
                    actor = null;
                    continue;
                }
            }
            if (actor != this.player) {
                // Awake is recomputed each pass. A visible sprite wakes if the view overlaps its
                // area or, failing that, its body box; viewRect still holds the previous frame's
                // camera, because render moves the camera after this update.
                actor.setAwake(false);
                if (DataUtil.intersects(GameWorld.viewRect, actor.area)) {
                    if (actor.isVisible()) {
                        actor.setAwake(true);
                    }
                }
                else if (DataUtil.intersects(GameWorld.viewRect, actor.bodyBox) && actor.isVisible()) {
                    actor.setAwake(true);
                }
                // Flag 0x10 keeps a visible sprite awake even when it is out of view.
                if ((actor.entityFlags & 0x10) != 0x0 && actor.isVisible()) {
                    actor.setAwake(true);
                }
            }
            if (actor.isActive() || actor == this.player) {
                // Order matters: the action and animation advance first, then gravity moves the
                // sprite, and only then are contacts and attacks tested, against the new position.
                actor.updateAction();
                actor.advance();
                actor.parent = null;
                this.applyGravity(actor);
                this.checkContacts(actor);
                // A contact handler may set stopped; returning here skips the attack, update and
                // rule steps and the rest of the list.
                if (GameWorld.stopped) {
                    return;
                }
                this.checkAttacks(actor);
                this.fireObjectUpdate(actor);
                this.logic.applyStringRules(actor);
            }
        }
    }
    
    /**
     * Runs the same removal and wake steps as updateEntities, but active sprites only get gravity,
     * with no actions, contacts, events or rules.
     */
    private void updateEntitiesLite() {
        Sprite actor = null;
        this.collisionTarget = null;
        for (int i = this.entities.size() - 1; i > -1; --i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor != this.player && actor.removed) {
                if (actor.isAnimEnd() && actor.sequenceDone) {
                    this.entities.removeElementAt(i);
                    actor = null;
                    continue;
                }
            }
            if (actor != this.player) {
                actor.setAwake(false);
                if (DataUtil.intersects(GameWorld.viewRect, actor.area)) {
                    if (actor.isVisible()) {
                        actor.setAwake(true);
                    }
                }
                else if (DataUtil.intersects(GameWorld.viewRect, actor.bodyBox) && actor.isVisible()) {
                    actor.setAwake(true);
                }
                if ((actor.entityFlags & 0x10) != 0x0 && actor.isVisible()) {
                    actor.setAwake(true);
                }
            }
            if (actor.isActive() || actor == this.player) {
                this.applyGravity(actor);
            }
        }
    }
    
    /**
     * Only works in state 0 with a living, not-removed player; its hp value must parse as an
     * integer. Any of the listed flags, or SkillTrigger.comboLock, blocks movement for this key.
     */
    public void handleInput(final int keyCode) {
        if (this.manager.state == 0 && this.player != null && Integer.parseInt(this.player.getValue("hp")) > 0) {
            if (!this.player.removed) {
                if (this.player.hasFlag(268435456)) {
                    return;
                }
                if (this.player.hasFlag(8192) || SkillTrigger.comboLock || this.player.hasFlag(32768) || this.player.hasFlag(65536) || this.player.hasFlag(131072)) {
                    return;
                }
                // Codes 4 and 256 move left, 8 and 1024 move right, and every other code is
                // ignored.
                if (keyCode != 4 && keyCode != 256) {
                    if (keyCode != 8 && keyCode != 1024) {
                        return;
                    }
                    // While flag 32, 64 or 128 is set, the player is nudged a fixed 8 pixels and
                    // faced right, with no animation change and no update to moveDirection.
                    if (this.player.hasFlag(32) || this.player.hasFlag(64) || this.player.hasFlag(128)) {
                        this.player.posX += 8;
                        if (this.player.isMirrored()) {
                            this.player.mirror = false;
                        }
                        this.moveEntity(this.player);
                        return;
                    }
                    boolean turned = false;
                    if (this.player.isMirrored()) {
                        turned = true;
                        this.player.setMirrored(false);
                    }
                    // The new position is a target; moveEntity sweeps to it from prevX and may
                    // stop short at a wall.
                    this.player.posX += GameWorld.moveSpeed;
                    this.moveDirection = 1;
                    this.moveEntity(this.player);
                    // The walk animation is restarted, and a step effect spawned, when the player
                    // was idle, just turned, or finished a walk cycle without turning.
                    if (this.player.getAnimId() == this.idleAnim || (!turned && this.player.isAnimEnd() && this.player.getAnimId() == this.walkAnim) || turned) {
                        this.player.setAnimId(this.walkAnim);
                        this.player.markReady();
                        this.spawnStepEffect();
                    }
                    // The flag sets for the two directions differ in one bit: 2048 here, 1024 for
                    // the left step.
                    this.player.addFlag(526336);
                }
                else {
                    boolean turned = false;
                    if (!this.player.hasFlag(32) && !this.player.hasFlag(64) && !this.player.hasFlag(128)) {
                        if (!this.player.isMirrored()) {
                            turned = true;
                            this.player.setMirrored(true);
                        }
                        this.player.posX -= GameWorld.moveSpeed;
                        this.moveDirection = 0;
                        this.moveEntity(this.player);
                        if (this.player.getAnimId() == this.idleAnim || (!turned && this.player.isAnimEnd() && this.player.getAnimId() == this.walkAnim) || turned) {
                            this.player.setAnimId(this.walkAnim);
                            this.player.markReady();
                            this.spawnStepEffect();
                        }
                        this.player.addFlag(525312);
                    }
                    else {
                        // The left-hand twin of the flagged nudge above: face left and shift 8
                        // pixels, with no animation change.
                        if (!this.player.isMirrored()) {
                            this.player.mirror = true;
                        }
                        this.player.posX -= 8;
                        this.moveEntity(this.player);
                    }
                }
            }
        }
    }
    
    /**
     * Only a type-0 player spawns the effect. It is placed on the bottom edge at the left bound,
     * or at the right bound when mirrored, and faces the same way as the player.
     */
    private void spawnStepEffect() {
        if (this.player.getType() != 0) {
            return;
        }
        final short[] bounds = this.player.getBounds();
        int x = bounds[0];
        final int bottom = bounds[3];
        if (this.player.isMirrored()) {
            x = bounds[2];
        }
        if (this != null && this.spriteSet != null) {
            final Sprite effect = new Sprite(this, 101, 2, (short)x, (short)bottom);
            if (this.player.isMirrored()) {
                effect.setMirrored(true);
            }
            this.addSprite(effect);
            // Turns gravity off for every type-101 sprite, including the one just added, so the
            // effect doesn't fall.
            this.setGravity(101, false);
            effect.playSequence(new int[] { 2 }, -1);
        }
    }
    
    /**
     * Skipped in state 6 and for sprites without gravity; player must be set because its ghost
     * flag is read for every sprite.
     */
    private void applyGravity(final Sprite actor) {
        if (this.manager.state == 6 || !actor.hasGravity) {
            return;
        }
        actor.fallFromY = actor.posY;
        // Each pass pushes the sprite 15 pixels down and lets moveEntity stop it on a solid tile;
        // if it didn't move, it is standing on something.
        actor.posY += 10 + 5;
        this.moveEntity(actor);
        // While the player is a ghost, every sprite counts as not having fallen this frame, so
        // none gets the airborne flag.
        if (this.player.ghost) {
            actor.fallFromY = actor.posY;
        }
        // Flag 256 marks the sprite as airborne; once set, the rest runs only at the start of a
        // fall until land clears it.
        if (actor.fallFromY == actor.posY || actor.hasFlag(256)) {
            return;
        }
        actor.addFlag(256);
        // A type-0 sprite that starts falling from animation 0 or 1 switches to animation 6 with
        // flag 64 set, which later makes land play the landing and spawn dust.
        if (actor.getType() == 0 && (actor.getAnimId() == 0 || actor.getAnimId() == 1)) {
            actor.setAnimId(6);
            actor.addFlag(64);
            actor.solid = true;
        }
    }
    
    /**
     * Sprites with flag 536870912 never move here. The sweep runs from prevX and prevY to the
     * requested position. The sprite ends on the furthest tested point that is inside its area and
     * clear of blocking tiles; if no point is clear, it returns to the start, which itself is not
     * tested.
     */
    public void moveEntity(final Sprite actor) {
        if (actor == null || actor.hasFlag(536870912)) {
            return;
        }
        final int startX = actor.prevX;
        final int startY = actor.prevY;
        // For a 7-pixel step right the points are x + 2, x + 4, x + 6 and x + 7; an unmoved sprite
        // gives an empty array and the loop is skipped.
        final int[] cells = this.lineCells(startX, startY, actor.posX, actor.posY, this.moveStep);
        boolean keepX = false;
        boolean b2 = false;
        boolean blocked = false;
        int length = cells.length;
        // walk back from the target position until a free spot is found
        while (length > 0) {
            actor.posX = cells[length - 2];
            actor.posY = cells[length - 1];
            b2 = false;
            boolean outside;
            // A point is accepted only if it is inside the area (for a living monster) and
            // overlaps no blocking tile; the first accepted point, counting from the far end,
            // wins.
            if (!(outside = this.outsideArea(actor)) && !this.blockedByTile(actor)) {
                actor.moveBlocked = false;
                break;
            }
            if (outside) {
                // skipMove is set when the point was rejected for being outside the area, not when
                // a tile blocked it.
                actor.skipMove = true;
            }
            blocked = true;
            // When only one point is left, the fallback is the start position; otherwise it is the
            // previous point, which the next iteration tests.
            if (length - 2 - 2 <= 0) {
                if (!keepX) {
                    actor.posX = startX;
                }
                actor.posY = startY;
            }
            else {
                if (!keepX) {
                    actor.posX = cells[length - 2 - 2];
                }
                actor.posY = cells[length - 1 - 2];
            }
            length -= 2;
        }
        // prevX and prevY become the settled position, so the next sweep starts from where the
        // sprite really is.
        actor.prevX = actor.posX;
        actor.prevY = actor.posY;
        // Being stopped by the ground after gravity's push also counts as blocked, which is how
        // landing is detected.
        if (blocked) {
            if (actor == this.player && actor.getType() == 0 && (this.hasSolidBelow(actor, 0) || b2)) {
                this.land(actor);
                actor.ghost = false;
            }
            else if ((Rules.isMonster(actor) || Rules.isBoss(actor)) && this.hasSolidBelow(actor, 0)) {
                // Flags 262144 and 1048576 each start a one-time sequence once a monster or boss
                // has ground below it; 2097152 records that the second one already played.
                if (actor.hasFlag(262144)) {
                    actor.playSequence(new int[] { 8, 9 }, 11);
                    actor.clearFlag(262144);
                    actor.skipMove = false;
                }
                if (actor.hasFlag(1048576) && !actor.hasFlag(2097152)) {
                    actor.playSequence(new int[] { 8 }, 10);
                    actor.addFlag(2097152);
                }
            }
            actor.moveBlocked = true;
            if (actor == this.player && actor.getType() == 0) {
                actor.clearFlag(131072);
            }
        }
    }
    
    /**
     * Always marks the sprite solid, but does the rest only in state 0. The landing animation
     * plays if the sprite was flagged 64 or 128 or moved this frame. Flag 8192 picks sequence 31,
     * and otherwise landAnim runs unless the player has flag 2097152.
     */
    public void land(final Sprite actor) {
        actor.solid = true;
        if (this.manager.state != 0 || this.spriteSet == null || this == null) {
            return;
        }
        if (actor.hasFlag(64) || actor.hasFlag(128) || actor.fallFromY != actor.getY()) {
            if (actor.hasFlag(8192)) {
                actor.playSequence(new int[] { 31 }, 0);
            }
            else if (!this.player.hasFlag(2097152)) {
                actor.playSequence(new int[] { this.landAnim }, this.idleAnim);
            }
            actor.clearFlag(32768);
            actor.clearFlag(65536);
        }
        boolean effectSpawned = false;
        // Flags 64 and 128 are both cleared, but only one dust effect spawns even when both were
        // set.
        if (actor.hasFlag(64)) {
            actor.clearFlag(64);
            effectSpawned = true;
            final Sprite effect = new Sprite(this, 101, 3, actor.getX(), actor.getY());
            this.addSprite(effect);
            this.setGravity(101, false);
            effect.playSequence(new int[] { 3 }, -1);
        }
        if (actor.hasFlag(128)) {
            actor.clearFlag(128);
            if (!effectSpawned) {
                final Sprite effect = new Sprite(this, 101, 3, actor.getX(), actor.getY());
                this.addSprite(effect);
                this.setGravity(101, false);
                effect.playSequence(new int[] { 3 }, -1);
            }
        }
        // Landing resets both air-skill flags in SkillTrigger and clears the airborne flag 256.
        SkillTrigger.airSkillUsed = false;
        SkillTrigger.airSpecialUsed = false;
        actor.clearFlag(256);
    }
    
    /**
     * player must be set. Sprites on layers 4 and 5 use their area and a point test against the
     * other sprite's position; all others use box overlap. Each hit fires a collision event and
     * sets a parent link.
     */
    private void checkContacts(final Sprite target) {
        target.parent = null;
        if (target.removed) {
            return;
        }
        if (this.player != target) {
            final short[] playerBounds = this.player.getBounds();
            short[] bounds;
            if (target.layer == 4 || target.layer == 5) {
                bounds = target.getArea();
            }
            else {
                bounds = target.getBounds();
            }
            if (target.layer == 4 || target.layer == 5) {
                if (DataUtil.containsPoint((short)this.player.posX, (short)this.player.posY, bounds)) {
                    this.fireCollision(this.player, target);
                    target.parent = this.player;
                }
            }
            else if (DataUtil.intersects(playerBounds, bounds)) {
                this.fireCollision(this.player, target);
                target.parent = this.player;
            }
        }
        // Each collider whose type differs from the target's is tested against the target; on a
        // hit the collider's parent becomes the target, the reverse of the player case above.
        if (this.player != target) {
            Sprite actor = null;
            for (int i = 0; i < this.colliders.size(); ++i) {
                actor = (Sprite)this.colliders.elementAt(i);
                if (actor.getType() != target.getType()) {
                    short[] actorBounds;
                    if (actor.layer == 4 || actor.layer == 5) {
                        actorBounds = actor.getArea();
                    }
                    else {
                        actorBounds = actor.getBounds();
                    }
                    short[] targetBounds;
                    if (target.layer == 4 || target.layer == 5) {
                        targetBounds = target.getArea();
                    }
                    else {
                        targetBounds = target.getBounds();
                    }
                    if (target.layer == 4 || target.layer == 5) {
                        if (DataUtil.containsPoint((short)actor.posX, (short)actor.posY, targetBounds)) {
                            this.fireCollision(actor, target);
                            actor.parent = target;
                        }
                    }
                    else if (DataUtil.intersects(actorBounds, targetBounds)) {
                        this.fireCollision(actor, target);
                        actor.parent = target;
                    }
                }
            }
        }
    }
    
    /**
     * Both tests can succeed in the same frame, raising kind 0 and then kind 1; both set the
     * sprite's parent to the player.
     */
    private void checkAttacks(final Sprite actor) {
        if (actor.removed) {
            return;
        }
        if (this.player != actor) {
            if (DataUtil.intersects(this.player.getAttackBox(), actor.getBounds())) {
                this.fireCollisionEnd(this.player, actor, 0);
                actor.parent = this.player;
            }
            if (DataUtil.intersects(this.player.getBounds(), actor.getAttackBox())) {
                this.fireCollisionEnd(this.player, actor, 1);
                actor.parent = this.player;
            }
        }
    }
    
    /**
     * Row-major index into collision layer 4: in a 20-wide layer, column 3 of row 2 is 43.
     * Out-of-range cells, or no map at all, give -1.
     */
    private int tileIndexAt(final int col, final int row) {
        if (this.tileMap == null) {
            return -1;
        }
        if (col >= 0 && col < this.tileMap.layerWidths[4] && row >= 0 && row < this.tileMap.layerHeights[4]) {
            return row * this.tileMap.layerWidths[4] + col;
        }
        return -1;
    }
    
    public int tileAt(final int col, final int row) {
        final int index = this.tileIndexAt(col, row);
        if (index < 0) {
            // Cells off the map read as 10, the value blockedByTile and hasSolidBelow treat as
            // solid, so map edges act as walls and floor.
            return 10;
        }
        // Only the low seven bits are the tile value, so a tile byte with its top bit set compares
        // as the same tile without it.
        return (this.tileMap.tileIds[4][index] & 0xFF) & 0x7F;
    }
    
    /** Returns x,y pairs stepping from (x0, y0) to (x1, y1) every step units along the longer axis. */
    private int[] lineCells(final int x0, final int y0, final int x1, final int y1, final int step) {
        int[] cells = null;
        final int dx = x1 - x0 > 0 ? (x1 - x0) : (x0 - x1);
        final int dy = y1 - y0 > 0 ? (y1 - y0) : (y0 - y1);
        final int distance = (dx > dy) ? dx : dy;
        // The count rounds up: from (0,0) to (25,10) with step 10 the distance is 25 and count is
        // 3. The loop fills (10,4) and (20,8), and the end point (25,10) fills the third pair.
        final int count = distance % step > 0 ? (distance / step + 1) : (distance / step);
        cells = new int[count * 2];
        int cell = -1;
        int sign = 1;
        if (dx > dy) {
            sign = ((x1 - x0 > 0) ? 1 : -1);
        }
        else {
            sign = ((y1 - y0 > 0) ? 1 : -1);
        }
        for (int i = step; i < distance; i += step) {
            ++cell;
            if (dx > dy) {
                cells[2 * cell + 0] = x0 + i * sign;
                // The shorter axis is interpolated in integer math; since sign matches x1 - x0, i
                // times sign over x1 - x0 is i over the distance, and the division truncates
                // toward zero.
                cells[2 * cell + 1] = y0 + (y1 - y0) * i * sign / (x1 - x0);
            }
            else {
                cells[2 * cell + 0] = x0 + (x1 - x0) * i * sign / (y1 - y0);
                cells[2 * cell + 1] = y0 + i * sign;
            }
        }
        // The target is always written as the last pair; only when start and end are equal is the
        // array empty.
        if (cells.length > 0) {
            ++cell;
            cells[2 * cell + 0] = x1;
            cells[2 * cell + 1] = y1;
        }
        return cells;
    }
    
    /**
     * Tests every cell the bounds cover on layer 4 for the solid value 10. Bounds are divided by
     * 16 with Java's truncation, so a coordinate of -5 maps to column 0, not -1. An exception is
     * printed and treated as not blocked.
     */
    private boolean blockedByTile(final Sprite actor) {
        try {
            final short[] bounds = actor.getBounds();
            final int left = bounds[0] / 16;
            final int right = bounds[2] / 16;
            final int top = bounds[1] / 16;
            final int bottom = bounds[3] / 16;
            for (int j = left; j <= right; ++j) {
                for (int k = top; k <= bottom; ++k) {
                    if (this.tileAt(j, k) == 10) {
                        return true;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Looks at the row just under the cell holding bounds bottom minus offsetY: with a bottom of
     * 47 and offset 0 it checks row 3, across every column the sprite covers.
     */
    public boolean hasSolidBelow(final Sprite actor, final int offsetY) {
        final short[] bounds = actor.getBounds();
        final int left = bounds[0] / 16;
        final int right = bounds[2] / 16;
        final int bottom = (bounds[3] - offsetY) / 16;
        for (int j = left; j <= right; ++j) {
            if (this.tileAt(j, bottom + 1) == 10) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only a living monster outside a boss level can be rejected here. It is rejected when its
     * bounds leave its area horizontally, which keeps it inside that range while moveEntity walks
     * back.
     */
    private boolean outsideArea(final Sprite actor) {
        if (Rules.bossLevelFlag) {
            return false;
        }
        if (!Rules.isMonster(actor)) {
            return false;
        }
        if (Integer.parseInt(actor.getValue("hp")) <= 0) {
            return false;
        }
        try {
            if (!DataUtil.isInsideX(actor.getBounds(), actor.getArea())) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    private void drawEntities(final Graphics graphics) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            // A type-0 sprite with flag 8388608 is drawn on two frames out of three, depending on
            // Rules.invincibleTicks; with no player set, only sprites in this case are drawn.
            if (actor.getType() == 0 && actor.hasFlag(8388608)) {
                if (Rules.invincibleTicks % 3 != 0) {
                    actor.render(graphics);
                }
            }
            else if (this.player != null) {
                // While the player has flag 268435456, only monsters, bosses and types 0, 118 and
                // 101 are drawn.
                if (this.player.hasFlag(268435456)) {
                    if (Rules.isMonster(actor) || Rules.isBoss(actor) || actor.getType() == 0 || actor.getType() == 118 || actor.getType() == 101) {
                        actor.render(graphics);
                    }
                }
                else {
                    actor.render(graphics);
                }
            }
            final short[] bounds = actor.getBounds();
            final short[] attackBox = actor.getAttackBox();
            if (actor.isActive()) {}
            // Types 57, 58 and 59 get a white line from their spawn point to their current
            // position, in screen coordinates.
            if (actor.getType() == 57 || actor.getType() == 58 || actor.getType() == 59) {
                graphics.setColor(16777215);
                graphics.drawLine(actor.spawnX - GameWorld.viewX, actor.spawnY - GameWorld.viewY, actor.getX() - GameWorld.viewX, actor.getY() - GameWorld.viewY);
            }
        }
    }
    
    /**
     * Each frame runs updates, then camera, then drawing. Up to state 3 the full update runs and
     * the camera follows the player; in state 1 it moves only while a path runs. Above 3 only the
     * lite update runs, and a contact target still recorded gets its event and contacts again.
     */
    public void render(final Graphics graphics) {
        if (this.manager.state <= 3) {
            this.updateEntities();
            if (this.manager.state != 1) {
                this.updateCamera(0, 0);
            }
            else if (this.pathing) {
                this.pathDone = this.advancePath();
                this.updateCamera(this.pathX, this.pathY);
            }
        }
        else {
            this.updateEntitiesLite();
            if (this.collisionTarget != null) {
                this.fireObjectUpdate(this.collisionTarget);
                this.checkContacts(this.collisionTarget);
            }
        }
        if (GameWorld.stopped) {
            return;
        }
        // Level 1000 draws image 5 at the view origin instead of the tile map.
        if (Rules.currentLevelId == 1000) {
            ImageBank.drawImage(5, graphics, GameWorld.viewX, GameWorld.viewY, 0);
        }
        else {
            this.tileMap.drawMap(graphics, GameWorld.viewX, GameWorld.viewY);
        }
        this.drawEntities(graphics);
        DataUtil.clipToScreen(graphics);
    }
    
    /**
     * Paints only while the player has flag 268435456, returning true. The rectangle starts 16
     * pixels outside the 240 by 320 screen and is larger than it, so the whole screen is covered.
     * Each call advances one colour and stops on the last.
     */
    public boolean drawFade(final Graphics graphics) {
        if (this.player != null) {
            if (this.player.hasFlag(268435456)) {
                graphics.setColor(GameWorld.fadeColors[GameWorld.colorIndex][0], GameWorld.fadeColors[GameWorld.colorIndex][1], GameWorld.fadeColors[GameWorld.colorIndex][2]);
                graphics.fillRect(-16, -16, 304, 384);
                ++GameWorld.fadeFrames;
                ++GameWorld.colorIndex;
                if (GameWorld.colorIndex > GameWorld.fadeColors.length - 1) {
                    GameWorld.colorIndex = GameWorld.fadeColors.length - 1;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Restarts the fade at its first colour; it has to run before a new fade, since drawFade only
     * ever moves the index forward.
     */
    public static void resetFade() {
        GameWorld.colorIndex = 0;
        GameWorld.fadeFrames = 0;
    }
    
    /**
     * Forwards to the manager's canvas, so it needs the constructor that sets manager.
     */
    public int getNewKeys() {
        return this.manager.canvas.getNewKeys();
    }
}
