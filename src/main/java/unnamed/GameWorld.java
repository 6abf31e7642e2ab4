package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld {
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    private int counter = -1;
    public static Hashtable statDefaults;
    public static int moveSpeed;
    public static int colorIndex;
    public static int fadeFrames;
    public static int[][] fadeColors;
    public static boolean stopped;
    public static boolean paused;
    public LogicLoader eventBus = null;
    public ScreenManager control = null;
    private static String[] strings;
    private SpriteListener listener = null;
    private Vector overlays = new Vector();
    public SpriteSet messageBox = null;
    private TileMap tileMap = null;
    public String[] mapNames = null;
    private Hashtable scriptTable = null;
    private byte[] dataBytes;
    public Sprite pendingTarget = null;
    public Vector entities = null;
    private Vector nearbyEntities = null;
    public int currentLayer = 0;
    public Sprite player = null;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int overrideCamX;
    public static int overrideCamY;
    public static int defaultCamX;
    public static int defaultCamY;
    public static int viewX;
    public static int viewY;
    public static short[] viewRect = new short[4];
    public int portalX = -1;
    public int portalY = -1;
    public int portalId = -1;
    private byte savedState = -1;
    public boolean pathing = false;
    private int pathIndex = 0;
    private int pathX;
    private int pathY;
    private int[] pathPoints = null;
    private byte pathStep = (byte)10;
    private int pathStepSize = 2;
    public boolean pathDone = false;
    public ValueTable shakeController = null;
    private int moveDirection = 0;
    public static int entityCount;
    public static int[] entityOffsets;
    private Hashtable entityIndex = null;
    public static int scriptCount;
    public static short[] scriptIds;
    public static byte[] scriptFlags;
    public static short[][] scriptCodes;
    public static byte[][][] scriptData;
    public byte lastFlag = (byte)-1;
    
    static
    {
        GameWorld.statDefaults = new Hashtable();
        GameWorld.colorIndex = 0;
        GameWorld.fadeFrames = 0;
        GameWorld.fadeColors = new int[][]{{ 52, 9, 34 }, { 66, 8, 42 }, { 235, 59, 59 }, { 242, 25, 25 }, new int[3], { 52, 9, 34 }, { 66, 8, 42 }, { 235, 59, 59 }, { 242, 25, 25 }, new int[3], { 52, 9, 34 }, { 66, 8, 42 }, { 235, 59, 59 }, { 242, 25, 25 }, new int[3] };
        GameWorld.stopped = false;
        GameWorld.paused = false;
    }
    
    public GameWorld() {
        super();
        this.player = null;
        this.portalId = -1;
        this.portalX = -1;
        this.portalY = -1;
        this.entities = null;
        this.nearbyEntities = null;
        this.listener = null;
        this.pendingTarget = null;
        this.mapNames = null;
        this.scriptTable = null;
        this.eventBus = null;
        this.shakeController = null;
        this.lastFlag = -1;
        this.pathStep = 10;
        this.pathIndex = 0;
        this.pathing = false;
        this.pathDone = false;
        this.pathPoints = null;
        this.savedState = -1;
        this.entityIndex = null;
        this.currentLayer = 0;
        this.pathStepSize = 2;
        this.moveDirection = 0;
        this.tileMap = new TileMap();
        this.tileMap.setSource(this);
        this.entities = new Vector();
        this.nearbyEntities = new Vector();
        this.scriptTable = new Hashtable();
        this.eventBus = new LogicLoader(this);
        this.messageBox = new SpriteSet();
        this.shakeController = new ValueTable();
    }
    
    public GameWorld(final ScreenManager stage) {
        super();
        this.player = null;
        this.portalId = -1;
        this.portalX = -1;
        this.portalY = -1;
        this.entities = null;
        this.nearbyEntities = null;
        this.listener = null;
        this.pendingTarget = null;
        this.mapNames = null;
        this.scriptTable = null;
        this.eventBus = null;
        this.shakeController = null;
        this.lastFlag = -1;
        this.pathStep = 10;
        this.pathIndex = 0;
        this.pathing = false;
        this.pathDone = false;
        this.pathPoints = null;
        this.savedState = -1;
        this.entityIndex = null;
        this.currentLayer = 0;
        this.pathStepSize = 2;
        this.moveDirection = 0;
        this.tileMap = new TileMap();
        this.tileMap.setSource(this);
        this.entities = new Vector();
        this.nearbyEntities = new Vector();
        this.control = stage;
        stage.setEventHandler(this);
        this.resetCamera();
        this.scriptTable = new Hashtable();
        this.eventBus = new LogicLoader(this);
        this.messageBox = new SpriteSet();
        this.messageBox.gameContext = stage;
        this.shakeController = new ValueTable();
    }
    
    public void setState(final byte state) {
        this.control.state = state;
    }
    
    public int getState() {
        return this.control.state;
    }
    
    public void loadLogic(final String s) {
        this.eventBus.loadLogic(s);
        this.notifyAllEntities();
    }
    
    public void loadAiLogic(final String s) {
        this.eventBus.loadAiLogic(s);
    }
    
    public void handleContact(final Sprite actor, final Sprite actor2) {
        this.eventBus.applyRulesForward(actor, actor2);
    }
    
    public void handleHit(final Sprite actor, final Sprite actor2, final int n) {
        this.eventBus.applyRulesReverse(actor, actor2, n);
    }
    
    public void trackTarget(final Sprite actor, final Sprite actor2) {
        this.eventBus.tryGroupMatch(actor, actor2);
    }
    
    public void registerScript(final String s, final String s2, final byte b) {
        if (!this.scriptTable.containsKey(s)) {
            ++this.counter;
            final ScriptVariable scriptEntry = new ScriptVariable(this);
            scriptEntry.name = s;
            scriptEntry.script = s2;
            scriptEntry.index = this.counter;
            scriptEntry.type = b;
            this.scriptTable.put(s, scriptEntry);
        }
    }
    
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
    
    public int scriptIndexOf(final String s) {
        final ScriptVariable scriptEntry = (ScriptVariable)this.scriptTable.get(s);
        if (scriptEntry != null) {
            this.lastFlag = scriptEntry.type;
            return scriptEntry.index;
        }
        return -1;
    }
    
    public byte scriptTypeOf(final String s) {
        final ScriptVariable scriptEntry = (ScriptVariable)this.scriptTable.get(s);
        if (scriptEntry != null) {
            return scriptEntry.type;
        }
        return -1;
    }
    
    /** Advances one step along the current path; returns true once the path is finished. */
    public boolean advancePath() {
        if (this.pathing) {
            if (this.pathIndex * 2 < this.pathPoints.length) {
                this.pathX = this.pathPoints[this.pathIndex * 2];
                this.pathY = this.pathPoints[this.pathIndex * 2 + 1];
                ++this.pathIndex;
                return false;
            }
            else {
                this.pathing = false;
                this.control.state = this.savedState;
                return true;
            }
        }
        return true;
    }
    
    public void startPath(final Sprite actor, final Sprite actor2) {
        this.savedState = this.control.state;
        this.control.state = (byte)1;
        this.pathPoints = this.lineCells(actor.posX, actor.posY, actor2.posX, actor2.posY, this.pathStep);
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
            this.eventBus.applyUnitState(actor);
        }
    }
    
    public void applyStats(final short n, final String s, final String s2) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (n == actor.getAnimState()) {
                if (43 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[0][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[0][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[0][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[0][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[0][5])).toString());
                }
                else if (51 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[1][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[1][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[1][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[1][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[1][5])).toString());
                }
                else if (48 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[2][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[2][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[2][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[2][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[2][5])).toString());
                }
                else if (41 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[3][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[3][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[3][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[3][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[3][5])).toString());
                }
                else if (54 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[4][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[4][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[4][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[4][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[4][5])).toString());
                }
                else if (45 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[5][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[5][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[5][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[5][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[5][5])).toString());
                }
                else if (44 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[6][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[6][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[6][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[6][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[6][5])).toString());
                }
                else if (39 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[7][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[7][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[7][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[7][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[7][5])).toString());
                }
                else if (57 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[8][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[8][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[8][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[8][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[8][5])).toString());
                }
                else if (42 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[9][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[9][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[9][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[9][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[9][5])).toString());
                }
                else if (38 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[10][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[10][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[10][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[10][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[10][5])).toString());
                }
                else if (70 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[11][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[11][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[11][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[11][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[11][5])).toString());
                }
                else if (72 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[12][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[12][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[12][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[12][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[12][5])).toString());
                }
                else if (40 == n) {
                    actor.setValue("hp", new StringBuffer(String.valueOf(StatTable.values[13][1])).toString());
                    actor.setValue("atk", new StringBuffer(String.valueOf(StatTable.values[13][2])).toString());
                    actor.setValue("def", new StringBuffer(String.valueOf(StatTable.values[13][3])).toString());
                    actor.setValue("exp", new StringBuffer(String.valueOf(StatTable.values[13][4])).toString());
                    actor.setValue("money", new StringBuffer(String.valueOf(StatTable.values[13][5])).toString());
                }
                else {
                    actor.setValue(s, s2);
                }
            }
        }
    }
    
    public void setListener(final SpriteListener listener) {
        this.listener = listener;
    }
    
    private void fireMoved(final Sprite pendingTarget, final Sprite actor) {
        if (this.listener != null) {
            this.pendingTarget = actor;
            this.listener.onCollision(pendingTarget, actor);
        }
    }
    
    private void fireFace(final Sprite actor, final Sprite actor2, final int n) {
        if (this.listener != null) {
            this.listener.onCollisionEnd(actor, actor2, n);
        }
    }
    
    private void fireNear(final Sprite actor) {
        if (this.listener != null) {
            this.listener.onObjectUpdate(actor);
        }
    }
    
    public void setPortalId(final int portalId) {
        this.portalId = portalId;
    }
    
    public void setPortalX(final int portalX) {
        this.portalX = portalX;
    }
    
    public int getPortalX() {
        return this.portalX;
    }
    
    public int getPortalId() {
        return this.portalId;
    }
    
    public void setPortalY(final int portalY) {
        this.portalY = portalY;
    }
    
    public void loadStrings(final String s) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            final int unsignedShort = dataInputStream.readUnsignedShort();
            GameWorld.strings = new String[unsignedShort];
            for (int i = 0; i < unsignedShort; ++i) {
                GameWorld.strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public String getText(final int n) {
        return GameWorld.strings[n];
    }
    
    public void selectPlayerById(final int n) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor.getAnimState() == n) {
                this.player = actor;
                break;
            }
        }
    }
    
    public void setPlayer(final Sprite actor) {
        if (actor != null && this.entities.contains(actor)) {
            this.player = actor;
        }
    }
    
    public void preloadActor(final int n) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor.getAnimState() == n) {
                this.nearbyEntities.addElement(actor);
            }
        }
    }
    
    public void unloadActor(final int n) {
        Sprite actor = null;
        for (int i = this.nearbyEntities.size() - 1; i > -1; --i) {
            actor = (Sprite)this.nearbyEntities.elementAt(i);
            if (actor.getAnimState() == n) {
                this.nearbyEntities.removeElementAt(i);
            }
        }
    }
    
    public void dispose() {
        this.overlays.removeAllElements();
        this.overlays = null;
        this.entities.removeAllElements();
        this.entities = null;
        this.nearbyEntities.removeAllElements();
        this.nearbyEntities = null;
        this.tileMap.clearLayers();
        this.tileMap = null;
        this.scriptTable.clear();
        this.scriptTable = null;
        this.eventBus.clear();
        this.eventBus = null;
        this.counter = -1;
        this.messageBox.release();
        this.messageBox = null;
    }
    
    public void showDialog(final String s) {
        this.messageBox.loadEntries(s);
    }
    
    public void loadActor(final int n, final String s) {
        this.messageBox.loadSprite(n, s);
    }
    
    public void addOverlay(final String s, final int n, final int n2) {
        if (this.messageBox != null) {
            this.overlays.addElement(this.messageBox.createSprite(s, n, n2));
        }
    }
    
    public void sendMessage(final String s) {
        this.tileMap.loadBackground(s);
    }
    
    public Vector getOverlays() {
        return this.overlays;
    }
    
    public void setActorActive(final int n, final boolean canMove) {
        Sprite actor = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor.getAnimState() == n) {
                actor.canMove = canMove;
            }
        }
    }
    
    private void resetCamera() {
        GameWorld.paused = false;
        GameWorld.viewX = 0;
        GameWorld.viewY = 0;
    }
    
    private void updateCamera(int n, int n2) {
        if (GameWorld.stopped) {
            return;
        }
        int n3 = 0;
        int n4 = 0;
        if (this.control.state != 1) {
            n3 = ((GameWorld.overrideCamX < 0) ? GameWorld.defaultCamX : (this.player.posX + GameWorld.cameraOffsetX));
            n4 = ((GameWorld.overrideCamY < 0) ? GameWorld.defaultCamY : (this.player.posY + GameWorld.cameraOffsetY));
        }
        else {
            n3 = ((GameWorld.overrideCamX < 0) ? GameWorld.defaultCamX : (n + GameWorld.cameraOffsetX));
            n4 = ((GameWorld.overrideCamY < 0) ? GameWorld.defaultCamY : (n2 + GameWorld.cameraOffsetY));
        }
        n = n3 - 240 / 2;
        if (n <= 0) {
            n = 0;
        }
        if (n >= this.tileMap.layerOffsetX[0] - 240) {
            n = this.tileMap.layerWidths[0] * 16 - 240;
        }
        n2 = n4 - 219;
        if (n2 <= 0) {
            n2 = 0;
        }
        if (n2 >= this.tileMap.layerOffsetY[0] - 320) {
            n2 = this.tileMap.layerHeights[0] * 16 - 320;
        }
        GameWorld.viewX = n;
        GameWorld.viewY = n2;
        GameWorld.viewRect[0] = (short)GameWorld.viewX;
        GameWorld.viewRect[1] = (short)GameWorld.viewY;
        GameWorld.viewRect[2] = (short)(GameWorld.viewX + 240);
        GameWorld.viewRect[3] = (short)(GameWorld.viewY + 320);
        GameWorld.viewCenterX = GameWorld.viewX + 240 / 2;
        GameWorld.viewCenterY = GameWorld.viewY + 320 / 2;
    }
    
    private void loadMap(final String s, final int n) throws Exception {
        final DataInputStream openDataStream = DataUtil.openDataStream(s, n);
        final int dataOffset = DataUtil.readDataOffset(n);
        final byte[] b = new byte[dataOffset];
        openDataStream.readFully(b, 0, dataOffset);
        openDataStream.close();
        System.gc();
        int n2 = 0;
        ++n2;
        this.tileMap.tileIds = new byte[5][];
        this.tileMap.layerWidths = new int[5];
        this.tileMap.layerHeights = new int[5];
        this.tileMap.layerOffsetX = new int[5];
        this.tileMap.layerOffsetY = new int[5];
        for (int i = 0; i < 5; ++i) {
            this.tileMap.layerWidths[i] = DataUtil.readShortAt(b, n2);
            n2 += 2;
            this.tileMap.layerHeights[i] = DataUtil.readShortAt(b, n2);
            n2 += 2;
            this.tileMap.layerOffsetX[i] = this.tileMap.layerWidths[i] * 16;
            this.tileMap.layerOffsetY[i] = this.tileMap.layerHeights[i] * 16;
            n2 += 2;
            this.tileMap.tileIds[i] = new byte[this.tileMap.layerWidths[i] * this.tileMap.layerHeights[i]];
            DataUtil.copyBytes(b, n2, this.tileMap.tileIds[i]);
            n2 += this.tileMap.tileIds[i].length;
        }
        final byte[] released = (byte[])null;
        System.gc();
    }
    
    private void loadData(final String s, final int n) throws Exception {
        final DataInputStream openDataStream = DataUtil.openDataStream(s, n);
        final int dataOffset = DataUtil.readDataOffset(n);
        this.dataBytes = new byte[dataOffset];
        openDataStream.readFully(this.dataBytes, 0, dataOffset);
        openDataStream.close();
        System.gc();
        this.loadEntities();
    }
    
    public void loadAll(final String s, final String s2, final int n) {
        try {
            this.loadMap(s, 0);
            this.loadData(s2, n);
            this.setLayer(0);
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
    
    private void loadScripts(int n) {
        GameWorld.scriptCount = DataUtil.byteAt(this.dataBytes, n);
        if (GameWorld.scriptCount == 0) {
            return;
        }
        ++n;
        GameWorld.scriptIds = new short[GameWorld.scriptCount];
        GameWorld.scriptFlags = new byte[GameWorld.scriptCount];
        GameWorld.scriptCodes = new short[GameWorld.scriptCount][];
        GameWorld.scriptData = new byte[GameWorld.scriptCount][][];
        for (int i = 0; i < GameWorld.scriptCount; ++i) {
            GameWorld.scriptIds[i] = DataUtil.readShortAt(this.dataBytes, n);
            n += 2;
            final int n2 = DataUtil.byteAt(this.dataBytes, n);
            ++n;
            GameWorld.scriptFlags[i] = (byte)n2;
            GameWorld.scriptCodes[i] = new short[n2];
            GameWorld.scriptData[i] = new byte[n2][];
            for (int j = 0; j < n2; ++j) {
                GameWorld.scriptCodes[i][j] = DataUtil.readShortAt(this.dataBytes, n);
                n += 2;
                final int n3 = DataUtil.byteAt(this.dataBytes, n);
                ++n;
                GameWorld.scriptData[i][j] = new byte[n3 * 8];
                DataUtil.copyBytes(this.dataBytes, n, GameWorld.scriptData[i][j]);
                n += GameWorld.scriptData[i][j].length;
            }
        }
    }
    
    private void readEntity(final Sprite actor, final byte[] array, int n) {
        n += 2;
        actor.setFrame(array[n++]);
        final byte b = array[n++];
        final int intBE = DataUtil.readIntBE(array, n, 4, true);
        n += 4;
        actor.setMirrored((intBE & 0x1) != 0x0);
        actor.setFlipX((intBE & 0x2) != 0x0);
        actor.hitBox = array[n++];
        final int n2 = array[n++] >> 1;
        actor.params = new short[n2];
        actor.posX = DataUtil.readIntBE(array, n, 2, true);
        actor.frameSpeed = actor.posX;
        actor.baseFrame = actor.posX;
        n += 2;
        actor.posY = DataUtil.readIntBE(array, n, 2, true);
        actor.frameTimer = actor.posY;
        actor.baseState = actor.posY;
        n += 2;
        n += 8;
        if (n2 > 0) {
            for (int i = 0; i < n2; ++i) {
                actor.params[i] = (short)DataUtil.readIntBE(array, n, 2, true);
                n += 2;
            }
        }
        actor.setAnimId(b);
        actor.target = b;
        actor.hitCount = 0;
        actor.hitTimer = 0;
        Rules.startPatrol(actor);
    }
    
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
    
    private void loadEntities() {
        Sprite actor = null;
        Sprite element = null;
        GameWorld.entityCount = DataUtil.readIntBE(this.dataBytes, 0, 2, true);
        GameWorld.entityOffsets = new int[GameWorld.entityCount];
        int entrySize = 0;
        int n = 2;
        for (int i = 0; i < GameWorld.entityCount; ++i) {
            actor = new Sprite(this);
            GameWorld.entityOffsets[i] = n;
            actor.stepIndex = DataUtil.readIntBE(this.dataBytes, n + 4, 4, true);
            actor.boundsC[0] = (short)DataUtil.readIntBE(this.dataBytes, n + 10 + 3 + 1, 2, true);
            actor.boundsC[1] = (short)DataUtil.readIntBE(this.dataBytes, n + 12 + 3 + 1, 2, true);
            actor.boundsC[2] = (short)DataUtil.readIntBE(this.dataBytes, n + 14 + 3 + 1, 2, true);
            actor.boundsC[3] = (short)DataUtil.readIntBE(this.dataBytes, n + 16 + 3 + 1, 2, true);
            entrySize = DataUtil.readIntBE(this.dataBytes, n, 2, true);
            n += 6 + entrySize;
            this.readEntity(actor, this.dataBytes, GameWorld.entityOffsets[i]);
            // keep entities sorted by hitBox
            boolean b = true;
            for (int j = 0; j < this.entities.size(); ++j) {
                element = (Sprite)this.entities.elementAt(j);
                if (element.hitBox >= actor.hitBox) {
                    this.entities.insertElementAt(actor, j);
                    b = false;
                    break;
                }
            }
            if (b) {
                this.entities.addElement(actor);
            }
        }
        GameWorld.entityOffsets = null;
        this.loadScripts(n);
    }
    
    public void setLayer(final int currentLayer) {
        this.currentLayer = currentLayer;
        this.entityIndex = new Hashtable();
        Sprite actor = null;
        Vector<Sprite> v = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (currentLayer >= actor.params.length) {
                continue;
            }
            if (this.entityIndex.containsKey(String.valueOf(actor.getAnimState()))) {
                v = (Vector<Sprite>)this.entityIndex.get(String.valueOf(actor.getAnimState()));
                v.addElement(actor);
            }
            else {
                v = new Vector();
                v.addElement(actor);
                this.entityIndex.put(String.valueOf(actor.getAnimState()), v);
            }
        }
    }
    
    public Sprite findEntity(final int n, final int n2) {
        Sprite actor = null;
        final Vector<Sprite> v = (Vector<Sprite>)this.entityIndex.get(String.valueOf(n));
        if (v != null) {
            for (int i = 0; i < v.size(); ++i) {
                actor = (Sprite)v.elementAt(i);
                if (n2 == -1 || actor.params[this.currentLayer] == n2) {
                    break;
                }
                actor = null;
            }
        }
        else {
            for (int j = 0; j < this.entities.size(); ++j) {
                actor = (Sprite)this.entities.elementAt(j);
                if (actor != null) {
                    if (actor.getAnimState() == n) {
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
        this.pendingTarget = null;
        for (int i = this.entities.size() - 1; i > -1; --i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor != this.player && actor.paused) {
                if (actor.isAnimEnd() && actor.playing) {
                    this.entities.removeElementAt(i);
                    actor = null;
                    continue;
                }
            }
            if (actor != this.player) {
                actor.setAwake(false);
                if (DataUtil.intersects(GameWorld.viewRect, actor.boundsC)) {
                    if (actor.isVisible()) {
                        actor.setAwake(true);
                    }
                }
                else if (DataUtil.intersects(GameWorld.viewRect, actor.boundsA) && actor.isVisible()) {
                    actor.setAwake(true);
                }
                if ((actor.stepIndex & 0x10) != 0x0 && actor.isVisible()) {
                    actor.setAwake(true);
                }
            }
            if (actor.isActive() || actor == this.player) {
                actor.updateAnim();
                actor.advance();
                actor.parent = null;
                this.updateEntityState(actor);
                this.updateFollowers(actor);
                if (GameWorld.stopped) {
                    return;
                }
                this.checkTriggers(actor);
                this.fireNear(actor);
                this.eventBus.applyStringRules(actor);
            }
        }
    }
    
    private void updateEntitiesLite() {
        Sprite actor = null;
        this.pendingTarget = null;
        for (int i = this.entities.size() - 1; i > -1; --i) {
            actor = (Sprite)this.entities.elementAt(i);
            if (actor != this.player && actor.paused) {
                if (actor.isAnimEnd() && actor.playing) {
                    this.entities.removeElementAt(i);
                    actor = null;
                    continue;
                }
            }
            if (actor != this.player) {
                actor.setAwake(false);
                if (DataUtil.intersects(GameWorld.viewRect, actor.boundsC)) {
                    if (actor.isVisible()) {
                        actor.setAwake(true);
                    }
                }
                else if (DataUtil.intersects(GameWorld.viewRect, actor.boundsA) && actor.isVisible()) {
                    actor.setAwake(true);
                }
                if ((actor.stepIndex & 0x10) != 0x0 && actor.isVisible()) {
                    actor.setAwake(true);
                }
            }
            if (actor.isActive() || actor == this.player) {
                this.updateEntityState(actor);
            }
        }
    }
    
    public void handleInput(final int n) {
        if (this.control.state == 0 && this.player != null && Integer.parseInt(this.player.getValue("hp")) > 0) {
            if (!this.player.paused) {
                if (this.player.hasFlag(268435456)) {
                    return;
                }
                if (this.player.hasFlag(8192) || SkillTrigger.comboLock || this.player.hasFlag(32768) || this.player.hasFlag(65536) || this.player.hasFlag(131072)) {
                    return;
                }
                if (n != 4 && n != 256) {
                    if (n != 8 && n != 1024) {
                        return;
                    }
                    if (this.player.hasFlag(32) || this.player.hasFlag(64) || this.player.hasFlag(128)) {
                        this.player.posX += 8;
                        if (this.player.isMirrored()) {
                            this.player.flipY = false;
                        }
                        this.moveEntity(this.player);
                        return;
                    }
                    boolean b = false;
                    if (this.player.isMirrored()) {
                        b = true;
                        this.player.setMirrored(false);
                    }
                    this.player.posX += GameWorld.moveSpeed;
                    this.moveDirection = 1;
                    this.moveEntity(this.player);
                    if (this.player.getAnimId() == this.portalX || (!b && this.player.isAnimEnd() && this.player.getAnimId() == this.portalId) || b) {
                        this.player.setAnimId(this.portalId);
                        this.player.markReady();
                        this.spawnMessage();
                    }
                    this.player.addFlag(526336);
                }
                else {
                    boolean b2 = false;
                    if (!this.player.hasFlag(32) && !this.player.hasFlag(64) && !this.player.hasFlag(128)) {
                        if (!this.player.isMirrored()) {
                            b2 = true;
                            this.player.setMirrored(true);
                        }
                        this.player.posX -= GameWorld.moveSpeed;
                        this.moveDirection = 0;
                        this.moveEntity(this.player);
                        if (this.player.getAnimId() == this.portalX || (!b2 && this.player.isAnimEnd() && this.player.getAnimId() == this.portalId) || b2) {
                            this.player.setAnimId(this.portalId);
                            this.player.markReady();
                            this.spawnMessage();
                        }
                        this.player.addFlag(525312);
                    }
                    else {
                        if (!this.player.isMirrored()) {
                            this.player.flipY = true;
                        }
                        this.player.posX -= 8;
                        this.moveEntity(this.player);
                    }
                }
            }
        }
    }
    
    private void spawnMessage() {
        if (this.player.getAnimState() != 0) {
            return;
        }
        final short[] boundsA = this.player.getBounds();
        int n = boundsA[0];
        final int bottom = boundsA[3];
        if (this.player.isMirrored()) {
            n = boundsA[2];
        }
        if (this != null && this.messageBox != null) {
            final Sprite actor = new Sprite(this, 101, 2, (short)n, (short)bottom);
            if (this.player.isMirrored()) {
                actor.setMirrored(true);
            }
            this.addSprite(actor);
            this.setActorActive(101, false);
            actor.playSequence(new int[] { 2 }, -1);
        }
    }
    
    private void updateEntityState(final Sprite actor) {
        if (this.control.state == 6 || !actor.canMove) {
            return;
        }
        actor.fromX = actor.posY;
        actor.posY += 10 + 5;
        this.moveEntity(actor);
        if (this.player.ghost) {
            actor.fromX = actor.posY;
        }
        if (actor.fromX == actor.posY || actor.hasFlag(256)) {
            return;
        }
        actor.addFlag(256);
        if (actor.getAnimState() == 0 && (actor.getAnimId() == 0 || actor.getAnimId() == 1)) {
            actor.setAnimId(6);
            actor.addFlag(64);
            actor.solid = true;
        }
    }
    
    public void moveEntity(final Sprite actor) {
        if (actor == null || actor.hasFlag(536870912)) {
            return;
        }
        final int baseFrame = actor.baseFrame;
        final int baseState = actor.baseState;
        final int[] lineCells = this.lineCells(baseFrame, baseState, actor.posX, actor.posY, this.pathStepSize);
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        int length = lineCells.length;
        // walk back from the target position until a free spot is found
        while (length > 0) {
            actor.posX = lineCells[length - 2];
            actor.posY = lineCells[length - 1];
            b2 = false;
            boolean movable;
            if (!(movable = this.canMove(actor)) && !this.blockedByTile(actor)) {
                actor.dead = false;
                break;
            }
            if (movable) {
                actor.skipMove = true;
            }
            b3 = true;
            if (length - 2 - 2 <= 0) {
                if (!b) {
                    actor.posX = baseFrame;
                }
                actor.posY = baseState;
            }
            else {
                if (!b) {
                    actor.posX = lineCells[length - 2 - 2];
                }
                actor.posY = lineCells[length - 1 - 2];
            }
            length -= 2;
        }
        actor.baseFrame = actor.posX;
        actor.baseState = actor.posY;
        if (b3) {
            if (actor == this.player && actor.getAnimState() == 0 && (this.hasSolidBelow(actor, 0) || b2)) {
                this.interact(actor);
                actor.ghost = false;
            }
            else if ((Rules.isMonster(actor) || Rules.isBoundary(actor)) && this.hasSolidBelow(actor, 0)) {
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
            actor.dead = true;
            if (actor == this.player && actor.getAnimState() == 0) {
                actor.clearFlag(131072);
            }
        }
    }
    
    public void interact(final Sprite actor) {
        actor.solid = true;
        if (this.control.state != 0 || this.messageBox == null || this == null) {
            return;
        }
        if (actor.hasFlag(64) || actor.hasFlag(128) || actor.fromX != actor.getY()) {
            if (actor.hasFlag(8192)) {
                actor.playSequence(new int[] { 31 }, 0);
            }
            else if (!this.player.hasFlag(2097152)) {
                actor.playSequence(new int[] { this.portalY }, this.portalX);
            }
            actor.clearFlag(32768);
            actor.clearFlag(65536);
        }
        boolean b = false;
        if (actor.hasFlag(64)) {
            actor.clearFlag(64);
            b = true;
            final Sprite actor2 = new Sprite(this, 101, 3, actor.getX(), actor.getY());
            this.addSprite(actor2);
            this.setActorActive(101, false);
            actor2.playSequence(new int[] { 3 }, -1);
        }
        if (actor.hasFlag(128)) {
            actor.clearFlag(128);
            if (!b) {
                final Sprite actor3 = new Sprite(this, 101, 3, actor.getX(), actor.getY());
                this.addSprite(actor3);
                this.setActorActive(101, false);
                actor3.playSequence(new int[] { 3 }, -1);
            }
        }
        SkillTrigger.airSkillUsed = false;
        SkillTrigger.airSpecialUsed = false;
        actor.clearFlag(256);
    }
    
    private void updateFollowers(final Sprite parent) {
        parent.parent = null;
        if (parent.paused) {
            return;
        }
        if (this.player != parent) {
            final short[] boundsA = this.player.getBounds();
            short[] array;
            if (parent.layer == 4 || parent.layer == 5) {
                array = parent.getBoundsC();
            }
            else {
                array = parent.getBounds();
            }
            if (parent.layer == 4 || parent.layer == 5) {
                if (DataUtil.containsPoint((short)this.player.posX, (short)this.player.posY, array)) {
                    this.fireMoved(this.player, parent);
                    parent.parent = this.player;
                }
            }
            else if (DataUtil.intersects(boundsA, array)) {
                this.fireMoved(this.player, parent);
                parent.parent = this.player;
            }
        }
        if (this.player != parent) {
            Sprite actor = null;
            for (int i = 0; i < this.nearbyEntities.size(); ++i) {
                actor = (Sprite)this.nearbyEntities.elementAt(i);
                if (actor.getAnimState() != parent.getAnimState()) {
                    short[] array2;
                    if (actor.layer == 4 || actor.layer == 5) {
                        array2 = actor.getBoundsC();
                    }
                    else {
                        array2 = actor.getBounds();
                    }
                    short[] array3;
                    if (parent.layer == 4 || parent.layer == 5) {
                        array3 = parent.getBoundsC();
                    }
                    else {
                        array3 = parent.getBounds();
                    }
                    if (parent.layer == 4 || parent.layer == 5) {
                        if (DataUtil.containsPoint((short)actor.posX, (short)actor.posY, array3)) {
                            this.fireMoved(actor, parent);
                            actor.parent = parent;
                        }
                    }
                    else if (DataUtil.intersects(array2, array3)) {
                        this.fireMoved(actor, parent);
                        actor.parent = parent;
                    }
                }
            }
        }
    }
    
    private void checkTriggers(final Sprite actor) {
        if (actor.paused) {
            return;
        }
        if (this.player != actor) {
            if (DataUtil.intersects(this.player.getAttackPoint(), actor.getBounds())) {
                this.fireFace(this.player, actor, 0);
                actor.parent = this.player;
            }
            if (DataUtil.intersects(this.player.getBounds(), actor.getAttackPoint())) {
                this.fireFace(this.player, actor, 1);
                actor.parent = this.player;
            }
        }
    }
    
    private int tileIndexAt(final int n, final int n2) {
        if (this.tileMap == null) {
            return -1;
        }
        if (n >= 0 && n < this.tileMap.layerWidths[4] && n2 >= 0 && n2 < this.tileMap.layerHeights[4]) {
            return n2 * this.tileMap.layerWidths[4] + n;
        }
        return -1;
    }
    
    public int tileAt(final int n, final int n2) {
        final int tileIndexAt = this.tileIndexAt(n, n2);
        if (tileIndexAt < 0) {
            return 10;
        }
        return (this.tileMap.tileIds[4][tileIndexAt] & 0xFF) & 0x7F;
    }
    
    /** Returns x,y pairs stepping from (n, n2) to (n3, n4) every n5 units along the longer axis. */
    private int[] lineCells(final int n, final int n2, final int n3, final int n4, final int n5) {
        int[] array = (int[])null;
        final int n6 = n3 - n > 0 ? (n3 - n) : (n - n3);
        final int n7 = n4 - n2 > 0 ? (n4 - n2) : (n2 - n4);
        final int n8 = (n6 > n7) ? n6 : n7;
        final int n9 = n8 % n5 > 0 ? (n8 / n5 + 1) : (n8 / n5);
        array = new int[n9 * 2];
        int n10 = -1;
        int n11 = 1;
        if (n6 > n7) {
            n11 = ((n3 - n > 0) ? 1 : -1);
        }
        else {
            n11 = ((n4 - n2 > 0) ? 1 : -1);
        }
        for (int i = n5; i < n8; i += n5) {
            ++n10;
            if (n6 > n7) {
                array[2 * n10 + 0] = n + i * n11;
                array[2 * n10 + 1] = n2 + (n4 - n2) * i * n11 / (n3 - n);
            }
            else {
                array[2 * n10 + 0] = n + (n3 - n) * i * n11 / (n4 - n2);
                array[2 * n10 + 1] = n2 + i * n11;
            }
        }
        if (array.length > 0) {
            int n12 = 2;
            ++n10;
            array[n12 * n10 + 0] = n3;
            array[n12 * n10 + 1] = n4;
        }
        return array;
    }
    
    private boolean blockedByTile(final Sprite actor) {
        try {
            final short[] boundsA = actor.getBounds();
            final int n = boundsA[0] / 16;
            final int n2 = boundsA[2] / 16;
            final int n3 = boundsA[1] / 16;
            final int n4 = boundsA[3] / 16;
            int i = -1;
            for (int j = n; j <= n2; ++j) {
                for (int k = n3; k <= n4; ++k) {
                    if ((i = this.tileAt(j, k)) == 10) {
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
    
    public boolean hasSolidBelow(final Sprite actor, final int n) {
        final short[] boundsA = actor.getBounds();
        final int n2 = boundsA[0] / 16;
        final int n3 = boundsA[2] / 16;
        final int n4 = (boundsA[3] - n) / 16;
        int i = -1;
        for (int j = n2; j <= n3; ++j) {
            if ((i = this.tileAt(j, n4 + 1)) == 10) {
                return true;
            }
        }
        return false;
    }
    
    private boolean canMove(final Sprite actor) {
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
            if (!DataUtil.isMovingRight(actor.getBounds(), actor.getBoundsC())) {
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
            if (actor.getAnimState() == 0 && actor.hasFlag(8388608)) {
                if (Rules.spawnDelay % 3 != 0) {
                    actor.render(graphics);
                }
            }
            else if (this.player != null) {
                if (this.player.hasFlag(268435456)) {
                    if (Rules.isMonster(actor) || Rules.isBoundary(actor) || actor.getAnimState() == 0 || actor.getAnimState() == 118 || actor.getAnimState() == 101) {
                        actor.render(graphics);
                    }
                }
                else {
                    actor.render(graphics);
                }
            }
            final short[] boundsA = actor.getBounds();
            final short[] boundsB = actor.getAttackPoint();
            if (actor.isActive()) {}
            if (actor.getAnimState() == 57 || actor.getAnimState() == 58 || actor.getAnimState() == 59) {
                graphics.setColor(16777215);
                graphics.drawLine(actor.frameSpeed - GameWorld.viewX, actor.frameTimer - GameWorld.viewY, actor.getX() - GameWorld.viewX, actor.getY() - GameWorld.viewY);
            }
        }
    }
    
    public void render(final Graphics graphics) {
        if (this.control.state <= 3) {
            this.updateEntities();
            if (this.control.state != 1) {
                this.updateCamera(0, 0);
            }
            else if (this.pathing) {
                this.pathDone = this.advancePath();
                this.updateCamera(this.pathX, this.pathY);
            }
        }
        else {
            this.updateEntitiesLite();
            if (this.pendingTarget != null) {
                this.fireNear(this.pendingTarget);
                this.updateFollowers(this.pendingTarget);
            }
        }
        if (GameWorld.stopped) {
            return;
        }
        if (Rules.currentLevelId == 1000) {
            ImageBank.drawImage(5, graphics, GameWorld.viewX, GameWorld.viewY, 0);
        }
        else {
            this.tileMap.drawMap(graphics, GameWorld.viewX, GameWorld.viewY);
        }
        this.drawEntities(graphics);
        DataUtil.clipToScreen(graphics);
    }
    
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
    
    public static void resetFade() {
        GameWorld.colorIndex = 0;
        GameWorld.fadeFrames = 0;
    }
    
    public int getCameraDepth() {
        return this.control.gameMap.getNewKeys();
    }
}
