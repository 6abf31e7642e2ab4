/*
 * Runs the level rules of the side-scrolling game on top of a GameWorld. The constructor loads
 * static tables from resources, and onStateChange builds each level in numbered steps that end in
 * start(). During play the world's callbacks (onCollision, onCollisionEnd, onObjectUpdate) drive
 * hits, pickups, enemy movement, projectiles and drops, and paint draws the HUD, floaters,
 * dialogs, level-ups, automatic potions and the ending. Most state is static and shared with menus
 * and SaveStore: inventory, equipment, save slot strings and the pending level switch. A switch is
 * recorded on contact, then carried out by checkPendingMap, which disposes the world and starts a
 * LoadingScreen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.huluwa;

/**
 * Screen-level rule set; a single instance receives the world's sprite callbacks through the
 * listener registered at load step 79, while most data lives in static fields so the menu, shop
 * and save code can read it without a reference to the instance.
 */
public class Rules extends BaseScreen implements Drawable {
	/**
	 * Cursor and scroll offset for list screens; nothing in this class changes them.
	 */
	public static int listCursor = 0;
	public static int listOffset = 0;

	/** Set once the final boss has finished its last animation; starts the ending text. */
	private static boolean endingStarted = false;
	/**
	 * Pixels the ending text has scrolled up; drawEndingText adds one per frame, and load step 1
	 * resets it together with endingStarted and endingTicks.
	 */
	private static int endingScroll = 0;

	public static boolean detailOpen = false;
	public static int optionCursor = 0;
	public static int defaultDifficulty = 3;

	public static String[] optionLabels;

	public static final String[] settingsLabels = {"设置", "使用", "取消"};
	public static final String[] confirmLabels = {"使用", "取消"};

	/**
	 * Set by checkHeroDeath when the death dialog opens, so the dialog is built once; when
	 * keyChanged dismisses a dialog while this is set, it returns to the main menu. Load step 1
	 * clears it.
	 */
	public boolean deathDialogShown = false;
	/** "itemId,percent" for the automatic HP potion. */
	public static String autoHealSetting = "";
	/** "itemId,percent" for the automatic MP potion. */
	public static String autoManaSetting = "";

	public static boolean autoPercentOpen = false;
	public static int autoPercent = 30;
	/**
	 * Item key of the automatic HP potion, taken from autoHealSetting by restoreAutoPotions; an
	 * empty string turns the automatic potion off, and autoUseItems empties it once the stock
	 * reaches zero.
	 */
	public static String autoHealItemId = "";
	public static String autoManaItemId = "";
	/**
	 * Percent of MaxHP at or below which autoUseItems drinks the HP potion; the second field of
	 * autoHealSetting.
	 */
	public static int autoHealThreshold = 30;
	public static int autoManaThreshold = 30;
	/**
	 * View of the HP potion that autoUseItems passes to applyRestoreItem; its amount is refreshed
	 * from the player's stored count every frame, and it must be non-null whenever autoHealItemId
	 * is non-empty.
	 */
	public static ItemView healItem;
	public static ItemView manaItem;

	/**
	 * Counters and slot number kept for other screens; this class does not change them.
	 */
	public static int idleTicks = 0;
	public static int lastSaveSlot = 0;

	/**
	 * Draws the HUD, dialogs, shop and menus; setParams(text, a, b) loads a dialog and paintTop
	 * draws it over the level.
	 */
	public GameMenuScreen menuScreen = new GameMenuScreen();
	/**
	 * True on the levels listed in bossLevelIds; while set, updateSpriteState does nothing and the
	 * hero's collision-end hits skip applyCollision. paint clears it when the level and story
	 * match a bossClearStoryPairs entry.
	 */
	public static boolean bossLevelFlag = false;
	/**
	 * False on a new game so load step 70 loads /PubProps.bin and restoreLevelState gives 200
	 * money; a loaded save sets it true so neither overwrites restored values.
	 */
	public static boolean moneyInitialized = false;

	/**
	 * The running level. It is null between dispose and the next load step 1, and most methods
	 * dereference it and its player without checks, so they may only run while a level is loaded.
	 */
	public static GameWorld gameEngine = null;
	/**
	 * Item definitions built once at load step 60; index i describes the item whose key is
	 * itemIds[i], and every list builder walks the two arrays in parallel.
	 */
	public static StatBlock[] statBlocks;
	/**
	 * Inventory rows rebuilt by refreshItemList; useItem's index refers to this vector.
	 */
	public static Vector itemList = new Vector();

	/**
	 * Four equipment slots. equipItem adds a slot's stat bonuses to the player and unequipItem
	 * subtracts them, so a slot must be emptied through unequipItem before it is refilled or the
	 * old bonuses stay.
	 */
	public static ItemView[] equippedItems = new ItemView[4];

	public static int gameTimer = 0;
	/**
	 * Shop rows rebuilt by refreshShopList; each row is given amount 100.
	 */
	public static Vector shopItemList = new Vector();

	/**
	 * Shop quantity-dialog state and cursor offsets used by the menu screens.
	 */
	public static boolean quantityOpen = false;
	public static int tradeQuantity = 1;
	public static String[] confirmButtons = {"确定", "取消"};
	public static int shopRowOffset = 0;

	public static int confirmCursor = 0;

	/**
	 * Quest and talk data; created at load step 1 only when null and then kept across level
	 * switches, and cleared by loadGame, returnToMenu and resetGameState so the next load reads
	 * /task.bin again.
	 */
	public static QuestManager questManager = null;

	/**
	 * Static, but assigned by the constructor; LoadingScreen and the world are built with it.
	 */
	public static ScreenManager screenManager = null;

	/**
	 * Pool of rising combat numbers; drawn and advanced once per paint.
	 */
	public DamageFloater damageFloater = null;
	public FloatingTextQueue floatingTexts;

	/**
	 * Zero-based index of the loaded level; resource names add one where needed (s_<id+1>.bin) and
	 * save slot column 3 stores it. checkPendingMap and loadGame change it before a new load
	 * starts.
	 */
	public static int currentLevelId = 44;

	/** Level to switch to (-1 means none). */
	private static int pendingLevelId = -1;
	/** Entry point id on the next level. */
	private static int pendingEntryId = 0;
	/**
	 * Hero mirroring recorded when an exit is touched; placeAtMarker reapplies it when
	 * pendingFacing is 0.
	 */
	private static boolean savedFacing = false;
	/** 0 keeps the saved facing, 1 forces right, 2 forces left. */
	private static int pendingFacing = 0;
	/**
	 * Set when the hero touches a usable exit. tickCounters clears it at the top of every paint,
	 * so it only reflects contact found since then; keyChanged or the end of paint must act on it
	 * within that frame.
	 */
	private static boolean pendingMapSwitch = false;

	/**
	 * Counts fire shots spawned by type 91; value 1 gives the next shot velY -10, value 2 gives
	 * +10, and any other value leaves it level.
	 */
	public static byte spawnCounter = 0;

	/**
	 * Generic countdowns; tickCounters lowers each by one per frame and stops at 0.
	 */
	public static int cooldownA = 0;
	public static int cooldownB = 0;

	/**
	 * Frames of hit immunity left after the hero is struck or ends the clone attack;
	 * handleActionState counts it down and clears flag 8388608 when it reaches 0.
	 */
	public static int invincibleTicks = 0;

	/**
	 * Saved play time in seconds; fillSaveSlot adds the seconds since levelStartTime before
	 * writing it.
	 */
	public static long totalPlayTime = 0;
	/**
	 * Millisecond clock start for the current play stretch; 0 means not started, and load step 100
	 * starts it only then, so loadGame zeroes it to restart timing.
	 */
	public static long levelStartTime = 0;

	/**
	 * Player value table captured before a level switch (hero type 0 only) or after restore when
	 * still null.
	 */
	public static int[] savedHeroValues = null;
	/** Levels whose stone door has been opened. */
	public static Vector openedDoorLevels = new Vector();
	/** "level,triggerId" entries of opened triggers. */
	public static Vector openedTriggers = new Vector();

	/**
	 * Story and talk values applied to the new world at load step 70; -1 skips them. They come
	 * from /s_story.txt, a save slot, checkPendingMap or resetGameState.
	 */
	public static int startStoryId = -1;
	public static int startTalkId = -1;

	/**
	 * Row of storyBlockTable chosen by updateStoryBlock; saved in slot column 9.
	 */
	public static int currentStoryBlock = 0;

	/**
	 * Eight rows from text entries 118-125. Column 0 is a story value; later columns are map
	 * nodes, and 1 means the node is open: updateStoryBlock lights type-103 markers for it and
	 * keyChanged allows a switch from node mapNode only when its cell is 1.
	 */
	public static int[][] storyBlockTable = null;

	/**
	 * Mode byte stored in slot column 11 and restored from it.
	 */
	public static byte savedMode = 0;

	/**
	 * Save slot columns: map name, level, play seconds, map id, story, talk, x, y, facing,
	 * story block, rank, mode, equipment, auto HP item, auto MP item, jiaxue, zhuangbei.
	 */
	public static String[][] saveSlots = {{"空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", ""}, {
			"空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", ""},
		{"空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", ""}};

	public static String emptyString = "";
	/**
	 * Copy of the screen variable "jiaxue"; keyChanged updates it when a talk closes on level 0,
	 * restoreLevelState writes it back to screenVars, and slot column 15 saves it. savedZhuangbei
	 * does the same for "zhuangbei" in column 16.
	 */
	public static int savedJiaxue = 0;

	public static int savedZhuangbei = 0;

	private final byte codeA = 0;
	private final byte codeB = 1;
	private final byte codeC = 2;
	private final byte codeD = 3;
	private final byte codeE = 4;
	private final byte codeF = 5;
	private final byte codeG = 6;

	/** Per-level hero stats: HP, MP, ATK, DEF, EXP, Crit, Dodge. */
	public static short[][] statTable = new short[7][];

	/**
	 * Story values at which restoreLevelState resets type-100 markers with param 88 to animation
	 * 0.
	 */
	private static int[] specialStoryIds = {2000, 2200, 4000, 5000, 8000, 7000};

	public static short[][] statTableB = new short[2][];
	/**
	 * Three shorts per skill: minimum attack percent, maximum attack percent and base mana cost,
	 * so skill s uses indices 3s, 3s+1 and 3s+2.
	 */
	public static short[] skillTable = new short[6];

	/**
	 * Index of the slot being loaded, or -1; loadGame sets it and restoreLevelState reads columns
	 * 6-16 from that slot and then sets it back to -1, so the slot is applied to one level load
	 * only.
	 */
	public static int loadedSlotIndex = -1;

	/**
	 * Moving-object registry, replaced at every load step 1 and updated once per paint.
	 */
	public static MoverRegistry movers;

	/**
	 * Sprite types treated as ordinary monsters by isMonster and startPatrol; isMonster stops at
	 * the first match.
	 */
	public static final int[] monsterIds = {41, 42, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
			55, 56, 57, 58, 59};
	/**
	 * Boss sprite types; updateSpriteState moves these only at particular story values.
	 */
	public static final int[] bossIds = {72, 70, 92};
	/**
	 * Types that the hero's attacks pass through in applyCollision.
	 */
	public static final int[] noInteractIds = {36, 37, 97, 11, 73, 71, 118, 119};
	/**
	 * Projectile types that are removed after reaching the hero, whether or not it dodges.
	 */
	public static final int[] arrowIds = {36, 37, 97};
	/**
	 * Types that are collected on contact; 105 adds one of an item and 113 adds coins.
	 */
	public static final int[] pickupIds = {105, 106, 107, 108, 109, 113};
	/**
	 * Trigger types; isTrigger can leave out type 13, which opens when hit instead of by the
	 * confirm key.
	 */
	public static final int[] triggerIds = {15, 16, 14, 13};
	public static final int[] ignoredIds = {5, 8, 9, 31, 21, 13, 53};
	/**
	 * Types 118 and 119; a collision-end hit on the hero involving one of them is ignored.
	 */
	public static final int[] effectIds = {118, 119};
	/**
	 * Contact flags for a save point, redirect, and the hint popup index; atSavePoint is cleared
	 * every frame by tickCounters, and popupIndex is -1 when no hint is shown.
	 */
	public static boolean atSavePoint = false;
	public static boolean pendingRedirect = false;
	/**
	 * Zero-based index of the hint text drawn from text entry 105 + popupIndex.
	 */
	public static int popupIndex = -1;

	/**
	 * True while the map-limit dialog is up; paint redraws the dialog each frame and keyChanged
	 * clears it on dismiss.
	 */
	public static boolean mapLimitShown = false;

	/**
	 * True while the hero touches a type-22 sprite this frame; confirm then opens the shop list of
	 * kind 5 items.
	 */
	public static boolean atBoostShop = false;

	/**
	 * True while the hero touches a type-29 shop sprite this frame; confirm opens the shop list of
	 * kinds 0 and 5.
	 */
	public static boolean atShop = false;
	/**
	 * Level 25 only: consumeMana charges nothing and the hero takes no damage there.
	 */
	public static final int[] safeLevelIds = {25};
	/**
	 * Sprite type 24 marks a save point; confirm while touching it opens menu state 1.
	 */
	public static final int[] savePointIds = {24};
	/**
	 * One-based level numbers; load step 1 compares each entry minus one with the zero-based level
	 * id.
	 */
	public static final int[] bossLevelIds = {39, 40, 41, 42, 43, 44, 46, 48, 49, 51, 52, 50, 29, 34, 38, 55};
	/** Level number and story value at which the boss level flag is cleared. */
	public static final int[][] bossClearStoryPairs = {{24, 20000}, {29, 30000}, {34, 31000}, {38, 31010}};
	/**
	 * params[0] of the last exit marker touched; used as the column into the current
	 * storyBlockTable row.
	 */
	public static int mapNode = 0;

	/**
	 * Five icons loaded by loadIconImages and drawn by drawIcon by index 0-4.
	 */
	public static Image[] iconImages;
	/**
	 * Read from the player's "csjadd" value on every HUD paint; hdjAdd does the same for "hdjadd".
	 */
	public static byte csjAdd = 0;

	public static byte hdjAdd = 0;

	/**
	 * Read by loadGame to decide whether to drop the old hero and quest data; this class never
	 * sets it to true.
	 */
	public static boolean levelLoaded = false;

	/**
	 * When false, load step 100 leaves music stopped but still sets nextGameState.
	 */
	public static boolean musicOn = true;

	/**
	 * Copied from SoundManager.volume at the start of every paint.
	 */
	public static int musicVolume = 3;

	public static SoundManager soundManager = new SoundManager();
	/**
	 * Set to 2 by load step 100 for the levels it handles.
	 */
	public static int nextGameState;

	/**
	 * Type and params[0] of an unopened trigger the hero touched this frame, or -1s; reset each
	 * paint, and the confirm key plays the opening sequence on every sprite matching both.
	 */
	private int[] touchedTrigger = {-1, -1};
	/**
	 * Manager state saved before a talk switches to state 4, restored when the talk closes.
	 */
	private byte prevControlState = -1;

	/**
	 * Top-left corner of the shop sprite's bounds from the last contact.
	 */
	public int shopX = 0;
	public int shopY = 0;

	/**
	 * Frames the current hint popup has been shown; at 1 the dialog text is loaded, after that it
	 * is redrawn.
	 */
	public int popupTicks = 0;
	/**
	 * Map access rank 1-7; it selects which limit message (text 106 onward) keyChanged shows, and
	 * slot column 10 saves it.
	 */
	public static int rankValue = 0;
	/**
	 * Millisecond time the scripted defeat started, or 0; revival happens 2000 ms later.
	 */
	public static long defeatStartTime = 0L;

	public String endingText =
			"老夫子、大番薯与秦先生这对老搭档，在南海龙王的帮助下远涉深海，奔赴大漠，对抗反派“火爆王”引发的海洋危机。最终，老夫子救回陈小姐，成功地夺得她的芳心。现在，水老虎已经成了救世主，被拱在王位上；南海龙王又当回了大海龙王。而水老虎则是忘不掉和大番薯的情谊，不时的跑上陆地，来找大番薯他们。于是他们又玩在一块儿，一切似乎都很惬意…只是，世界真的就这样和平了么？";

	/**
	 * Scroll distance at which the ending finishes, measured on its first frame.
	 */
	public int endingEndY = 0;
	/**
	 * Height in pixels of each black bar drawn by fadeToBlack.
	 */
	public static int fadeOffset = 0;

	/**
	 * Frames the caption after the final scene has been shown; at 16 the level switches to 39.
	 */
	public static int endingTicks = 0;

	/**
	 * Talk returned by questManager.getTalk: element 0 is the text, and setParams receives
	 * elements 0, 2 and 1 in that order.
	 */
	private String[] talkLines = null;

	/**
	 * Set when an exit marker of type 100 with animation 2 is touched; paint then performs the
	 * switch without waiting for a key press.
	 */
	private static boolean pendingTransition = false;

	/**
	 * Counts the attack frames of hero animation 54; clones spawn only while it is 1 through 4.
	 */
	public static int cloneCount = 0;
	/**
	 * Horizontal slack used by chase facing in updateMovement: 0 for type 44, 40 for other types.
	 */
	public int facingOffset = 0;

	public long frameStamp = 0;

	/**
	 * Set once a type-70 boss reaches 0 HP; until then prepareMapSwitch refuses to switch to level
	 * 20.
	 */
	public static boolean bossDefeated = false;

	/**
	 * Ninety shorts each, read from /cfValue.bin as interleaved A and B pairs; attackIfAligned
	 * divides by cfValueA[45].
	 */
	public static short[] cfValueA = new short[90];

	public static short[] cfValueB = new short[90];

	private static int[][] animTable = null;

	private int reserveA = 0;

	private int reserveB = 0;

	public int screenCenterX = 20;

	public int screenCenterY = 20;

	/** Sprite resource file names. */
	private static String[] actorFiles = null;

	/** Per-level image entries: file, value, value. */
	private static String[][] levelTilesets = null;

	public static String[] mapNames = null;

	/**
	 * Item keys used in the player's value table; the index matches statBlocks.
	 */
	public static String[] itemIds = null;

	/**
	 * Display names indexed by StatBlock.getIconIndex(); propNames serves kinds 0 and 5, gearNames
	 * kind 1.
	 */
	public static String[] gearNames = null;

	public static String[] propNames;
	public static String[] skillNames;
	public static String[] equipNames;
	public static String[] weaponNames;

	public Rules(String id, ScreenManager manager) {
		super(id, manager);
		// Writes the static field through the instance, so the newest Rules replaces the manager
		// used for LoadingScreen and GameWorld.
		this.screenManager = manager;
		loadActorList("/Actorlist.bin");
		loadCfValues();
		mapNames = loadLines("/mapname.bin");

		String[] storyLines = loadLinesFromResource("/s_story.txt");
		startStoryId = Integer.parseInt(storyLines[0]);
		startTalkId = Integer.parseInt(storyLines[1]);
		propNames = loadLinesFromResource("/Props_bupin.bin");
		gearNames = loadLinesFromResource("/Props_zhuangbei.bin");

		statTable[0] = parseShorts(loadLinesFromResource("/txt_heroHP.bin"));
		statTable[1] = parseShorts(loadLinesFromResource("/txt_heroMP.bin"));
		statTable[2] = parseShorts(loadLinesFromResource("/txt_heroATK.bin"));
		statTable[3] = parseShorts(loadLinesFromResource("/txt_heroDEF.bin"));
		statTable[4] = parseShorts(loadLinesFromResource("/txt_heroEXP.bin"));
		statTable[5] = parseShorts(loadLinesFromResource("/txt_heroCrit.bin"));
		statTable[6] = parseShorts(loadLinesFromResource("/txt_heroDodge.bin"));
		skillTable = parseShorts(loadLinesFromResource("/Skill_level.bin"));
		itemIds = loadLinesFromResource("/PropsEname.bin");
		damageFloater = new DamageFloater();
		floatingTexts = new FloatingTextQueue();
	}

	/** Rising damage, experience and miss numbers. */
	class DamageFloater {
		public final int capacity = 100;
		public final int lifeLimit = 8;
		/**
		 * Rise limit per slot in pixels, chosen by kind: 20 damage, 50 critical, 100 experience,
		 * 30 miss.
		 */
		public int[] maxLife = new int[capacity];
		public int[] progress = new int[capacity];
		public byte[] kinds = new byte[capacity];
		public byte[] frames = new byte[capacity];
		/**
		 * One value shared by all slots, overwritten by each add; the miss-marker rule for source
		 * 70 follows the most recent caller.
		 */
		public int sourceId = 0;
		public int[] values;
		private int[] xs;
		private int[] ys;

		public DamageFloater() {
			values = new int[capacity];
			xs = new int[capacity];
			ys = new int[capacity];
			for (int i = 0; i < values.length; i++) {
				values[i] = 0;
			}
		}

		/**
		 * Takes the first slot whose value is 0; kinds outside 0-3 keep the previous maxLife of
		 * that slot.
		 */
		public void add(int value, int x, int y, byte kind, int source) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == 0) {
					values[i] = value;
					xs[i] = x;
					ys[i] = y;
					progress[i] = 0;
					kinds[i] = kind;
					frames[i] = 0;
					sourceId = source;
					if (kind == 0) {
						maxLife[i] = 20;
					} else if (kind == 1) {
						maxLife[i] = 50;
					} else if (kind == 2) {
						maxLife[i] = 100;
					} else if (kind == 3) {
						maxLife[i] = 30;
					}
					break;
				}
			}
		}

		/**
		 * World coordinates are converted to screen coordinates by subtracting the view origin;
		 * the y also subtracts the rise so numbers move up.
		 */
		public void draw(Graphics g) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == 0) {
					continue;
				}
				// Kind 0 uses number image 1 with 10-pixel digits, kind 1 (critical) image 0 with
				// 16-pixel digits.
				if (kinds[i] == 0) {
					DataUtil.drawNumber(g, ImageBank.getImage(1), values[i], xs[i] - GameWorld.viewX,
							ys[i] - progress[i] - GameWorld.viewY, 10, 0, 1);
				} else if (kinds[i] == 1) {
					DataUtil.drawNumber(g, ImageBank.getImage(0), values[i], xs[i] - GameWorld.viewX,
							ys[i] - progress[i] - GameWorld.viewY, 16, 0, 1);
				} else if (kinds[i] == 2) {
					// Kind 2 centers image 2 plus the digits on x; for -45 the string has three
					// characters, so digitsWidth is 27 and the pair starts (iconWidth + 27) / 2
					// pixels left of x.
					int digitWidth = 9;
					int iconWidth = ImageBank.getImage(2).getWidth();
					int digitsWidth = new StringBuffer().append(values[i]).toString().length() * digitWidth;
					int halfWidth = (iconWidth + digitsWidth) >> 1;
					int screenX = xs[i] - GameWorld.viewX;
					int screenY = ys[i] - progress[i] - GameWorld.viewY;
					ImageBank.drawImage(2, g, screenX - halfWidth, screenY, 20);
					DataUtil.drawNumber(g, ImageBank.getImage(3), values[i], screenX - halfWidth + iconWidth, screenY,
							digitWidth, 0, 0);
				} else if (kinds[i] == 3) {
					// Source 70 only shows the miss marker now and then
					if (sourceId == 70) {
						// Checked every frame, so the marker for source 70 flickers, appearing
						// only on frames whose roll exceeds 95.
						if (DataUtil.randomRange(0, 100) > 95) {
							ImageBank.drawImage(4, g, xs[i] - GameWorld.viewX, ys[i] - progress[i] - GameWorld.viewY,
									17);
						}
					} else {
						ImageBank.drawImage(4, g, xs[i] - GameWorld.viewX, ys[i] - progress[i] - GameWorld.viewY, 17);
					}
				}
			}
			// Advancing here means a number moves once per paint, whatever the frame rate.
			step();
		}

		private void step() {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != 0) {
					progress[i] += 8;
					// After clamping, frames counts the hold; the slot is freed when it reaches 8.
					if (progress[i] >= maxLife[i]) {
						progress[i] = maxLife[i];
						frames[i]++;
						if (frames[i] >= 8) {
							values[i] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Loads /GameUI/icon001.png to icon005.png the first time only (b=0 gives icon001); later
	 * calls return at once.
	 */
	public static boolean loadIconImages() {
		if (iconImages == null) {
			iconImages = new Image[5];
			for (byte b = 0; b < iconImages.length; b++) {
				if (b < 5) {
					iconImages[b] = ImageUtil.loadImage(new StringBuffer().append("/GameUI/icon00").append(b + 1).append(".png").toString());
				}
			}
		}
		return iconImages != null;
	}

	/**
	 * Requires loadIconImages to have run (load step 75); index must be 0-4.
	 */
	public static void drawIcon(Graphics graphics, int index, int x, int y, int anchor) {
		graphics.drawImage(iconImages[index], x, y, anchor);
	}

	/**
	 * Cost grows 4.5 percent per hero level above 1 with integer truncation: base 100 becomes 104
	 * at level 2 and 108 at level 3, while a base of 20 stays 20 because 20.9 truncates back. Rows
	 * are drawn 18 pixels apart in white.
	 */
	public static void drawSkillStats(Graphics graphics, int skill, int x, int y, int state) {
		int heroLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
		int heroMp = Integer.parseInt(gameEngine.player.getValue("mp"));
		int index = 2 + skill * 3;
		int cost = skillTable[index];
		for (byte b = 1; b < heroLvl; b++) {
			cost = cost * 1045 / 1000;
		}
		index = 0 + skill * 3;
		int min = skillTable[index];
		index = 1 + skill * 3;
		int max = skillTable[index];
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer().append("最小攻击:1").append(min).append("%").toString(), x, y, 0);
		graphics.drawString(new StringBuffer().append("最大攻击:1").append(max).append("%").toString(), x, y + 18, 0);
		graphics.drawString(new StringBuffer().append("消耗法力:").append(cost).toString(), x, y + 36, 0);
	}

	/**
	 * mode 0 keeps kinds 0 and 5, mode 5 keeps only kind 5, and any other mode keeps every kind;
	 * the loop stops at the shorter of itemIds and statBlocks.
	 */
	public static void refreshShopList(int mode) {
		String itemName;
		shopItemList.removeAllElements();
		for (int i = 0; i < itemIds.length && i <= statBlocks.length - 1; i++) {
			if (mode == 0) {
				if (statBlocks[i].getKind() != 0 && statBlocks[i].getKind() != 5) {
					continue;
				}
			} else if (mode == 5) {
				if (statBlocks[i].getKind() != 5) {
					continue;
				}
			}
			itemName = "未知";
			if (statBlocks[i].getKind() == 0 || statBlocks[i].getKind() == 5) {
				// The name table is chosen by kind; kind 5 is caught by this first test, so the
				// later kind-5 branch is never reached.
				itemName = propNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 1) {
				itemName = gearNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 2) {
				itemName = skillNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 3) {
				itemName = weaponNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 4) {
				itemName = equipNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 5) {
				itemName = equipNames[statBlocks[i].getIconIndex()];
			}
			ItemView listItem = new ItemView(statBlocks[i], 100, itemIds[i], itemName);
			shopItemList.addElement(listItem);
		}
	}

	/**
	 * Values are stored as strings, so amounts go to subtractValue and addValue as decimal text.
	 * Buying 3 at price 30 costs 90; with less money nothing changes and false is returned.
	 */
	public static boolean buyItem(ItemView item, int count) {
		int money = Integer.parseInt(gameEngine.player.getValue("money"));
		int price = item.getBuyPrice() * count;
		if (price > money) {
			return false;
		}
		money -= price;
		gameEngine.player.subtractValue("money", new StringBuffer().append(price).toString());
		gameEngine.player.addValue(item.getItemId(), new StringBuffer().append(count).toString());
		return true;
	}

	/**
	 * Fails without change when the player holds fewer than count; otherwise adds sellPrice *
	 * count money and removes count items.
	 */
	public static boolean sellItem(ItemView item, int count) {
		int curCount = Integer.parseInt(gameEngine.player.getValue(item.getItemId()));
		int gain = item.getSellPrice() * count;
		if (curCount < count) {
			return false;
		}
		gameEngine.player.addValue("money", new StringBuffer().append(gain).toString());
		gameEngine.player.subtractValue(item.getItemId(), new StringBuffer().append(count).toString());
		return true;
	}

	/**
	 * Lists only consumables (kinds 0 and 5) the player holds at least one of; null or zero counts
	 * and kinds 1-4 are left out.
	 */
	public static void refreshItemList(int equipSlot) {
		itemList.removeAllElements();
		for (int i = 0; i < itemIds.length; i++) {
			String realCount = gameEngine.player.getValue(itemIds[i]);
			if (realCount == null || Integer.parseInt(realCount) == 0) {
				continue;
			}
			if (statBlocks[i].getKind() == 1 || statBlocks[i].getKind() == 2 || statBlocks[i].getKind() == 3) {
				continue;
			}
			String itemName = "未知";
			if (statBlocks[i].getKind() == 0 || statBlocks[i].getKind() == 5) {
				itemName = propNames[statBlocks[i].getIconIndex()];
				ItemView listItem = new ItemView(statBlocks[i], Integer.parseInt(realCount), itemIds[i],
						itemName);
				itemList.addElement(listItem);
			}
		}
	}

	/**
	 * Kind 0 is always used up, kind 5 only when applyBoostItem raised a stat, and any other kind
	 * is equipped into slot. The row is removed when its amount reaches 0, and the method returns
	 * true in every case.
	 */
	public static boolean useItem(int index, int slot) {
		ItemView item = (ItemView) itemList.elementAt(index);
		int realCount = item.getAmount();
		if (item.getKind() == 0) {
			applyRestoreItem(item);
			realCount--;
			if (realCount <= 0) {
				itemList.removeElementAt(index);
			} else {
				item.setAmount(realCount);
			}
			gameEngine.player.subtractValue(item.getItemId(), "1");
		} else if (item.getKind() == 5) {
			if (applyBoostItem(item)) {
				gameEngine.player.subtractValue(item.getItemId(), "1");
				realCount--;
				if (realCount <= 0) {
					itemList.removeElementAt(index);
				} else {
					item.setAmount(realCount);
				}
			}
		} else {
			// Replace whatever is equipped in the slot
			unequipItem(slot);
			equipItem(item, slot);
			realCount--;
			if (realCount <= 0) {
				itemList.removeElementAt(index);
			} else {
				item.setAmount(realCount);
			}
			gameEngine.player.subtractValue(item.getItemId(), "1");
		}
		return true;
	}

	/**
	 * A bonus of -1 means none. HP is capped at MaxHP: hp 80, MaxHP 100, bonus 50 gives 100 rather
	 * than 130; MP works the same way.
	 */
	public static void applyRestoreItem(ItemView item) {
		if (item.getHpBonus() != -1) {
			int maxHp = Integer.parseInt(gameEngine.player.getValue("MaxHP"));
			int hp = Integer.parseInt(gameEngine.player.getValue("hp"));
			if (item.getHpBonus() + hp >= maxHp) {
				gameEngine.player.setValue("hp", new StringBuffer().append(maxHp).toString());
			} else {
				gameEngine.player.setValue("hp", new StringBuffer().append(item.getHpBonus() + hp).toString());
			}
		}
		if (item.getMpBonus() != -1) {
			int maxMp = Integer.parseInt(gameEngine.player.getValue("MaxMP"));
			int mp = Integer.parseInt(gameEngine.player.getValue("mp"));
			if (item.getMpBonus() + mp >= maxMp) {
				gameEngine.player.setValue("mp", new StringBuffer().append(maxMp).toString());
			} else {
				gameEngine.player.setValue("mp", new StringBuffer().append(item.getMpBonus() + mp).toString());
			}
		}
	}

	/**
	 * Each stat has a running value and a cap in GameWorld.statDefaults; the player receives only
	 * the part that fits under the cap. With hp 500, MaxHP 600 and bonus 150, the player's MaxHP
	 * gains 100 and the running value becomes 600, so a later HP boost is refused. Returns true
	 * when any stat grew.
	 */
	public static boolean applyBoostItem(ItemView item) {
		int value;
		int maxVal;
		boolean ok = false;
		if (item.getHpBonus() != -1) {
			value = Integer.parseInt((String) GameWorld.statDefaults.get("hp"));
			maxVal = Integer.parseInt((String) GameWorld.statDefaults.get("MaxHP"));
			if (value < maxVal) {
				if (item.getHpBonus() + value >= maxVal) {
					gameEngine.player.addValue("MaxHP", new StringBuffer().append(maxVal - value).toString());
					value = maxVal;
				} else {
					gameEngine.player.addValue("MaxHP", new StringBuffer().append(item.getHpBonus()).toString());
					value += item.getHpBonus();
				}
				GameWorld.statDefaults.put("hp", new StringBuffer().append(value).toString());
				ok = true;
			}
		}
		if (item.getMpBonus() != -1) {
			value = Integer.parseInt((String) GameWorld.statDefaults.get("mp"));
			maxVal = Integer.parseInt((String) GameWorld.statDefaults.get("MaxMP"));
			if (value < maxVal) {
				if (item.getMpBonus() + value >= maxVal) {
					gameEngine.player.addValue("MaxMP", new StringBuffer().append(maxVal - value).toString());
					value = maxVal;
				} else {
					gameEngine.player.addValue("MaxMP", new StringBuffer().append(item.getMpBonus()).toString());
					value += item.getMpBonus();
				}
				GameWorld.statDefaults.put("mp", new StringBuffer().append(value).toString());
				ok = true;
			}
		}
		if (item.getDodgeBonus() != -1) {
			value = Integer.parseInt((String) GameWorld.statDefaults.get("Dodge"));
			maxVal = Integer.parseInt((String) GameWorld.statDefaults.get("MaxDodge"));
			if (value < maxVal) {
				if (item.getDodgeBonus() + value >= maxVal) {
					gameEngine.player.addValue("Dodge", new StringBuffer().append(maxVal - value).toString());
					value = maxVal;
				} else {
					gameEngine.player.addValue("Dodge", new StringBuffer().append(item.getDodgeBonus()).toString());
					value += item.getDodgeBonus();
				}
				GameWorld.statDefaults.put("Dodge", new StringBuffer().append(value).toString());
				ok = true;
			}
		}
		if (item.getDefBonus() != -1) {
			value = Integer.parseInt((String) GameWorld.statDefaults.get("def"));
			maxVal = Integer.parseInt((String) GameWorld.statDefaults.get("MaxDef"));
			if (value < maxVal) {
				if (item.getDefBonus() + value >= maxVal) {
					gameEngine.player.addValue("def", new StringBuffer().append(maxVal - value).toString());
					value = maxVal;
				} else {
					gameEngine.player.addValue("def", new StringBuffer().append(item.getDefBonus()).toString());
					value += item.getDefBonus();
				}
				GameWorld.statDefaults.put("def", new StringBuffer().append(value).toString());
				ok = true;
			}
		}
		if (item.getCritBonus() != -1) {
			value = Integer.parseInt((String) GameWorld.statDefaults.get("Crit"));
			maxVal = Integer.parseInt((String) GameWorld.statDefaults.get("MaxCrit"));
			if (value < maxVal) {
				if (item.getCritBonus() + value >= maxVal) {
					gameEngine.player.addValue("Crit", new StringBuffer().append(maxVal - value).toString());
					value = maxVal;
				} else {
					gameEngine.player.addValue("Crit", new StringBuffer().append(item.getCritBonus()).toString());
					value += item.getCritBonus();
				}
				GameWorld.statDefaults.put("Crit", new StringBuffer().append(value).toString());
				ok = true;
			}
		}
		if (item.getAtkBonus() != -1) {
			value = Integer.parseInt((String) GameWorld.statDefaults.get("atk"));
			// Cap key for attack as stored in statDefaults.
			maxVal = Integer.parseInt((String) GameWorld.statDefaults.get("Naxatk"));
			if (value < maxVal) {
				if (item.getAtkBonus() + value >= maxVal) {
					gameEngine.player.addValue("atk", new StringBuffer().append(maxVal - value).toString());
					value = maxVal;
				} else {
					gameEngine.player.addValue("atk", new StringBuffer().append(item.getAtkBonus()).toString());
					value += item.getAtkBonus();
				}
				GameWorld.statDefaults.put("atk", new StringBuffer().append(value).toString());
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Reverses each non -1 bonus of the slot, puts one of the item back into the player's stock,
	 * rebuilds itemList and empties the slot; returns false when the slot is already empty.
	 */
	public static boolean unequipItem(int slotIndex) {
		int value;
		if (equippedItems[slotIndex] == null) {
			return false;
		}
		if (equippedItems[slotIndex].getAtkBonus() != -1) {
			gameEngine.player.subtractValue("atk", new StringBuffer().append(equippedItems[slotIndex].getAtkBonus()).toString());
		}
		if (equippedItems[slotIndex].getHpBonus() != -1) {
			gameEngine.player.subtractValue("MaxHP", new StringBuffer().append(equippedItems[slotIndex].getHpBonus()).toString());
		}
		if (equippedItems[slotIndex].getMpBonus() != -1) {
			gameEngine.player.subtractValue("MaxMP", new StringBuffer().append(equippedItems[slotIndex].getMpBonus()).toString());
		}
		if (equippedItems[slotIndex].getDefBonus() != -1) {
			gameEngine.player.subtractValue("def", new StringBuffer().append(equippedItems[slotIndex].getDefBonus()).toString());
		}
		if (equippedItems[slotIndex].getCritBonus() != -1) {
			gameEngine.player.subtractValue("Crit", new StringBuffer().append(equippedItems[slotIndex].getCritBonus()).toString());
		}
		if (equippedItems[slotIndex].getDodgeBonus() != -1) {
			gameEngine.player.subtractValue("Dodge", new StringBuffer().append(equippedItems[slotIndex].getDodgeBonus()).toString());
		}
		// The stock count is kept as a string, so it is parsed, raised by one and stored back.
		value = Integer.parseInt(gameEngine.player.getValue(equippedItems[slotIndex].getItemId()));
		++value;
		gameEngine.player.setValue(equippedItems[slotIndex].getItemId(), new StringBuffer().append(value).toString());
		if (slotIndex == 0) {
			refreshItemList(2);
		} else if (slotIndex == 1) {
			refreshItemList(3);
		} else {
			refreshItemList(4);
		}
		equippedItems[slotIndex] = null;
		return true;
	}

	/**
	 * Stores a new view with amount 1 and adds its bonuses; it does not touch the player's stock,
	 * which useItem lowers. applyLevelStats calls it again on equipped items to reapply bonuses
	 * after base stats are reset. Always returns false.
	 */
	public static boolean equipItem(ItemView item, int slot) {
		equippedItems[slot] = new ItemView(item, 1, item.getItemId(), item.getName());
		if (equippedItems[slot].getAtkBonus() != -1) {
			gameEngine.player.addValue("atk", new StringBuffer().append(equippedItems[slot].getAtkBonus()).toString());
		}
		if (equippedItems[slot].getHpBonus() != -1) {
			gameEngine.player.addValue("MaxHP", new StringBuffer().append(equippedItems[slot].getHpBonus()).toString());
		}
		if (equippedItems[slot].getMpBonus() != -1) {
			gameEngine.player.addValue("MaxMP", new StringBuffer().append(equippedItems[slot].getMpBonus()).toString());
		}
		if (equippedItems[slot].getDefBonus() != -1) {
			gameEngine.player.addValue("def", new StringBuffer().append(equippedItems[slot].getDefBonus()).toString());
		}
		if (equippedItems[slot].getCritBonus() != -1) {
			gameEngine.player.addValue("Crit", new StringBuffer().append(equippedItems[slot].getCritBonus()).toString());
		}
		if (equippedItems[slot].getDodgeBonus() != -1) {
			gameEngine.player.addValue("Dodge", new StringBuffer().append(equippedItems[slot].getDodgeBonus()).toString());
		}
		return false;
	}

	/** Pays the mana cost of a skill; free on levels listed in safeLevelIds. */
	public static boolean consumeMana(int magicIndex) {
		if (isSafeLevel(currentLevelId)) {
			return true;
		}
		// Same compounding as drawSkillStats: cost grows 4.5 percent per level above 1 with
		// truncation. Without enough MP nothing is spent and false is returned.
		int pLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
		int mp = Integer.parseInt(gameEngine.player.getValue("mp"));
		int cost = skillTable[magicIndex];
		for (byte b = 1; b < pLvl; b++) {
			cost = cost * 1045 / 1000;
		}
		if (mp < cost) {
			return false;
		}
		mp -= cost;
		gameEngine.player.setValue("mp", new StringBuffer().append(mp).toString());
		return true;
	}

	/**
	 * Each string must parse as a short, or Short.parseShort throws NumberFormatException.
	 */
	private short[] parseShorts(String[] src) {
		short[] temp = new short[src.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = Short.parseShort(src[i]);
		}
		return temp;
	}

	/** Loads a save slot and starts the level it was saved on. */
	public static boolean loadGame(int index) {
		// "空" is the label of an unused slot.
		if (saveSlots[index] == null || saveSlots[index][0].equals("空")) {
			return false;
		}
		// Drops the previous session's hero values and quest data so the loaded slot does not mix
		// with them.
		if (levelLoaded) {
			savedHeroValues = null;
			questManager = null;
			gameEngine.player = null;
			levelLoaded = false;
		}
		if (gameEngine != null) {
			gameEngine.dispose();
			gameEngine = null;
			System.gc();
		}
		// SaveStore numbers slots from 1 while saveSlots is indexed from 0; the three loads must
		// finish before columns 3-5 are read.
		int slotNumber = index + 1;
		SaveStore.loadStats(slotNumber);
		SaveStore.loadScene(slotNumber);
		SaveStore.loadAttributes(slotNumber);
		loadedSlotIndex = slotNumber - 1;
		// Column 3 is the level, 4 the story and 5 the talk value; the LoadingScreen runs the load
		// steps, and step 80 reads the remaining columns while loadedSlotIndex is set.
		currentLevelId = Integer.parseInt(saveSlots[loadedSlotIndex][3]);
		startStoryId = Integer.parseInt(saveSlots[loadedSlotIndex][4]);
		startTalkId = Integer.parseInt(saveSlots[loadedSlotIndex][5]);
		LoadingScreen loading = new LoadingScreen("loading", huluwa.manager);
		loading.setNextScreen(huluwa.gameView);
		loading.start();
		levelStartTime = 0l;
		return true;
	}

	/**
	 * Resets the columns to the unused-slot pattern ("空", "-", "0", then empty strings) and writes
	 * the slot table out with SaveStore.saveMap; an already empty slot is left alone.
	 */
	public static void clearSaveSlot(int index) {
		if (saveSlots[index] == null || saveSlots[index][0].equals("空")) {
			return;
		}
		for (byte b = 0; b < saveSlots[index].length; b++) {
			if (b == 0) {
				saveSlots[index][b] = "空";
			} else if (b == 1) {
				saveSlots[index][b] = "-";
			} else if (b == 2) {
				saveSlots[index][b] = "0";
			} else {
				saveSlots[index][b] = "";
			}
		}
		SaveStore.saveMap();
	}

	/**
	 * Column 2 holds seconds: 3725 gives 1 h, 125 s left, 2 min and 5 s, printed as "01:02:05". A
	 * value of 0 prints "-:-:-", and 100 or more hours print three digits.
	 */
	public static String formatPlayTime(int index) {
		int totalTime = Integer.parseInt(saveSlots[index][2]);
		if (totalTime == 0) {
			return "-:-:-";
		}
		int hours = totalTime / 3600;
		int left = totalTime % 3600;
		int minutes = left / 60;
		int seconds = left % 60;
		String hoursStr = new StringBuffer().append(hours).toString();
		String minuteStr = new StringBuffer().append(minutes).toString();
		String secondStr = new StringBuffer().append(seconds).toString();
		if (hours < 10) {
			hoursStr = new StringBuffer().append("0").append(hours).toString();
		}
		if (minutes < 10) {
			minuteStr = new StringBuffer().append("0").append(minutes).toString();
		}
		if (seconds < 10) {
			secondStr = new StringBuffer().append("0").append(seconds).toString();
		}
		return new StringBuffer().append(hoursStr).append(":").append(minuteStr).append(":").append(secondStr)
				.toString();
	}

	/**
	 * Drops the level and quest data, frees memory and loads the main menu with its state set to
	 * 3.
	 */
	public static void returnToMenu() {
		savedHeroValues = null;
		questManager = null;
		gameEngine.player = null;
		gameEngine.dispose();
		gameEngine = null;
		System.gc();
		LoadingScreen loading = new LoadingScreen("loading", screenManager);
		MainMenuScreen.state = 3;
		loading.setNextScreen(huluwa.mainMenu);
		loading.start();
	}

	/**
	 * Runs only when an exit was touched and a target level is set. The current story and talk
	 * values are copied to startStoryId and startTalkId so load step 70 carries them into the new
	 * level. Returns true when the new load has started.
	 */
	private boolean checkPendingMap() {
		if (!pendingMapSwitch) {
			return false;
		}
		if (pendingLevelId != -1) {
			currentLevelId = pendingLevelId;
			if (gameEngine.player.getType() == 0) {
				savedHeroValues = gameEngine.player.values;
			}
			startStoryId = gameEngine.manager.vars.getInt("story");
			startTalkId = gameEngine.manager.vars.getInt("talk");
			gameEngine.dispose();
			gameEngine = null;
			System.gc();
			LoadingScreen loading = new LoadingScreen("loading", screenManager);
			loading.setNextScreen(huluwa.gameView);
			loading.start();
			pendingLevelId = -1;
			pendingMapSwitch = false;
			return true;
		}
		return false;
	}

	/**
	 * New-game defaults: level 0, story 100, talk 0, no equipment, no opened doors or triggers,
	 * and statDefaults reinitialized.
	 */
	public static void resetGameState() {
		defeatStartTime = 0L;
		totalPlayTime = 0;
		levelStartTime = 0L;
		currentLevelId = 0;
		moneyInitialized = false;
		startStoryId = 100;
		startTalkId = 0;
		savedJiaxue = 0;
		savedZhuangbei = 0;
		pendingEntryId = 0;
		savedMode = 0;
		bossDefeated = false;
		questManager = null;
		GameWorld.initStatDefaults();
		if (equippedItems != null) {
			for (int i = 0; i < equippedItems.length; i++) {
				equippedItems[i] = null;
			}
		}
		if (openedDoorLevels != null) {
			openedDoorLevels.removeAllElements();
		}
		if (openedTriggers != null) {
			openedTriggers.removeAllElements();
		}
	}

	/** Runs one loading step for the level. */
	public void onStateChange(int levelId, int step) {
		switch (step) {
			case 1:
				System.out.println(new StringBuffer().append("LevelID =").append(levelId).toString());
				endingScroll = 0;
				endingStarted = false;
				endingTicks = 0;
				GameMenuScreen.hide();
				deathDialogShown = false;
				bossLevelFlag = false;
				// bossLevelIds is one-based, so entry 39 matches zero-based level 38.
				for (byte b = 0; b < bossLevelIds.length; b++) {
					if (bossLevelIds[b] - 1 == levelId) {
						bossLevelFlag = true;
						break;
					}
				}
				movers = new MoverRegistry();
				pendingMapSwitch = false;
				gameEngine = new GameWorld(screenManager);
				GameWorld.stopped = false;
				if (questManager == null) {
					questManager = new QuestManager(screenManager);
					questManager.load("/task.bin");
				}
				break;
			case 7:
				System.gc();
				gameEngine.setState((byte) 0);
				gameEngine.loadSpriteSet("/a.bin");
				break;
			case 13:
				// Load every actor used on this level, plus the projectiles some of them fire
				for (int i = 0; i < gameEngine.spriteSet.levelMasks.length; i++) {
					// Each actor has a bit mask of levels that use it; level 3 tests bit 8. Java
					// keeps only the low six bits of a long shift, so level 1000 tests bit 40.
					// Actors 0 and 86 are left to other steps.
					if ((gameEngine.spriteSet.levelMasks[i] & 1L << levelId) != 0L && i != 0 && i != 86) {
						gameEngine.loadSprite(i, new StringBuffer().append("/").append(actorFiles[i]).toString());
						// Shooting actors also need their projectile sprites: 48-50 fire 97, 42
						// fires 98, 34 and 39 fire 36, 35 fires 37, 72 fires 73 and 70 fires 71.
						if (i == 48 || i == 49 || i == 50) {
							gameEngine.loadSprite(97, new StringBuffer().append("/").append(actorFiles[97]).toString());
						} else if (i == 42) {
							gameEngine.loadSprite(98, new StringBuffer().append("/").append(actorFiles[98]).toString());
						} else if (i == 34) {
							gameEngine.loadSprite(36, new StringBuffer().append("/").append(actorFiles[36]).toString());
						} else if (i == 35) {
							gameEngine.loadSprite(37, new StringBuffer().append("/").append(actorFiles[37]).toString());
						} else if (i == 72) {
							gameEngine.loadSprite(73, new StringBuffer().append("/").append(actorFiles[73]).toString());
						} else if (i == 70) {
							gameEngine.loadSprite(71, new StringBuffer().append("/").append(actorFiles[71]).toString());
						} else if (i == 39) {
							gameEngine.loadSprite(36, new StringBuffer().append("/").append(actorFiles[36]).toString());
						}
					}
				}
				break;
			case 20:
				// Sprites every level needs: the hero, effects, the level-up marker, pickups and
				// the fire types 118 and 119.
				gameEngine.loadSprite(0, new StringBuffer().append("/").append(actorFiles[0]).toString());
				gameEngine.loadSprite(80, new StringBuffer().append("/").append(actorFiles[80]).toString());
				gameEngine.loadSprite(101, new StringBuffer().append("/").append(actorFiles[101]).toString());
				gameEngine.loadSprite(104, new StringBuffer().append("/").append(actorFiles[104]).toString());
				gameEngine.loadSprite(102, new StringBuffer().append("/").append(actorFiles[102]).toString());
				gameEngine.loadSprite(105, new StringBuffer().append("/").append(actorFiles[105]).toString());
				gameEngine.loadSprite(113, new StringBuffer().append("/").append(actorFiles[113]).toString());
				gameEngine.loadSprite(118, new StringBuffer().append("/").append(actorFiles[118]).toString());
				gameEngine.loadSprite(119, new StringBuffer().append("/").append(actorFiles[119]).toString());
				break;
			case 25:
				ImageBank.loadImage(1);
				ImageBank.loadImage(0);
				ImageBank.loadImage(2);
				ImageBank.loadImage(3);
				ImageBank.loadImage(4);
				ImageBank.loadImage(6);
				ImageBank.unloadImage(5);
				// Each level's tileset list is a sequence of triples: a file name and two integers
				// passed to addTileset. Level 1000 instead uses image 5.
				if (levelId != 1000) {
					for (byte b = 0; b < levelTilesets[levelId].length; b += 3) {
						gameEngine.addTileset(new StringBuffer().append("/").append(levelTilesets[levelId][b]).toString(),
								Integer.parseInt(levelTilesets[levelId][b + 1]),
								Integer.parseInt(levelTilesets[levelId][b + 2]));
					}
				} else {
					ImageBank.loadImage(5);
				}
				GameMenuScreen.loadHudImages();
				break;
			case 30:
				System.out.println(new StringBuffer().append("LevelID  ").append(levelId).toString());
				// Level data /p<id>.bin is zero-based while the logic script in step 40 is
				// /s_<id+1>.bin.
				gameEngine.loadAll(new StringBuffer().append("/p").append(levelId).append(".bin").toString(), "/c.bin",
						levelId);
				break;
			case 40:
				gameEngine.loadLogic(new StringBuffer().append("/s_").append(levelId + 1).append(".bin").toString());
				gameEngine.selectPlayerById(0);
				// Registers the sprite types that collision checks cover.
				gameEngine.addColliders(45);
				gameEngine.addColliders(41);
				gameEngine.addColliders(0);
				gameEngine.addColliders(34);
				gameEngine.addColliders(48);
				gameEngine.addColliders(21);
				gameEngine.addColliders(25);
				gameEngine.addColliders(80);
				gameEngine.addColliders(86);
				gameEngine.addColliders(26);
				gameEngine.addColliders(90);
				gameEngine.addColliders(91);
				gameEngine.addColliders(65);
				gameEngine.addColliders(103);
				gameEngine.addColliders(101);
				gameEngine.addColliders(100);
				break;
			case 60:
				gameEngine.loadStrings("/s.bin");
				// Built only once per run. Each group's count is in one text entry and its rows
				// follow it: if entry 126 holds 3, rows 127-129 become the first three blocks.
				// Rows are comma-separated shorts, and block order must match itemIds.
				if (statBlocks == null) {
					int armorCount = Integer.parseInt(gameEngine.getText(126));
					int fightCount = Integer.parseInt(gameEngine.getText(131));
					int miscCount = Integer.parseInt(gameEngine.getText(133));
					int miscCount2 = Integer.parseInt(gameEngine.getText(135));
					int wheelCount = Integer.parseInt(gameEngine.getText(137));
					int cardCount = Integer.parseInt(gameEngine.getText(139));
					statBlocks = new StatBlock[armorCount + fightCount + miscCount + miscCount2 + wheelCount + cardCount];
					int index = 0;
					for (byte b = 0; b < armorCount; b++) {
						statBlocks[index++] = new StatBlock(parseShorts(DataUtil.splitString(gameEngine.getText(127 + b), ",")));
					}
					for (byte b = 0; b < fightCount; b++) {
						statBlocks[index++] = new StatBlock(parseShorts(DataUtil.splitString(gameEngine.getText(132 + b), ",")));
					}
					for (byte b = 0; b < miscCount; b++) {
						statBlocks[index++] = new StatBlock(parseShorts(DataUtil.splitString(gameEngine.getText(134 + b), ",")));
					}
					for (byte b = 0; b < miscCount2; b++) {
						statBlocks[index++] = new StatBlock(parseShorts(DataUtil.splitString(gameEngine.getText(136 + b), ",")));
					}
					for (byte b = 0; b < wheelCount; b++) {
						statBlocks[index++] = new StatBlock(parseShorts(DataUtil.splitString(gameEngine.getText(138 + b), ",")));
					}
					for (byte b = 0; b < cardCount; b++) {
						statBlocks[index++] = new StatBlock(parseShorts(DataUtil.splitString(gameEngine.getText(140 + b), ",")));
					}
				}
				break;
			case 70:
				gameEngine.loadAiLogic("/s_ai.bin");
				// Only a new game loads the public property defaults; a loaded or carried-over
				// game keeps its values.
				if (!moneyInitialized) {
					gameEngine.manager.vars.loadResource("/PubProps.bin");
				}
				if (startStoryId != -1) {
					gameEngine.manager.vars.setInt("story", startStoryId);
				}
				if (startTalkId != -1) {
					gameEngine.manager.vars.setInt("talk", startTalkId);
				}
				break;
			case 75:
				loadIconImages();
				break;
			case 79:
				// A level without a background line uses /shancun.png, and a line reading "null"
				// loads no background.
				if (mapNames.length < (levelId + 1) * 2) {
					gameEngine.loadBackground("/shancun.png");
				} else {
					if (!mapNames[levelId * 2 + 1].equals("null")) {
						gameEngine.loadBackground(new StringBuffer().append("/").append(mapNames[levelId * 2 + 1]).toString());
					}
				}
				// From here on the world reports collisions and per-sprite updates to this
				// instance.
				gameEngine.setListener(new SpriteListener() {

					@Override
					public void onCollision(Sprite a, Sprite b) {
						Rules.this.onCollision(a, b);
					}

					@Override
					public void onCollisionEnd(Sprite a, Sprite b, int kind) {
						Rules.this.onCollisionEnd(a, b, kind);
					}

					@Override
					public void onObjectUpdate(Sprite sprite) {
						Rules.this.onObjectUpdate(sprite);
					}
				});
				break;
			case 80:
				restoreLevelState(levelId);
				break;
			case 100:
				SoundManager.stopMusic();
				if (musicOn) {
					SoundManager.stopMusic();
					// Every listed level plays track 2 and sets nextGameState 2; levels 1, 35-37
					// and any above 54 reach default and keep music stopped.
					switch (levelId) {
						case 0:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 23:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 24:
						case 25:
						case 26:
						case 27:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 28:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 29:
						case 30:
						case 31:
						case 32:
						case 33:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 34:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 38:
						case 39:
						case 40:
						case 41:
						case 42:
						case 43:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 44:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 45:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 46:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 47:
						case 48:
						case 49:
						case 50:
						case 51:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 52:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 53:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						case 54:
							SoundManager.stopMusic();
							SoundManager.playMusic(2, -1);
							nextGameState = 2;
							break;
						default:
							break;
					}
				} else {
					nextGameState = 2;
				}
				// Starts the play-time clock unless a running clock is being carried over.
				if (levelStartTime == 0) {
					levelStartTime = System.currentTimeMillis();
				}
				start();
				break;
			default:
				break;
		}
	}

	/**
	 * Level 1000 uses map markers of type 103, no gravity and a camera offset of 88; other levels
	 * use type-100 markers. A pending save slot overrides position, facing, time, story block,
	 * rank, mode, equipment and potion settings. Opened triggers and doors recorded for this level
	 * are reapplied, then the story table and block are refreshed.
	 */
	private void restoreLevelState(int levelId) {
		String[] equippedIds = null;
		if (levelId == 1000) {
			GameWorld.cameraOffsetY = 88;
			gameEngine.setWalkAnim(0);
			gameEngine.setIdleAnim(0);
			gameEngine.setLandAnim(0);
			gameEngine.player.setAnimId(0);
			gameEngine.player.nextAnim = -1;
			gameEngine.player.markReady();
			setAllGravity(false);
			// Entry 0 on the map level is turned into 1.
			if (pendingEntryId == 0) {
				pendingEntryId = 1;
			}
			placeAtMarker(gameEngine.player, 103, pendingEntryId);
		} else {
			GameWorld.cameraOffsetY = 0;
			gameEngine.setWalkAnim(1);
			gameEngine.setIdleAnim(0);
			gameEngine.setLandAnim(7);
			gameEngine.player.setAnimId(0);
			gameEngine.player.nextAnim = -1;
			gameEngine.player.markReady();
			gameEngine.setGravity(79, false);
			gameEngine.setGravity(80, false);
			gameEngine.setGravity(92, true);
			placeAtMarker(gameEngine.player, 100, pendingEntryId);
			if (loadedSlotIndex != -1) {
				// Restore the hero from the loaded save slot
				int savedX = Integer.parseInt(saveSlots[loadedSlotIndex][6]);
				int savedY = Integer.parseInt(saveSlots[loadedSlotIndex][7]);
				int facing = Integer.parseInt(saveSlots[loadedSlotIndex][8]);
				gameEngine.player.setPos(savedX, savedY);
				gameEngine.player.prevX = savedX;
				gameEngine.player.prevY = savedY;
				// Column 8 stores 0 for a mirrored hero, as written by fillSaveSlot.
				if (facing == 0) {
					gameEngine.player.setMirrored(true);
				} else {
					gameEngine.player.setMirrored(false);
				}
				totalPlayTime = Integer.parseInt(saveSlots[loadedSlotIndex][2]);
				currentStoryBlock = Integer.parseInt(saveSlots[loadedSlotIndex][9]);
				System.out.println(new StringBuffer().append("ShowRecordValue[RmsGotoLayer][10]  ")
						.append(saveSlots[loadedSlotIndex][10]).toString());
				rankValue = Integer.parseInt(saveSlots[loadedSlotIndex][10]);
				savedMode = Byte.parseByte(saveSlots[loadedSlotIndex][11]);
				// Column 12 holds four comma-separated item keys, with "null" for empty slots;
				// each is matched against itemIds to rebuild the view. No stat bonus is added
				// here.
				equippedIds = DataUtil.splitString(saveSlots[loadedSlotIndex][12], ",");
				for (byte b = 0; b < equippedItems.length; b++) {
					equippedItems[b] = null;
					if (equippedIds[b] == null || equippedIds[b].equals("null") || equippedIds[b].equals("")) {
						continue;
					}
					for (int j = 0; j < itemIds.length; j++) {
						if (equippedIds[b].equals(itemIds[j])) {
							String itemName = "未知";
							if (statBlocks[j].getKind() == 0) {
								itemName = propNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 1) {
								itemName = gearNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 2) {
								itemName = skillNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 3) {
								itemName = weaponNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 4) {
								itemName = equipNames[statBlocks[j].getIconIndex()];
							}
							equippedItems[b] = new ItemView(statBlocks[j], 1, itemIds[j], itemName);
						}
					}
				}
				autoHealSetting = saveSlots[loadedSlotIndex][13];
				autoManaSetting = saveSlots[loadedSlotIndex][14];
				savedJiaxue = Integer.parseInt(saveSlots[loadedSlotIndex][15]);
				savedZhuangbei = Integer.parseInt(saveSlots[loadedSlotIndex][16]);
				moneyInitialized = true;
				loadedSlotIndex = -1;
			}
		}
		// When no slot was loaded, the equipped views carried over from the last level get sprites
		// in the new world.
		if (equippedIds == null) {
			if (equippedItems != null) {
				for (int i = 0; i < equippedItems.length; i++) {
					if (equippedItems[i] != null) {
						equippedItems[i].setSprite(Rules.gameEngine, equippedItems[i].getSpriteType(), equippedItems[i].getIconIndex(), 0, 0);
					}
				}
			}
		}
		restoreAutoPotions();
		gameEngine.screenVars.setInt("jiaxue", savedJiaxue);
		gameEngine.screenVars.setInt("zhuangbei", savedZhuangbei);
		gameEngine.setGravity(57, false);
		gameEngine.setGravity(58, false);
		gameEngine.setGravity(59, false);
		gameEngine.setGravity(95, false);
		gameEngine.setGravity(76, false);
		gameEngine.setGravity(75, false);
		gameEngine.setGravity(112, false);
		if (savedHeroValues == null) {
			savedHeroValues = gameEngine.player.values;
		}
		// Entries are "level,triggerId"; matching triggers are shown open with animation 2 so they
		// cannot fire again.
		for (byte b = 0; b < openedTriggers.size(); b++) {
			String[] parts = DataUtil.splitString((String) openedTriggers.elementAt(b), ",");
			if (Integer.parseInt(parts[0]) == levelId) {
				for (int j = 0; j < gameEngine.entities.size(); j++) {
					Sprite spr = (Sprite) gameEngine.entities.elementAt(j);
					if (isTrigger(spr, false) && spr.params[0] == Integer.parseInt(parts[1])) {
						spr.setAnimId(2);
					}
				}
			}
		}
		for (byte b = 0; b < openedDoorLevels.size(); b++) {
			if (Integer.parseInt((String) openedDoorLevels.elementAt(b)) == levelId) {
				for (int j = 0; j < gameEngine.entities.size(); j++) {
					Sprite spr = (Sprite) gameEngine.entities.elementAt(j);
					// On a level with an opened door: type 11 goes to animation 1, type-100
					// markers with param 2 and animation 3 go to 2, and door types 10 and 110
					// return to 0 while type-65 sprites with animation 100 switch to 99.
					if (spr.getType() == 11) {
						spr.setAnimId(1);
					} else if (spr.getType() == 100 && spr.getAnimId() == 3 && spr.params != null
							&& spr.params[0] == 2) {
						spr.setAnimId(2);
					} else if (spr.getType() == 10 || spr.getType() == 110) {
						spr.setAnimId(0);
						for (int k = 0; k < gameEngine.entities.size(); k++) {
							Sprite ext = (Sprite) gameEngine.entities.elementAt(k);
							if (ext.getType() == 65 && ext.getAnimId() == 100) {
								ext.setAnimId(99);
							}
						}
					}
				}
			}
		}
		pendingTransition = false;
		int story = Integer.parseInt(gameEngine.manager.vars.getString("story"));
		for (int j = 0; j < specialStoryIds.length; j++) {
			if (specialStoryIds[j] == story) {
				for (int k = 0; k < gameEngine.entities.size(); k++) {
					Sprite spr = (Sprite) gameEngine.entities.elementAt(k);
					if (spr.getType() == 100 && spr.params[0] == 88) {
						spr.setAnimId(0);
					}
				}
			}
		}
		loadStoryTable();
		updateStoryBlock(levelId);
		// A new game gets 200 money once; a loaded save skips this because moneyInitialized is
		// true.
		if (!moneyInitialized) {
			gameEngine.player.setValue("money", "200");
			moneyInitialized = true;
		}
	}

	/** Rebuilds the automatic HP and MP potion entries from their saved settings. */
	public static void restoreAutoPotions() {
		// Settings have the form "itemId,percent". If several entries share the key, the last one
		// found provides the view; its amount is the player's current count.
		if (!autoHealSetting.equals("")) {
			String[] setting = DataUtil.splitString(autoHealSetting, ",");
			autoHealItemId = setting[0];
			autoHealThreshold = Integer.parseInt(setting[1]);
			for (int i = 0; i < itemIds.length; i++) {
				if (autoHealItemId.equals(itemIds[i])) {
					String itemName = "未知";
					if (statBlocks[i].getKind() == 0) {
						itemName = propNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 1) {
						itemName = gearNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 2) {
						itemName = skillNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 3) {
						itemName = weaponNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 4) {
						itemName = equipNames[statBlocks[i].getIconIndex()];
					}
					int realCount = Integer.parseInt(gameEngine.player.getValue(autoHealItemId));
					healItem = null;
					healItem = new ItemView(statBlocks[i], realCount, itemIds[i], itemName);
				}
			}
		}
		if (!autoManaSetting.equals("")) {
			String[] setting = DataUtil.splitString(autoManaSetting, ",");
			autoManaItemId = setting[0];
			autoManaThreshold = Integer.parseInt(setting[1]);
			for (int i = 0; i < itemIds.length; i++) {
				if (autoManaItemId.equals(itemIds[i])) {
					String itemName = "未知";
					if (statBlocks[i].getKind() == 0) {
						itemName = propNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 1) {
						itemName = gearNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 2) {
						itemName = skillNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 3) {
						itemName = weaponNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 4) {
						itemName = equipNames[statBlocks[i].getIconIndex()];
					}
					int realCount = Integer.parseInt(gameEngine.player.getValue(autoManaItemId));
					manaItem = null;
					manaItem = new ItemView(statBlocks[i], realCount, itemIds[i], itemName);
				}
			}
			return;
		}
	}

	/** Drinks the configured potions when HP or MP drop below their percent thresholds. */
	private static void autoUseItems() {
		// Compares value * 1000 with threshold * MaxHP * 10, i.e. value * 100 <= threshold *
		// MaxHP. With MaxHP 250 and threshold 30, HP 75 drinks and 76 does not. HP also requires
		// value > 0, so a dead hero does not drink; MP has no such check. At zero stock the
		// setting is cleared.
		int barMax;
		int value;
		int count;
		if (gameEngine == null) {
			return;
		}
		if (gameEngine.player.getType() != 0) {
			return;
		}
		if (autoHealItemId != null && !autoHealItemId.equals("")) {
			value = Integer.parseInt(gameEngine.player.getValue("hp"));
			barMax = Integer.parseInt(gameEngine.player.getValue("MaxHP"));
			barMax = barMax * 1000 / 100;
			count = Integer.parseInt(gameEngine.player.getValue(autoHealItemId));
			healItem.setAmount(count);
			if (count > 0) {
				if (value * 1000 <= autoHealThreshold * barMax && value > 0) {
					gameEngine.player.subtractValue(autoHealItemId, "1");
					applyRestoreItem(healItem);
					healItem.setAmount(--count);
				}
			} else {
				healItem = null;
				autoHealItemId = "";
				autoHealSetting = "";
			}
		}
		if (autoManaItemId != null && !autoManaItemId.equals("")) {
			value = Integer.parseInt(gameEngine.player.getValue("mp"));
			barMax = Integer.parseInt(gameEngine.player.getValue("MaxMP"));
			barMax = barMax * 1000 / 100;
			count = Integer.parseInt(gameEngine.player.getValue(autoManaItemId));
			manaItem.setAmount(count);
			if (count > 0) {
				if (value * 1000 <= autoManaThreshold * barMax) {
					gameEngine.player.subtractValue(autoManaItemId, "1");
					applyRestoreItem(manaItem);
					manaItem.setAmount(--count);
				}
			} else {
				manaItem = null;
				autoManaItemId = "";
				autoManaSetting = "";
			}
		}
	}

	/**
	 * Reads text entries 118-125 as comma-separated integers; needs strings loaded (step 60).
	 */
	public void loadStoryTable() {
		String[] values;
		storyBlockTable = new int[8][];
		for (byte b = 0; b < storyBlockTable.length; b++) {
			values = DataUtil.splitString(gameEngine.getText(118 + b), ",");
			storyBlockTable[b] = new int[values.length];
			for (byte b2 = 0; b2 < storyBlockTable[b].length; b2++) {
				storyBlockTable[b][b2] = Integer.parseInt(values[b2]);
			}
		}
	}

	/**
	 * The last row whose first column equals the story value wins, and with no match the previous
	 * block stays. On the map level each open column lights the type-103 marker with that param.
	 */
	public void updateStoryBlock(int levelId) {
		int story = Integer.parseInt(gameEngine.manager.vars.getString("story"));
		for (byte b = 0; b < storyBlockTable.length; b++) {
			if (story == storyBlockTable[b][0]) {
				currentStoryBlock = b;
			}
		}
		if (levelId == 1000) {
			for (byte b = 1; b < storyBlockTable[currentStoryBlock].length; b++) {
				for (int j = 0; j < gameEngine.entities.size(); j++) {
					Sprite spr = (Sprite) gameEngine.entities.elementAt(j);
					if (spr.getType() == 103 && spr.params[0] == b && storyBlockTable[currentStoryBlock][b] == 1) {
						spr.setAnimId(1);
					}
				}
			}
		}
	}

	/** Places the sprite on the first marker of the given type and id. */
	public static void placeAtMarker(Sprite sprite, int markerType, int markerId) {
		for (int i = 0; i < gameEngine.entities.size(); i++) {
			Sprite marker = (Sprite) gameEngine.entities.elementAt(i);
			if (marker.getType() != markerType || marker.params[0] != markerId) {
				continue;
			}
			sprite.prevX = marker.getX();
			if (markerType == 100) {
				sprite.prevY = marker.getY() - 10;
				sprite.setPos(marker.getX(), marker.getY() - 10);
			} else {
				sprite.prevY = marker.getY();
				sprite.setPos(marker.getX(), marker.getY());
			}
			if (pendingFacing == 0) {
				sprite.setMirrored(savedFacing);
			} else if (pendingFacing == 1) {
				sprite.setMirrored(true);
			} else if (pendingFacing == 2) {
				sprite.setMirrored(false);
			}
			break;
		}
	}

	/**
	 * Sets gravity on every entity of the world at once.
	 */
	public static void setAllGravity(boolean hasGravity) {
		Sprite spr = null;
		for (int i = 0; i < gameEngine.entities.size(); i++) {
			spr = (Sprite) gameEngine.entities.elementAt(i);
			spr.hasGravity = hasGravity;
		}
	}

	/**
	 * Ignored while a dialog (state 6) is up or an automatic transition is pending. Shops,
	 * pickups, save points, hints and exits react only to the controlled sprite; talks start for
	 * any contact with layer 1 or 5 sprites.
	 */
	public void onCollision(Sprite sprite, Sprite other) {
		if (gameEngine != null && gameEngine.manager.state != 6 && !pendingTransition) {
			if (GameWorld.stopped) {
				return;
			}
			if (gameEngine.player == sprite && sprite.getType() == 0 && other.getType() == 22) {
				atBoostShop = true;
			}
			if (gameEngine.player == sprite && sprite.getType() == 0 && other.getType() == 29) {
				atShop = true;
				short[] bounds = other.getBounds();
				shopX = bounds[0];
				shopY = bounds[1];
			}
			// Flag 0x8000000 marks collected pickups, which no longer take part in contact.
			if (gameEngine.manager.state != 4 && !other.hasFlag(0x8000000) && !sprite.hasFlag(0x8000000)) {
				gameEngine.handleContact(sprite, other);
			}
			// Any story value above 146 forces rank 1 on every contact.
			if (146 < gameEngine.manager.vars.getInt("story")) {
				rankValue = 1;
			}
			if ((sprite.getType() == 88 || sprite.getType() == 0)
					&& sprite.getType() == gameEngine.player.getType()) {
				prepareMapSwitch(sprite, other);
				if (isTrigger(other, true)) {
					if (other.getAnimId() == 0) {
						touchedTrigger[0] = other.getType();
						touchedTrigger[1] = other.params[0];
					}
				} else if (isPickup(other)) {
					// Marking the pickup first keeps the same contact from collecting it twice.
					// For type 105 the animation id is the item index, set by dropItems from the
					// drop count.
					if (!other.hasFlag(0x8000000)) {
						other.addFlag(0x8000000);
						other.child.setAnimId(1);
						String gotName = "无?";
						if (other.getType() == 105) {
							gotName = propNames[other.getAnimId()];
							int itemIndex = other.getAnimId();
							gameEngine.player.addValue(itemIds[itemIndex], "1");
						} else if (other.getType() == 113) {
							short coins = other.params[0];
							int money = Integer.parseInt(gameEngine.player.getValue("money"));
							gameEngine.player.setValue("money", new StringBuffer().append(money + coins).toString());
							gotName = new StringBuffer().append("金币").append(coins).append("个").toString();
						}
						autoUseItems();
						if (!gotName.equals("无?")) {
							floatingTexts.add(new StringBuffer().append("获得:").append(gotName).append("!").toString(), (short) 40, (short) 53, 9895682);
						}
					}
				} else if (isSavePoint(other)) {
					atSavePoint = true;
				} else if (other.getType() == 65 && other.params != null && other.params[0] == 100) {
					// Screen variable "tishi" holds a one-based hint number.
					popupIndex = Integer.parseInt(gameEngine.screenVars.getString("tishi")) - 1;
					System.out.println(
							new StringBuffer().append("ColTalkAction100_STRID").append(Integer.parseInt(gameEngine.screenVars.getString("tishi"))).toString());
					popupTicks = 0;
				}
			}
			// Saves the current state before switching to talk state 4 so keyChanged can restore
			// it.
			if ((other.layer == 1 || other.layer == 5) && gameEngine.manager.state != 4) {
				prevControlState = gameEngine.manager.state;
				talkLines = questManager.getTalk(sprite, other);
				if (talkLines != null) {
					gameEngine.manager.state = 4;
					if (!GameMenuScreen.isVisible()) {
						menuScreen.setParams(talkLines[0], talkLines[2], talkLines[1]);
					}
				}
			}
		}
	}

	/**
	 * kind is forwarded to handleHit and applyCollision. A hit from the hero or its fire types
	 * opens a closed type-13 trigger, and on boss levels no damage is applied here.
	 */
	public void onCollisionEnd(Sprite sprite, Sprite other, int kind) {
		if (gameEngine.manager.state == 6) {
			return;
		}
		if (gameEngine.manager.state != 4) {
			gameEngine.handleHit(sprite, other, kind);
		}
		if (sprite.getType() == 0 || sprite.getType() == 118 || sprite.getType() == 119) {
			if (other.getType() == 13 && other.getAnimId() == 0) {
				other.playSequence(new int[]{1}, 2);
			}
			if (!bossLevelFlag) {
				applyCollision(sprite, other, kind);
			}
		}
	}

	/**
	 * Called once per sprite per frame. Hero upkeep runs first, then per-type behavior, then
	 * updateSpriteState for every sprite.
	 */
	public void onObjectUpdate(Sprite sprite) {
		if (gameEngine.manager.state == 6) {
			return;
		}
		if (sprite.layer == 0 && sprite == gameEngine.player) {
			handleActionState(sprite);
			hitAllOnScreen();
		}
		switch (sprite.getType()) {
			case 0:
				if (sprite.hasFlag(536870912)) {
					switch (sprite.getAnimId()) {
						case 50:
						case 51:
						case 52:
						case 53: {
							// Remove hero clones once they leave the screen
							int curX = sprite.getX() - GameWorld.viewX;
							int curY = sprite.getY() - GameWorld.viewY;
							// The screen is 240 by 320; clones more than 10 pixels outside it are
							// removed.
							if (curX < -10 || curX > 250 || curY < -10 || curY > 330) {
								gameEngine.removeSprite(sprite);
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			case 10:
			case 110:
				// Records the level once, when the door's opening animation 3 ends, so
				// restoreLevelState can show it open later.
				if (sprite.getAnimId() == 3 && sprite.isAnimEnd()
						&& !openedDoorLevels.contains(new StringBuffer().append(currentLevelId).toString())) {
					openedDoorLevels.addElement(new StringBuffer().append(currentLevelId).toString());
					System.out.println("记录石门");
				}
				break;
			// Moves between the top and bottom of its area. In animation 3 it waits for the hero's
			// bounds to touch the area, then plays 2 and 1; in animation 1 its bottom is snapped
			// to the area bottom and it switches to 0; in animation 0 its top is snapped to the
			// area top and it switches back to 3.
			case 12: {
				short[] heroBounds = gameEngine.player.getBounds();
				short[] range = sprite.getArea();
				short[] bounds = sprite.getBounds();
				if (sprite.getAnimId() == 3) {
					if (DataUtil.intersects(heroBounds, range)) {
						sprite.playSequence(new int[]{2, 1}, -1);
					}
				} else if (sprite.getAnimId() == 1) {
					if (bounds[3] >= range[3]) {
						int offset = bounds[3] - sprite.getY();
						sprite.setPos(sprite.getX(), range[3] - offset);
						sprite.playSequence(new int[1], -1);
					}
				} else if (sprite.getAnimId() == 0 && bounds[1] <= range[1]) {
					int offset = sprite.getY() - bounds[1];
					sprite.setPos(sprite.getX(), range[1] + offset);
					sprite.playSequence(new int[]{3}, -1);
				}
				break;
			}
			case 13:
			case 14:
			case 15:
			case 16:
				// A trigger that finished opening is recorded as "level,param" and spills its
				// drops.
				if (sprite.getAnimId() == 1 && sprite.isAnimEnd()) {
					openedTriggers.addElement(new StringBuffer(String.valueOf(currentLevelId)).append(",")
							.append(sprite.params[0]).toString());
					dropItems(sprite);
				}
				break;
			case 36:
			case 37:
			case 97:
				if (sprite.moveBlocked) {
					gameEngine.removeSprite(sprite);
				}
				break;
			case 39:
				if (sprite.getAnimId() == 12) {
					int offsetX;
					if (gameEngine.player.getX() < sprite.getX()) {
						offsetX = -50;
					} else {
						offsetX = 50;
					}
					// Type 39 fires a type-36 shot 50 pixels toward the hero and 35 above its
					// origin when animation 12 ends.
					if (sprite.isAnimEnd()) {
						Sprite bullet = new Sprite(gameEngine, 36, 0, sprite.getX() + offsetX, sprite.getY() - 35,
								sprite.values);
						bullet.setMirrored(true);
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
						}
						bullet.hasGravity = false;
						gameEngine.addSprite(bullet);
					}
				}
				break;
			case 70:
				// Type 70's three attacks: animation 12 drops a shot over the hero's x, 13 fires
				// 50 pixels toward the hero, and 14 fires from its own x.
				if (sprite.getAnimId() == 12) {
					if (sprite.isAnimEnd()) {
						Sprite bullet = new Sprite(gameEngine, 71, 0, gameEngine.player.getX(), sprite.getY() - 80,
								sprite.values);
						bullet.setMirrored(true);
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
						}
						gameEngine.addSprite(bullet);
						gameEngine.setGravity(71, false);
					}
				} else if (sprite.getAnimId() == 13) {
					if (sprite.isAnimEnd()) {
						int offsetX;
						if (gameEngine.player.getX() < sprite.getX()) {
							offsetX = -50;
						} else {
							offsetX = 50;
						}
						Sprite bullet = new Sprite(gameEngine, 71, 1, sprite.getX() + offsetX, sprite.getY() - 30,
								sprite.values);
						bullet.setMirrored(true);
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
						}
						gameEngine.addSprite(bullet);
						gameEngine.setGravity(71, false);
					}
				} else if (sprite.getAnimId() == 14 && sprite.isAnimEnd()) {
					Sprite bullet = new Sprite(gameEngine, 71, 2, sprite.getX(), sprite.getY() - 76,
							sprite.values);
					bullet.setMirrored(true);
					if (sprite.isMirrored()) {
						bullet.setMirrored(false);
					}
					gameEngine.addSprite(bullet);
					gameEngine.setGravity(71, false);
				}
				break;
			case 71:
			case 73:
				if (sprite.isAnimEnd()) {
					gameEngine.removeSprite(sprite);
				}
				break;
			case 72:
				if (sprite.getAnimId() == 14 && sprite.isAnimEnd()) {
					int offsetX;
					if (gameEngine.player.getX() < sprite.getX()) {
						offsetX = -30;
					} else {
						offsetX = 30;
					}
					Sprite bullet = new Sprite(gameEngine, 73, 0, sprite.getX() + offsetX, sprite.getY(),
							sprite.values);
					bullet.setMirrored(true);
					if (sprite.isMirrored()) {
						bullet.setMirrored(false);
					}
					gameEngine.addSprite(bullet);
					gameEngine.setGravity(73, false);
				}
				break;
			case 91:
				if (sprite.getAnimId() == 7) {
					// At frame 2 of animation 7 a copy of type 91 is spawned that plays 9 then 8;
					// animation 8 removes it when done.
					if (sprite.getFrameIndex() == 2) {
						int x = sprite.getX();
						int y = sprite.getY();
						Sprite bullet = new Sprite(gameEngine, 91, 9, x, y, sprite.values);
						bullet.setMirrored(true);
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
						}
						bullet.playSequence(new int[]{9, 8}, -1);
						gameEngine.addSprite(bullet);
						gameEngine.setGravity(bullet.getType(), false);
					}
					if (sprite.isAnimEnd()) {
						sprite.setAnimId(8);
					}
				} else if (sprite.getAnimId() == 8) {
					if (sprite.isAnimEnd()) {
						gameEngine.removeSprite(sprite);
					}
				} else if (sprite.getAnimId() == 9) {
					short[] point = sprite.getAttackBox();
					// Equal left and right of the attack box means no active attack box on this
					// frame; only layer-1 copies fire type-119 shots at 10 pixels per frame.
					if (point[0] != point[2] && sprite.layer == 1) {
						short x = point[0];
						short y = point[1];
						Sprite bullet = new Sprite(gameEngine, 119, 0, x, y, sprite.values);
						bullet.setMirrored(true);
						bullet.velX = -10;
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
							bullet.velX = 10;
						}
						if (spawnCounter != 0) {
							if (spawnCounter == 1) {
								bullet.velY = -10;
							} else if (spawnCounter == 2) {
								bullet.velY = 10;
							}
						}
						gameEngine.addSprite(bullet);
						gameEngine.setGravity(bullet.getType(), false);
						gameEngine.addColliders(bullet.getType());
						spawnCounter++;
					}
				}
				break;
			case 98:
				if (sprite.moveBlocked) {
					gameEngine.removeSprite(sprite);
				}
				break;
			case 101:
				if (sprite.isAnimEnd()) {
					gameEngine.removeSprite(sprite);
					// Flag 524288 is cleared on the hero when an animation-2 effect of type 101
					// ends.
					if (sprite.getAnimId() == 2 && gameEngine.player.hasFlag(524288)) {
						gameEngine.player.clearFlag(524288);
					}
				}
				break;
			case 102:
				// The level-up marker follows the hero 50 pixels above it until its animation
				// ends.
				sprite.setPos(gameEngine.player.getX(), gameEngine.player.getY() - 50);
				if (sprite.isAnimEnd()) {
					gameEngine.removeSprite(sprite);
				}
				break;
			case 104:
				if (sprite.isAnimEnd()) {
					gameEngine.removeSprite(sprite);
				}
				break;
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 113:
				// Each pickup carries a type-111 child sprite that follows it and plays the
				// collect animation.
				if (sprite.child == null) {
					sprite.child = new Sprite(gameEngine, 111, 0, sprite.getX(), sprite.getY());
				}
				sprite.child.setPos(sprite.getX(), sprite.getY());
				// Dropped items pop up once before settling
				if (sprite.hasFlag(0x01000000)) {
					// Lifts the pickup 30 pixels only while it is 1-30 pixels above its spawn
					// point; at 12 above it jumps to 42 above, and the next frame, outside that
					// range, flags it 0x02000000.
					if (sprite.spawnY - sprite.getY() <= 30 && sprite.spawnY - sprite.getY() > 0) {
						sprite.setPos(sprite.getX(), sprite.getY() - 30);
					} else {
						sprite.addFlag(0x02000000);
					}
				}
				// A collected pickup stays until its child's animation 1 ends, then both are
				// removed.
				if (sprite.hasFlag(0x08000000) && sprite.child.getAnimId() == 1 && sprite.child.isAnimEnd()) {
					sprite.child.setRemoved(true);
					sprite.setRemoved(true);
					gameEngine.removeSprite(sprite);
				}
				break;
			case 118:
				if (sprite.isAnimEnd()) {
					gameEngine.removeSprite(sprite);
					// Removing the colliders with the sprite stops the type from being tested for
					// collisions.
					gameEngine.removeColliders(118);
				}
				break;
			case 119:
				// A fire shot that hits a wall switches to animation 3 and is removed when that
				// animation ends.
				if (sprite.getAnimId() != 3) {
					if (sprite.moveBlocked) {
						sprite.setAnimId(3);
					}
				} else {
					if (sprite.isAnimEnd()) {
						gameEngine.removeSprite(sprite);
						gameEngine.removeColliders(sprite.getType());
					}
				}
				break;
			default:
				break;
		}
		updateSpriteState(sprite);
	}

	/** While the hero has flag 268435456, every fourth frame hits all enemies on screen. */
	public void hitAllOnScreen() {
		// Runs on frames where GameWorld.fadeFrames is a multiple of 4. Enemies at 0 HP or more
		// are hit; bosses also go through handleHit, even below 0 HP.
		if (gameEngine.player != null && gameEngine.player.hasFlag(268435456) && GameWorld.fadeFrames % 4 == 0) {
			for (int i = 0; i < gameEngine.entities.size(); i++) {
				Sprite enemy = (Sprite) gameEngine.entities.elementAt(i);
				if ((isMonster(enemy) || isBoss(enemy)) && DataUtil.intersects(GameWorld.viewRect, enemy.bodyBox)) {
					if (Integer.parseInt(enemy.getValue("hp")) >= 0) {
						applyCollision(gameEngine.player, enemy, 0);
						if (isBoss(enemy)) {
							gameEngine.handleHit(gameEngine.player, enemy, 0);
						}
					} else if (isBoss(enemy)) {
						gameEngine.handleHit(gameEngine.player, enemy, 0);
					}
				}
			}
		}
	}

	/** Writes the current game state into a save slot. */
	public static void fillSaveSlot(int slotIndex) {
		// Column layout follows the saveSlots comment; the map name is the even line of mapNames
		// for the level.
		saveSlots[slotIndex][0] = mapNames[currentLevelId * 2];
		saveSlots[slotIndex][1] = gameEngine.player.getValue("PlayLevel");
		long timeNow = System.currentTimeMillis();
		// Adds the whole seconds since the clock started and restarts the clock, so time is never
		// counted twice: 95 000 ms adds 95.
		long timeElapsed = (timeNow - levelStartTime) / 1000;
		levelStartTime = System.currentTimeMillis();
		totalPlayTime = totalPlayTime + timeElapsed;
		saveSlots[slotIndex][2] = new StringBuffer().append(totalPlayTime).toString();
		saveSlots[slotIndex][3] = new StringBuffer().append(currentLevelId).toString();
		saveSlots[slotIndex][4] = gameEngine.manager.vars.getString("story");
		saveSlots[slotIndex][5] = gameEngine.manager.vars.getString("talk");
		saveSlots[slotIndex][6] = new StringBuffer().append(gameEngine.player.getX()).toString();
		saveSlots[slotIndex][7] = new StringBuffer().append(gameEngine.player.getY()).toString();
		int facing = (gameEngine.player.isMirrored()) ? 0 : 1;
		saveSlots[slotIndex][8] = new StringBuffer().append(facing).toString();
		saveSlots[slotIndex][9] = new StringBuffer().append(currentStoryBlock).toString();
		saveSlots[slotIndex][10] = new StringBuffer().append(rankValue).toString();
		saveSlots[slotIndex][11] = new StringBuffer().append(savedMode).toString();
		// Four keys, each followed by a comma, with "null" for an empty slot.
		String equipped = "";
		for (int i = 0; i < equippedItems.length; i++) {
			if (equippedItems[i] == null) {
				equipped = new StringBuffer().append(equipped).append("null,").toString();
			} else {
				equipped = new StringBuffer().append(equipped).append(equippedItems[i].getItemId()).append(",").toString();
			}
		}
		saveSlots[slotIndex][12] = equipped;
		saveSlots[slotIndex][13] = autoHealSetting;
		saveSlots[slotIndex][14] = autoManaSetting;
		saveSlots[slotIndex][15] = new StringBuffer().append(savedJiaxue).toString();
		saveSlots[slotIndex][16] = new StringBuffer().append(savedZhuangbei).toString();
	}

	/**
	 * Runs at the top of each paint, so the contact flags reflect only contacts found after it in
	 * the same frame.
	 */
	private void tickCounters() {
		if (cooldownA > 0) {
			cooldownA--;
		}
		if (cooldownB > 0) {
			cooldownB--;
		}
		atShop = false;
		atBoostShop = false;
		pendingMapSwitch = false;
		atSavePoint = false;
		touchedTrigger[0] = -1;
		touchedTrigger[1] = -1;
	}

	/**
	 * Order per frame: counters are reset, the world is drawn (which drives the sprite callbacks),
	 * then HUD, floaters, talk, level-up and potions. Dialogs, dash movement, boss flag, ending
	 * and pending transitions follow, skipped when the world is stopped.
	 */
	public void paint(Graphics g) {
		if (gameEngine == null) {
			return;
		}
		musicVolume = SoundManager.volume;
		tickCounters();
		g.setColor(0xff00);
		g.fillRect(0, 0, 240, 320);
		movers.update();
		gameEngine.render(g);
		// Levels 1 and 54 and a non-hero player show no HUD.
		if (menuScreen != null && currentLevelId != 1 && gameEngine != null && gameEngine.player.getType() == 0
				&& currentLevelId != 54) {
			String hpStr = gameEngine.player.getValue("hp");
			String maxHpStr = gameEngine.player.getValue("MaxHP");
			String mpStr = gameEngine.player.getValue("mp");
			String maxMpStr = gameEngine.player.getValue("MaxMP");
			String levelStr = gameEngine.player.getValue("PlayLevel");
			String angerStr = gameEngine.player.getValue("Anger");
			String angerCountStr = gameEngine.player.getValue("AngerCount");
			String expStr = gameEngine.player.getValue("exp");
			String moneyStr = gameEngine.player.getValue("money");
			String atkStr = gameEngine.player.getValue("atk");
			String defStr = gameEngine.player.getValue("def");
			String dodgeStr = gameEngine.player.getValue("Dodge");
			String critStr = gameEngine.player.getValue("Crit");
			csjAdd = Byte.parseByte(gameEngine.player.getValue("csjadd"));
			hdjAdd = Byte.parseByte(gameEngine.player.getValue("hdjadd"));
			hpStr = checkHeroDeath(hpStr);
			// The experience needed for the next level is statTable[4] at the current level.
			menuScreen.drawHeroStats(g, levelStr, maxHpStr, hpStr, maxMpStr, mpStr, angerStr, angerCountStr, new StringBuffer().append(statTable[4][Integer.parseInt(levelStr)]).toString(), expStr, moneyStr, atkStr, defStr, dodgeStr, critStr);
			menuScreen.paint(g);
		}
		damageFloater.draw(g);
		floatingTexts.draw(g);
		if ((questManager.getMode() == QuestManager.MODE_TALK || questManager.getMode() == QuestManager.MODE_NOTICE) && talkLines != null && talkLines[0] != null) {
			if (menuScreen != null) {
				menuScreen.paintTop(g);
			}
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		}
		updateLevelProgress();
		autoUseItems();
		g.setColor(0xffff);
		if (GameWorld.stopped) {
			return;
		}
		// The first frame loads the hint text and freezes play in state 6; later frames only
		// redraw it.
		if (popupIndex != -1) {
			popupTicks++;
			if (popupTicks == 1 && !GameMenuScreen.isVisible()) {
				menuScreen.setParams(gameEngine.getText(105 + popupIndex), "0", "1");
				gameEngine.manager.state = 6;
			}
			if (popupTicks > 1) {
				gameEngine.manager.state = 6;
				if (menuScreen != null) {
					menuScreen.paintTop(g);
				}
			}
		}
		if ((mapLimitShown || deathDialogShown) && menuScreen != null) {
			menuScreen.paintTop(g);
		}
		if (gameEngine == null) {
			return;
		}
		// Flag 131072 together with flag 64 or 128 moves the hero 7 pixels per frame in its facing
		// direction; mirrored moves left.
		if (gameEngine.player.getType() == 0 && gameEngine.player.hasFlag(131072) && screenManager.state != 6
				&& (gameEngine.player.hasFlag(64) || gameEngine.player.hasFlag(128))) {
			if (gameEngine.player.isMirrored()) {
				gameEngine.player.posX -= 8 - 1;
			} else {
				gameEngine.player.posX += 8 - 1;
			}
			gameEngine.moveEntity(gameEngine.player);
		}
		if (bossLevelFlag) {
			// Pair levels are one-based, so currentLevelId 23 matches the pair for 24.
			for (byte b = 0; b < bossClearStoryPairs.length; b++) {
				if (bossClearStoryPairs[b][0] == currentLevelId + 1
						&& Integer.parseInt(gameEngine.manager.vars.getString("story")) == bossClearStoryPairs[b][1]) {
					bossLevelFlag = false;
					break;
				}
			}
		}
		checkEndingScene(g);
		drawEndingText(g);
		// Only a transition marker switches levels without a key press, and the world is stopped
		// first so no more contacts are handled.
		if (pendingTransition && pendingMapSwitch) {
			GameWorld.stopped = true;
			checkPendingMap();
			pendingTransition = false;
		}
	}

	/**
	 * Returns "0" for any HP at or below 0 so the HUD never shows a negative. At story 169 a
	 * scripted fall plays, and after 2000 ms the hero is revived with full HP and MP and moved to
	 * level 3, entry 1, unmirrored. Otherwise the death dialog opens once.
	 */
	private String checkHeroDeath(String heroHpStr) {
		if (Integer.parseInt(heroHpStr) <= 0) {
			heroHpStr = "0";
			if (gameEngine.manager.vars.getInt("story") == 169) {
				// Scripted defeat: play the fall, then revive and move to level 3
				if (defeatStartTime == 0) {
					int[] sequence = new int[]{42, 43, 44};
					gameEngine.player.playSequence(sequence, 13);
					gameEngine.player.addFlag(0x200000);
					defeatStartTime = System.currentTimeMillis();
				} else if (defeatStartTime != 0 && System.currentTimeMillis() - defeatStartTime > 2000) {
					gameEngine.player.setValue("hp", gameEngine.player.getValue("MaxHP"));
					gameEngine.player.setValue("mp", gameEngine.player.getValue("MaxMP"));
					gameEngine.player.clearFlag(0x200000);
					pendingMapSwitch = true;
					pendingLevelId = 3;
					pendingEntryId = 1;
					savedFacing = gameEngine.player.isMirrored();
					pendingFacing = 2;
					checkPendingMap();
				}
			} else if (!deathDialogShown && !GameMenuScreen.isVisible()) {
				gameEngine.manager.state = 6;
				menuScreen.setParams("角色死亡：按确认键返回主菜单。在继续游戏中可选择最近一次保" +
						"存的记录。", "1", "0");
				deathDialogShown = true;
			}
		}
		return heroHpStr;
	}

	/**
	 * On level 54 at story 32270, once the bars have closed, the caption "一千年以后......" is shown
	 * for 16 frames and then level 39 loads with story and talk 500.
	 */
	private void checkEndingScene(Graphics g) {
		if (currentLevelId == 54 && Integer.parseInt(gameEngine.manager.vars.getString("story")) == 32270
				&& fadeToBlack(g)) {
			gameEngine.manager.state = 6;
			g.setColor(16777215);
			g.drawString("一千年以后......", 120, 140, Graphics.HCENTER | Graphics.TOP);
			endingTicks++;
			if (endingTicks >= 16) {
				pendingMapSwitch = true;
				pendingLevelId = 39;
				gameEngine.manager.vars.setInt("story", 500);
				gameEngine.manager.vars.setInt("talk", 500);
				checkPendingMap();
			}
		}
	}

	/**
	 * The text starts at y 234 inside the clip rows 71-233 and moves up one pixel per frame. On
	 * the first frame endingEndY is set to the bottom of the text minus 71, so the ending ends
	 * once the last line has risen past the top of the clip: a bottom at 834 gives 763 frames.
	 */
	private void drawEndingText(Graphics g) {
		if (endingStarted) {
			if (fadeToBlack(g)) {
				g.setClip(0, 71, 240, 163);
				g.setColor(16777215);
				int endY = drawWrapped(g, endingText, 234, 120, 234 - endingScroll, 20, Graphics.HCENTER | Graphics.TOP);
				if (endingScroll == 0) {
					endingEndY = endY - 71;
				}
				g.setClip(0, 0, 240, 320);
				endingScroll++;
				if (endingScroll >= endingEndY) {
					returnToMenu();
				}
			}
		} else if (currentLevelId != 54) {
			fadeOffset = 0;
		}
	}

	/** Returns how many characters fit in maxWidth, or 0 if the rest of the text fits. */
	public static int measureLine(String txt, Font f, int maxWidth) {
		int i;
		int width = 0;
		for (i = 0; i < txt.length(); i++) {
			char ch = txt.charAt(i);
			if (ch == '\n') {
				return i + 1;
			} else {
				width += f.charWidth(ch);
				if (width > maxWidth) {
					return i;
				}
			}
		}
		return 0;
	}

	/** Draws word-wrapped text and returns the y below the last line. */
	public static int drawWrapped(Graphics g, String txt, int maxWidth, int x, int y, int lineHeight, int anchor) {
		do {
			int numChars = measureLine(txt, g.getFont(), maxWidth);
			if (numChars == 0) {
				g.drawString(txt, x, y, anchor);
				y += lineHeight;
				break;
			}
			String line;
			if (txt.charAt(numChars - 1) == '\n') {
				line = txt.substring(0, numChars - 1);
			} else {
				line = txt.substring(0, numChars);
			}
			g.drawString(line, x, y, anchor);
			txt = txt.substring(numChars, txt.length());
			y += lineHeight;
		} while (true);
		return y;
	}

	/** Closes black bars from top and bottom; true once they are fully closed. */
	private boolean fadeToBlack(Graphics g) {
		final int CINEMATIC_SPEED = 10;
		fadeOffset += CINEMATIC_SPEED;
		g.setColor(0);
		g.fillRect(0, 0, 240, fadeOffset);
		g.fillRect(0, 320 - fadeOffset, 240, 160);
		if (fadeOffset >= 320 / 2) {
			fadeOffset -= CINEMATIC_SPEED;
			return true;
		}
		return false;
	}

	/**
	 * Levels up at most once per frame when exp is strictly greater than the next-level
	 * requirement; the excess is carried, so 130 exp against 100 leaves level+1 with 30. The top
	 * row of statTable[4] cannot be passed.
	 */
	private void updateLevelProgress() {
		if (gameEngine == null) {
			return;
		}
		if (gameEngine.player.getType() != 0) {
			return;
		}
		int lvl;
		int exp;
		lvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
		if (lvl >= statTable[4].length - 1) {
			return;
		}
		exp = Integer.parseInt(gameEngine.player.getValue("exp"));
		if (exp > statTable[4][lvl]) {
			gameEngine.player.setValue("PlayLevel", new StringBuffer().append(lvl + 1).toString());
			gameEngine.player.setValue("exp", new StringBuffer().append(exp - statTable[4][lvl]).toString());
			// Stat rows are read at the pre-increment index lvl.
			applyLevelStats(lvl);
			Sprite fx = new Sprite(gameEngine, 102, 0, gameEngine.player.getX(), gameEngine.player.getY());
			gameEngine.addSprite(fx);
			gameEngine.setGravity(102, false);
		}
	}

	/**
	 * Replaces the base stats from the tables, adds back every equipped item's bonuses, and
	 * refills HP and MP to the new maximums.
	 */
	private void applyLevelStats(int lvl) {
		short base = statTable[0][lvl];
		gameEngine.player.setValue("MaxHP", new StringBuffer().append(base).toString());
		base = statTable[1][lvl];
		gameEngine.player.setValue("MaxMP", new StringBuffer().append(base).toString());
		base = statTable[2][lvl];
		gameEngine.player.setValue("atk", new StringBuffer().append(base).toString());
		base = statTable[5][lvl];
		gameEngine.player.setValue("Crit", new StringBuffer().append(base).toString());
		base = statTable[3][lvl];
		gameEngine.player.setValue("def", new StringBuffer().append(base).toString());
		base = statTable[6][lvl];
		gameEngine.player.setValue("Dodge", new StringBuffer().append(base).toString());
		// Re-apply equipment bonuses on top of the new base stats
		for (byte b = 0; b < equippedItems.length; b++) {
			if (equippedItems[b] != null) {
				equipItem(equippedItems[b], b);
			}
		}
		String value;
		value = gameEngine.player.getValue("MaxHP");
		gameEngine.player.setValue("hp", value);
		value = gameEngine.player.getValue("MaxMP");
		gameEngine.player.setValue("mp", value);
	}

	/**
	 * Acts only in normal play (state 0). For the listed keys it leaves busy states alone and
	 * otherwise cancels flags 1024 and 2048, returning the hero to animation 0.
	 */
	public void onInt(int keyMask) {
		if (gameEngine.manager.state != 0) {
			return;
		}
		if ((keyMask & 4) != 0 || (keyMask & 8) != 0 || (keyMask & 0x100) != 0 || (keyMask & 0x400) != 0) {
			if (gameEngine.player.hasFlag(8192) || gameEngine.player.hasFlag(64) || gameEngine.player.hasFlag(128)
					|| gameEngine.player.hasFlag(32768) || gameEngine.player.hasFlag(65536)
					|| gameEngine.player.hasFlag(268435456)) {
				return;
			}
			if (gameEngine.player.hasFlag(1024) || gameEngine.player.hasFlag(2048)) {
				gameEngine.player.setAnimId(0);
				gameEngine.player.clearFlag(1024);
				gameEngine.player.clearFlag(2048);
			}
		}
	}

	/** Derives the map access rank from the story progress. */
	public static int computeRank() {
		if (gameEngine.manager.vars.getInt("story") < 146) {
			rankValue = 1;
		} else if (gameEngine.manager.vars.getInt("story") < 292) {
			rankValue = 2;
		} else if (gameEngine.manager.vars.getInt("story") < 301) {
			rankValue = 3;
		} else if (gameEngine.manager.vars.getInt("story") < 321) {
			rankValue = 4;
		} else if (gameEngine.manager.vars.getInt("story") < 351) {
			rankValue = 5;
		} else if (gameEngine.manager.vars.getInt("story") < 391) {
			rankValue = 6;
		} else if (gameEngine.manager.vars.getInt("story") < 450) {
			rankValue = 7;
		}
		return rankValue;
	}

	/**
	 * Repeated keys go straight to SkillTrigger. A single press either closes dialogs, opens menus
	 * and shops, opens triggers or uses skills, or, when it is a confirm key with an exit pending
	 * and no menu page, tries the level switch. Nothing reacts during the ending or while flag
	 * 268435456 is set.
	 */
	public void keyChanged(int keyMask, boolean repeated) {
		if (endingStarted) {
			return;
		}
		if (repeated) {
			if (!GameMenuScreen.hasNextPage() && !GameMenuScreen.isActive()) {
				SkillTrigger.handleKey(gameEngine.player, keyMask, 1);
			}
			return;
		}
		if (gameEngine != null && !gameEngine.player.hasFlag(268435456)) {
			if (gameEngine.manager.state == 0 && keyMask == 131072 && !GameMenuScreen.isActive() && computeRank() > 0
					&& rankValue > 0 && !GameMenuScreen.isVisible()) {
				menuScreen.setParams(gameEngine.getText(106 + rankValue), "1", "0");
				gameEngine.manager.state = 6;
				mapLimitShown = true;
			}
			// True unless a confirm key is pressed with an exit pending and no menu page open;
			// then the code below the block performs the switch.
			if (keyMask != 1048576 && keyMask != 512 || GameMenuScreen.hasNextPage() || GameMenuScreen.isActive()
					|| !pendingMapSwitch) {
				if ((keyMask == 1048576 || keyMask == 512 || keyMask == 4096 || keyMask == 2)
						&& (popupIndex != -1 || gameEngine.manager.state == 6 && !GameMenuScreen.isActive())) {
					// Dismissing a state-6 dialog resumes play; if it was the death dialog, the
					// game returns to the main menu.
					if (gameEngine.manager.state == 6 && !GameMenuScreen.hasNextPage()) {
						gameEngine.manager.state = 0;
						GameMenuScreen.hide();
						mapLimitShown = false;
						popupIndex = -1;
						if (deathDialogShown) {
							returnToMenu();
						}
						return;
					}
					GameMenuScreen.nextPage();
				}
				if (keyMask == 1048576 || keyMask == 512 || keyMask == 4096 || keyMask == 2) {
					// Closing a talk restores the state saved in onCollision; on level 0 the talk
					// may have changed "jiaxue" and "zhuangbei", so they are copied for saving.
					if (gameEngine.manager.state == 4 && !GameMenuScreen.hasNextPage()) {
						gameEngine.manager.state = prevControlState;
						GameMenuScreen.hide();
						popupIndex = -1;
						if (currentLevelId == 0) {
							savedJiaxue = Integer.parseInt(gameEngine.screenVars.getString("jiaxue"));
							savedZhuangbei = Integer.parseInt(gameEngine.screenVars.getString("zhuangbei"));
						}
						return;
					}
					GameMenuScreen.nextPage();
				}
				pendingMapSwitch = false;
				if (GameMenuScreen.isActive() && !GameMenuScreen.hasNextPage()) {
					menuScreen.handleKey(keyMask);
				} else if (keyMask == 65536 && !GameMenuScreen.hasNextPage() && gameEngine.manager.state == 0) {
					if (!GameMenuScreen.isActive()) {
						GameCanvas.wasActive = false;
						gameEngine.manager.state = 6;
						menuScreen.changeState(0);
					}
				} else if (keyMask == 131072 && !GameMenuScreen.hasNextPage()) {
					if (GameMenuScreen.isActive()) {
						GameMenuScreen.close();
					}
				} else {
					// Confirm while touching a closed trigger plays its opening sequence on every
					// sprite with the same type and param.
					if ((keyMask == 1048576 || keyMask == 512) && touchedTrigger[0] != -1) {
						Sprite spr = null;
						for (int i = 0; i < gameEngine.entities.size(); i++) {
							spr = (Sprite) gameEngine.entities.elementAt(i);
							if (spr.getType() == touchedTrigger[0] && spr.params[0] == touchedTrigger[1]
									&& spr.getAnimId() == 0) {
								spr.playSequence(new int[]{1}, 2);
							}
						}
						return;
					}
					// Contact checks in order: save point, shop, then the kind-5 shop; with none,
					// the key goes to SkillTrigger.
					if (keyMask != 1048576 && keyMask != 512 || !atSavePoint || GameMenuScreen.hasNextPage()) {
						if (keyMask != 1048576 && keyMask != 512 || !atShop || GameMenuScreen.hasNextPage()) {
							if (keyMask != 1048576 && keyMask != 512 || !atBoostShop || GameMenuScreen.hasNextPage()) {
								if (!GameMenuScreen.hasNextPage() && !GameMenuScreen.isActive()) {
									SkillTrigger.handleKey(gameEngine.player, keyMask, 1);
								}
							} else if (!GameMenuScreen.isActive()) {
								menuScreen.changeState(2);
								refreshShopList(5);
							}
						} else if (!GameMenuScreen.isActive()) {
							menuScreen.changeState(2);
							refreshShopList(0);
						}
					} else {
						pendingRedirect = true;
						atSavePoint = false;
						if (!GameMenuScreen.isActive()) {
							menuScreen.changeState(1);
						}
					}
				}
				return;
			}
			// On the map level a switch needs the node's cell in the current story row to be 1;
			// otherwise the limit message for the previous rank is shown.
			if (currentLevelId == 1000 && storyBlockTable[currentStoryBlock][mapNode] == 1 || currentLevelId != 1000) {
				checkPendingMap();
			} else if (rankValue > 0 && !GameMenuScreen.isVisible()) {
				menuScreen.setParams(gameEngine.getText(106 + (rankValue - 1)), "1", "0");
				gameEngine.manager.state = 6;
				mapLimitShown = true;
				System.out.println("地图限制!!!");
			}
		}
	}

	/** Saves the game into the given slot. */
	public static void saveGame(int slotIndex) {
		fillSaveSlot(1 + slotIndex - 1);
		SaveStore.saveMap();
		SaveStore.saveStats(1 + slotIndex);
		SaveStore.saveEventList(1 + slotIndex);
		SaveStore.saveAttributes(1 + slotIndex);
	}

	public void pointerDragged(int key, int repeatCount) {
	}

	public void pointerPressed(int x) {
	}

	/** Prepares a map switch when the hero touches an exit marker. */
	private void prepareMapSwitch(Sprite sprite, Sprite other) {
		if (other.getType() == 103 || other.getType() == 100 && other.getAnimId() != 3 && other.params != null && other.params[0] != 88) {
			String mapNum = gameEngine.screenVars.getString("map_num");
			String mapEnId = gameEngine.screenVars.getString("map_en_id");
			String mapFace = gameEngine.screenVars.getString("map_face");
			pendingMapSwitch = true;
			pendingLevelId = Integer.parseInt(mapNum) - 1;
			pendingEntryId = Integer.parseInt(mapEnId);
			savedFacing = gameEngine.player.isMirrored();
			mapNode = other.params[0];
			pendingFacing = Integer.parseInt(mapFace);
			if (pendingLevelId <= -1) {
				pendingMapSwitch = false;
			} else if (pendingLevelId == 20 && !bossDefeated) {
				pendingMapSwitch = false;
			}
			if (other.getType() == 100 && other.getAnimId() == 2 && pendingMapSwitch) {
				pendingTransition = true;
			}
		}
	}

	/** kind 0: the hero's attack hits other; otherwise other hits the hero. */
	private void applyCollision(Sprite player, Sprite other, int kind) {
		if (kind == 0) {
			if (isNoInteract(other)) {
				return;
			}
			switch (other.getType()) {
				case 34:
				case 35:
				case 48:
				case 49:
				case 50:
				case 57:
				case 58:
				case 59:
					// These enemies are turned to face the same way as the hero.
					if (player.isMirrored()) {
						other.setMirrored(true);
					} else {
						other.setMirrored(false);
					}
					spawnCentered(other, 101, 0);
					break;
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 70:
				case 72:
				case 92:
					// Animation 10 and flag 2097152 make the enemy ignore the hit; a dying enemy
					// (flag 1048576) restarts its death sequence instead of taking damage.
					if (other.getAnimId() != 10 && !other.hasFlag(2097152)) {
						if (other.hasFlag(1048576)) {
							other.playSequence(new int[]{3, 4, 5}, 6);
							spawnCentered(other, 101, 0);
							break;
						}
						if (other.getAnimId() == 8) {
							break;
						}
						if (rollDodge(other)) {
							damageFloater.add(1, other.getX(), other.getBounds()[1], (byte) 3, other.getType());
							return;
						}
						// Bosses 70 and 72 are not turned or knocked back.
						if (other.getType() != 72 && other.getType() != 70) {
							if (player.getType() == 0) {
								if (player.isMirrored()) {
									other.setMirrored(true);
								} else {
									other.setMirrored(false);
								}
							}
							if (!player.hasFlag(32768) && !player.hasFlag(65536)) {
								if (!other.hasFlag(262144)) {
									// The hero's animation decides the reaction: 18 and 21 stagger
									// with animation 2, 24 knocks down with 3-5; skill hits (flags
									// 32768 or 65536) or an enemy with flag 262144 always knock
									// down.
									if (player.getAnimId() == 18) {
										other.playSequence(new int[]{2}, 11);
									} else if (player.getAnimId() == 21) {
										other.playSequence(new int[]{2}, 11);
									} else if (player.getAnimId() == 24) {
										other.playSequence(new int[]{3, 4, 5}, 6);
									}
								} else {
									other.playSequence(new int[]{3, 4, 5}, 6);
								}
							} else {
								other.playSequence(new int[]{3, 4, 5}, 6);
							}
						}
						spawnCentered(other, 101, 0);
					}
					break;
				default:
					break;
			}
			if (isMonster(other) || isBoss(other)) {
				applyDamage(other, player, kind);
				if (player.getType() == 119 && player.getAnimId() != 3) {
					player.setAnimId(3);
				}
			}
		} else {
			// Flag 8388608 is set by a previous hit, so the hero cannot be hit again until
			// invincibleTicks runs out.
			if (player.hasFlag(8388608) || player.hasFlag(0x10000000) || player.hasFlag(0x20000000)) {
				return;
			}
			if (isEffect(other) || isEffect(player)) {
				return;
			}
			if (rollDodge(player)) {
				damageFloater.add(1, player.getX(), player.getBounds()[1], (byte) 3, player.getType());
				if (isArrow(other)) {
					gameEngine.removeSprite(other);
				}
				return;
			}
			if (currentLevelId != 25) {
				applyDamage(player, other, kind);
			}
			// On the ground the hurt animation plays alone; in the air (flag 64 or 128) it is
			// followed by animation 5 and the air flag is kept with the hurt flag.
			if (!player.hasFlag(64) && !player.hasFlag(128)) {
				player.playSequence(new int[]{10}, 0);
				player.addFlag(0x800000);
			} else {
				player.playSequence(new int[]{10, 5}, 6);
				if (player.hasFlag(64)) {
					player.addFlag(0x800040);
				} else {
					player.addFlag(0x800080);
				}
			}
			invincibleTicks = 20;
			spawnCentered(other, 101, 0);
			if (isArrow(other)) {
				gameEngine.removeSprite(other);
			}
			// Taking a hit cancels the hero's skill flags.
			player.clearFlag(32768);
			player.clearFlag(65536);
		}
	}

	/** Dodge chance is the sprite's Dodge value in thousandths. */
	private boolean rollDodge(Sprite spr) {
		String dodgeStr = spr.getValue("Dodge");
		int roll;
		if (dodgeStr == null || dodgeStr.equals("")) {
			dodgeStr = "0";
		}
		roll = DataUtil.randomRange(0, 1000);
		if (roll < Integer.parseInt(dodgeStr)) {
			return true;
		}
		return false;
	}

	/**
	 * Damage is attack minus defense but at least 1, and a critical roll adds half: 15 becomes 22.
	 * Enemy attackers always deal damage; hero-side attackers only while the target's HP is above
	 * 0. A kill by the hero side grants the target's exp and 6 anger, and an enemy hitting the
	 * hero grants 3 anger.
	 */
	private void applyDamage(Sprite target, Sprite attacker, int kind) {
		String atkStr = attacker.getValue("atk");
		String critStr = attacker.getValue("Crit");
		String defStr = target.getValue("def");
		String hpStr = target.getValue("hp");
		if (atkStr == null || atkStr.equals("")) {
			atkStr = "0";
		}
		if (defStr == null || defStr.equals("")) {
			defStr = "0";
		}
		if (critStr == null || critStr.equals("")) {
			critStr = "0";
		}
		if (hpStr == null || hpStr.equals("")) {
			hpStr = "0";
		}

		int attackerType = attacker.getType();
		switch (attackerType) {
			case 0:
				// Skill attacks roll between the level-scaled minimum and maximum
				if (attacker.hasFlag(32768)) {
					int pLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
					int min = skillTable[0];
					int max = skillTable[1];
					for (byte b = 1; b < pLvl; b++) {
						min = min * 105 / 100;
						max = max * 105 / 100;
					}
					atkStr = new StringBuffer().append(DataUtil.randomRange(min, max)).toString();
				} else if (attacker.hasFlag(65536)) {
					int pLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
					int min = skillTable[3];
					int max = skillTable[4];
					for (byte b = 1; b < pLvl; b++) {
						min = min * 105 / 100;
						max = max * 105 / 100;
					}
					atkStr = new StringBuffer().append(DataUtil.randomRange(min, max)).toString();
				}
				break;
			// Types 3 and 12 ignore defense and deal a twentieth or a tenth of the target's HP
			// table value at its level.
			case 3: {
				defStr = "0";
				int pLvl = Integer.parseInt(target.getValue("PlayLevel"));
				atkStr = new StringBuffer().append(statTable[0][pLvl] / 20).toString();
				break;
			}
			case 12: {
				defStr = "0";
				int pLvl = Integer.parseInt(target.getValue("PlayLevel"));
				atkStr = new StringBuffer().append(statTable[0][pLvl] / 10).toString();
				break;
			}
			case 119: {
				String levelKey = "csjLevel";
				if (attackerType == 119) {
					levelKey = "hdjLevel";
				}
				int heroLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
				short baseAtk = statTable[2][heroLvl - 1];
				// Damage is the attack table value one level below the hero's, times the stored
				// level plus 2.
				int multiplier = Integer.parseInt(gameEngine.player.getValue(levelKey)) + 2;
				atkStr = new StringBuffer().append(multiplier * baseAtk).toString();
				break;
			}
			default:
				break;
		}
		int atk = Integer.parseInt(atkStr);
		int crit = Integer.parseInt(critStr);
		int def = Integer.parseInt(defStr);
		int hp = Integer.parseInt(hpStr);
		if (isSafeLevel(currentLevelId) && target.getType() == 0) {
			return;
		}
		// Flag 0x10000000 triples the hero's attack.
		if (attacker.getType() == 0 && attacker.hasFlag(0x10000000)) {
			atk *= 3;
		}
		if (attacker.getType() != 0 && attacker.getType() != 119 && attacker.getType() != 118 || hp > 0) {
			int roll = DataUtil.randomRange(0, 1000);
			int critHit = 0;
			int damage = (atk - def) <= 0 ? 1 : (atk - def);
			if (roll < crit) {
				damage = damage + (damage / 2);
				critHit = 1;
			}
			hp = hp - damage;
			target.setValue("hp", new StringBuffer().append(hp).toString());
			damageFloater.add(-damage, target.getX(), target.getBounds()[1], critHit != 0 ? (byte) 1 : (byte) 0, -1);
			if (attacker.getType() != 0 && attacker.getType() != 119 && attacker.getType() != 118) {
				if (target.getType() == 0 || attacker.getType() == 119 || attacker.getType() == 118) {
					addAnger(gameEngine.player, 3);
				}
			} else if (hp <= 0) {
				int expGain = Integer.parseInt(target.getValue("exp"));
				int exp = Integer.parseInt(gameEngine.player.getValue("exp"));
				gameEngine.player.setValue("exp", new StringBuffer().append(exp + expGain).toString());
				damageFloater.add(-expGain, target.getX(), target.getBounds()[1], (byte) 2, -1);
				addAnger(gameEngine.player, 6);
			}
		}
	}

	/** Adds anger; every 100 points becomes one charge, up to 3. */
	private void addAnger(Sprite spr, int anger) {
		int curAnger = Integer.parseInt(spr.getValue("Anger"));
		int angerCount = Integer.parseInt(spr.getValue("AngerCount"));
		if (angerCount >= 3) {
			return;
		}
		int newAnger;
		if (curAnger + anger >= 100) {
			angerCount++;
			newAnger = 0;
			spr.setValue("AngerCount", new StringBuffer().append(angerCount).toString());
		} else {
			newAnger = curAnger + anger;
		}
		spr.setValue("Anger", new StringBuffer().append(newAnger).toString());
	}

	/**
	 * Places the effect at the center of the source's bounds and turns off gravity for that type.
	 */
	private void spawnCentered(Sprite source, int type, int anim) {
		short[] bounds = source.getBounds();
		int cX = bounds[0] + (absValue(bounds[0] - bounds[2]) >> 1);
		int cY = bounds[1] + (absValue(bounds[3] - bounds[1]) >> 1);
		Sprite effect = new Sprite(gameEngine, type, anim, cX, cY);
		gameEngine.addSprite(effect);
		gameEngine.setGravity(type, false);
	}

	/**
	 * Per-frame upkeep of the hero driven by its animation. Idle releases skill locks, and idle on
	 * the ground also re-allows air skills; animation ends clear skill flags or spawn effects.
	 */
	private void handleActionState(Sprite sprite) {
		if (invincibleTicks > 0) {
			invincibleTicks--;
			if (invincibleTicks <= 0 && sprite.hasFlag(8388608)) {
				sprite.clearFlag(8388608);
			}
		}
		switch (sprite.getAnimId()) {
			case 0:
				SkillTrigger.comboLock = false;
				SkillTrigger.inputBlocked = false;
				if (sprite.solid) {
					SkillTrigger.airSkillUsed = false;
					SkillTrigger.airSpecialUsed = false;
				}
				if (sprite.hasFlag(32)) {
					sprite.clearFlag(32);
				}
				if (sprite.hasFlag(8192)) {
					sprite.clearFlag(8192);
				}
				if (sprite.hasFlag(131072)) {
					sprite.clearFlag(131072);
				}
				break;
			case 1:
				SkillTrigger.comboLock = false;
				SkillTrigger.inputBlocked = false;
				break;
			case 2:
				// At the end of animation 2, flag 32 is replaced by flag 64.
				if (sprite.isAnimEnd() && sprite.hasFlag(32)) {
					sprite.clearFlag(32);
					sprite.addFlag(64);
				}
				break;
			case 26:
				if (sprite.isAnimEnd() && sprite.hasFlag(16384)) {
					sprite.clearFlag(16384);
				}
				break;
			case 28:
				if (sprite.isAnimEnd() && sprite.hasFlag(32768)) {
					sprite.clearFlag(32768);
					System.out.println("消除KEY7");
				}
				break;
			case 31:
				if (sprite.isAnimEnd() && sprite.hasFlag(8192)) {
					sprite.clearFlag(8192);
					System.out.println("-----------------------------------------asdfasdfasd");
				}
				break;
			case 35:
				if (sprite.isAnimEnd() && sprite.hasFlag(65536)) {
					sprite.clearFlag(65536);
					System.out.println("消除KEY9");
				}
				break;
			case 36: {
				short[] point = sprite.getAttackBox();
				if (point[0] != point[2]) {
					Sprite bullet = new Sprite(gameEngine, 101, 1, point[0], point[1], sprite.values);
					gameEngine.addSprite(bullet);
					gameEngine.setGravity(101, false);
				}
				break;
			}
			case 38:
				if (sprite.isAnimEnd()) {
					// Spawns type 80 at the screen center (120, 160 in view space) and then plays
					// animation 41.
					Sprite spr = new Sprite(gameEngine, 80, 0, 120 + GameWorld.viewX, 160 + GameWorld.viewY, sprite.values);
					gameEngine.addSprite(spr);
					gameEngine.setGravity(80, false);
					sprite.playSequence(new int[]{41}, 41);
				}
				break;
			case 45:
				if (sprite.isAnimEnd()) {
					sprite.sequenceDone = true;
					sprite.setLooping(true);
					sprite.setAnimId(0);
					sprite.markReady();
				}
				break;
			case 54: {
				// Spawns up to four hero clones, one per attack frame
				short[] point = sprite.getAttackBox();
				if (point[0] != point[2]) {
					// Each active attack frame adds one clone with animation 50-53; after the
					// attack the hero gets 20 invincible frames.
					if (cloneCount != 0 && cloneCount < 5) {
						int[] sequence = {50 + (cloneCount - 1)};
						Sprite clone = new Sprite(gameEngine, 0, 50 + (cloneCount - 1), point[0], point[1], sprite.values);
						clone.setMirrored(false);
						clone.playSequence(sequence, -1);
						clone.addFlag(536870912);
						clone.hasGravity = false;
						gameEngine.addSprite(clone);
					}
					cloneCount++;
				}
				if (sprite.isAnimEnd()) {
					sprite.stop();
					sprite.setAnimId(0);
					invincibleTicks = 20;
					sprite.addFlag(8388608);
					sprite.clearFlag(268435456);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Flag 8 starts patrol movement in updateMovement.
	 */
	public static void startPatrol(Sprite spr) {
		for (byte b = 0; b < monsterIds.length; b++) {
			if (monsterIds[b] == spr.getType()) {
				spr.addFlag(8);
			}
		}
		for (byte b = 0; b < bossIds.length; b++) {
			if (bossIds[b] == spr.getType()) {
				spr.addFlag(8);
			}
		}
	}

	public static boolean isMonster(Sprite spr) {
		for (byte b = 0; b < monsterIds.length; b++) {
			if (monsterIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBoss(Sprite spr) {
		for (byte b = 0; b < bossIds.length; b++) {
			if (bossIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNoInteract(Sprite spr) {
		for (byte b = 0; b < noInteractIds.length; b++) {
			if (noInteractIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isArrow(Sprite spr) {
		for (byte b = 0; b < arrowIds.length; b++) {
			if (arrowIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPickup(Sprite spr) {
		for (byte b = 0; b < pickupIds.length; b++) {
			if (pickupIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With keyOpenedOnly set, type 13 is excluded because it opens when hit rather than by the
	 * confirm key.
	 */
	public static boolean isTrigger(Sprite spr, boolean keyOpenedOnly) {
		for (byte b = 0; b < triggerIds.length; b++) {
			if (keyOpenedOnly && spr.getType() == 13) {
				return false;
			}
			if (triggerIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEffect(Sprite spr) {
		for (byte b = 0; b < effectIds.length; b++) {
			if (effectIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSafeLevel(int id) {
		for (byte b = 0; b < safeLevelIds.length; b++) {
			if (safeLevelIds[b] == id) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSavePoint(Sprite spr) {
		for (byte b = 0; b < savePointIds.length; b++) {
			if (savePointIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	/** Patrol (flag 8), chase (flag 16) or rise (flag 0x400000) movement of an enemy. */
	private void updateMovement(Sprite spr, int[] sequence) {
		short[] sBounds;
		short[] hBounds;
		if (spr.hasFlag(262144)) {
			return;
		}
		if (spr.hasFlag(8)) {
			sBounds = spr.getArea();
			hBounds = gameEngine.player.getBounds();
			if (clampToBounds(spr, sBounds)) {
				spr.setMirrored(!spr.isMirrored());
			} else if (DataUtil.intersects(hBounds, sBounds) && !spr.hasFlag(16)) {
				spr.addFlag(16);
			}
			boolean isNextMotion = spr.isAnimEnd();
			// For a multi-animation sequence the next round starts only when its last animation
			// has ended.
			if (sequence.length > 1) {
				isNextMotion = false;
				if (spr.getAnimId() == sequence[sequence.length - 1] && spr.isAnimEnd()) {
					isNextMotion = true;
				}
			}
			if (isNextMotion) {
				spr.playSequence(sequence, -1);
			}
		} else if (spr.hasFlag(16)) {
			sBounds = spr.getArea();
			hBounds = gameEngine.player.getBounds();
			clampToBounds(spr, sBounds);
			if (spr.getType() == 44) {
				facingOffset = 0;
			} else {
				facingOffset = 40;
			}
			int forward = spr.getX() - (gameEngine.player.getX() - facingOffset);
			int backward = spr.getX() - (gameEngine.player.getX() + facingOffset);
			if (forward < 0) {
				if (!spr.isMirrored()) {
					spr.setMirrored(true);
				}
			} else if (backward > 0 && spr.isMirrored()) {
				spr.setMirrored(false);
			}
			boolean isNextMotion = spr.isAnimEnd();
			if (sequence.length > 1) {
				isNextMotion = false;
				if (spr.getAnimId() == sequence[sequence.length - 1] && spr.isAnimEnd()) {
					isNextMotion = true;
				}
			}
			if (isNextMotion) {
				spr.playSequence(sequence, -1);
			}
			if (!DataUtil.intersects(hBounds, sBounds) && !spr.hasFlag(8)) {
				spr.addFlag(8);
			}
			attackIfAligned(spr);
		} else if (spr.hasFlag(0x400000)) {
			sBounds = spr.getBounds();
			spr.getArea();
			if (sBounds[1] > spr.spawnY) {
				spr.setPos(spr.getX(), spr.getY() - 3);
			} else {
				spr.addFlag(8);
			}
		}
		spawnProjectiles(spr);
	}

	/** Pushes the sprite back inside rect; true if it had reached an edge. */
	private boolean clampToBounds(Sprite spr, short[] rect) {
		short[] bounds = spr.getBounds();
		int edgeX = bounds[0] - 3;
		if (spr.isMirrored()) {
			edgeX = bounds[2] + 3;
		}
		int fromLeft = edgeX - rect[0];
		int fromRight = edgeX - rect[2];
		if (fromLeft <= 0) {
			spr.setPos(spr.getX() - fromLeft, spr.getY());
			return true;
		}
		if (fromRight >= 0) {
			spr.setPos(spr.getX() - fromRight, spr.getY());
			return true;
		}
		return false;
	}

	/**
	 * Flag 4 means attacking; when the attack ends, flag 8 resumes patrol. Types 57-59 drop 10
	 * pixels per frame until their bottom reaches the area bottom, then switch to rising.
	 */
	private void spawnProjectiles(Sprite spr) {
		if (spr.hasFlag(4)) {
			boolean attackDone = false;
			switch (spr.getType()) {
				case 34:
				case 35:
					break;
				case 42:
					if (spr.getAnimId() == 12) {
						short[] point = spr.getAttackBox();
						if (spr.isAnimEnd()) {
							Sprite spawn = new Sprite(gameEngine, 98, 0, point[0], point[1], spr.values);
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setGravity(98, false);
						}
					}
					if (spr.getAnimId() == 11 && spr.isAnimEnd()) {
						attackDone = true;
					}
					break;
				case 48:
				case 49:
				case 50: {
					int arrowId = 97;
					if (spr.getType() == 49) {
						arrowId = 97;
					} else if (spr.getType() == 50) {
						arrowId = 97;
					}
					if (spr.getAnimId() == 12) {
						short[] point = spr.getAttackBox();
						// An active attack box (left differs from right) spawns an arrow on each
						// such frame.
						if (point[0] != point[2]) {
							System.out.println("生成向下攻击箭头");
							Sprite spawn = new Sprite(gameEngine, arrowId, 0, point[0], point[1], spr.values);
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setGravity(arrowId, false);
						}
					} else if (spr.getAnimId() == 9) {
						short[] point = spr.getAttackBox();
						if (point[0] != point[2]) {
							System.out.println("生成横向攻击箭头");
							Sprite spawn = new Sprite(gameEngine, arrowId, 1, point[0], point[1], spr.values);
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setGravity(arrowId, false);
						}
					} else if (spr.getAnimId() == 15) {
						short[] point = spr.getAttackBox();
						if (point[0] != point[2]) {
							System.out.println("生成向上攻击箭头");
							Sprite spawn = new Sprite(gameEngine, arrowId, 2, point[0], point[1], spr.values);
							System.out.println(new StringBuffer("生成时:").append(spr.getX() - GameWorld.viewX)
									.append("/").append(spr.getY() - GameWorld.viewY).toString());
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setGravity(arrowId, false);
						}
					}
					if (spr.getAnimId() == 11 && spr.isAnimEnd()) {
						attackDone = true;
					}
					break;
				}
				case 57:
				case 58:
				case 59: {
					short[] bounds = spr.getBounds();
					short[] range = spr.getArea();
					if (bounds[3] < range[3]) {
						spr.setPos(spr.getX(), spr.getY() + 10);
						break;
					}
					spr.addFlag(0x400000);
					break;
				}
				default:
					if (spr.groupState == 1) {
						attackDone = true;
					}
					break;
			}
			if (attackDone) {
				spr.addFlag(8);
			}
		}
	}

	/** Starts an attack when the hero is in line with the enemy. */
	private void attackIfAligned(Sprite spr) {
		int dy = deltaY(spr, gameEngine.player);
		int dx = deltaX(spr, gameEngine.player);
		switch (spr.getType()) {
			case 34:
			case 35:
				if (dy >= 0 && dy <= 0) {
					spr.playSequence(new int[]{12, 1, 1}, 11);
					spr.addFlag(4);
					if (dx < 0) {
						spr.setMirrored(true);
					} else {
						spr.setMirrored(false);
					}
				} else if (dx != 0) {
					int r = absValue(dy) / cfValueA[45];
					int range = (int) Math.sqrt(absValue(r * r - dy * dy));
					if (absValue(dx) > range - 10 && absValue(dx) < range + 10) {
						if (dy < 0) {
							spr.playSequence(new int[]{13, 1, 1}, 11);
						}
						spr.addFlag(4);
						if (dx < 0) {
							spr.setMirrored(true);
						} else {
							spr.setMirrored(false);
						}
					}
				}
				break;
			case 42:
				if (dy < 10 && dy > -10) {
					// Closer than 20 pixels it uses a melee sequence; farther away, the projectile
					// animation 12.
					if (absValue(dx) < 20) {
						spr.playSequence(new int[]{1, 1, 1}, 11);
					} else {
						spr.playSequence(new int[]{12, 1}, 11);
					}
					spr.addFlag(4);
					if (dx < 0) {
						spr.setMirrored(true);
					} else {
						spr.setMirrored(false);
					}
				}
				break;
			case 48:
			case 49:
			case 50:
				if (dy >= 0 && dy <= 0) {
					spr.playSequence(new int[]{9, 1, 1}, 11);
					spr.addFlag(4);
					if (dx < 0) {
						spr.setMirrored(true);
					} else {
						spr.setMirrored(false);
					}
				} else if (dx != 0) {
					int r = absValue(dy) / cfValueA[45];
					int range = (int) Math.sqrt(absValue(r * r - dy * dy));
					if (absValue(dx) > range - 10 && absValue(dx) < range + 10) {
						if (dy < 0) {
							spr.playSequence(new int[]{12, 1, 1}, 11);
						} else {
							spr.playSequence(new int[]{15, 1, 1}, 11);
						}
						spr.addFlag(4);
						if (dx < 0) {
							spr.setMirrored(true);
						} else {
							spr.setMirrored(false);
						}
					}
				}
				break;
			case 57:
			case 58:
			case 59:
				if (absValue(dx) < 50) {
					spr.playSequence(new int[]{12}, -1);
					spr.addFlag(4);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Nothing moves on boss levels or in world state 2. A monster at 0 HP starts its death
	 * sequence once, falls and drops items, and is removed when animation 10 ends. Bosses act only
	 * at particular story values, and boss 72 finishing animation 6 starts the ending.
	 */
	private void updateSpriteState(Sprite spr) {
		if (bossLevelFlag) {
			return;
		}
		if (gameEngine.getState() == 2) {
			return;
		}
		if (isMonster(spr)) {
			if (Integer.parseInt(spr.getValue("hp")) <= 0) {
				if (!spr.hasFlag(1048576)) {
					spr.playSequence(new int[]{3, 4, 5}, 6);
					spr.addFlag(1048576);
					spr.hasGravity = true;
					dropItems(spr);
				} else if (spr.getAnimId() == 10 && spr.isAnimEnd()) {
					spr.setRemoved(true);
					gameEngine.removeSprite(spr);
				}
			} else {
				updateAnimFlags(spr);
				if (!spr.hasFlag(0x40000)) {
					// The sequence is {0, 0, 0, 0, 0, 11}; updateMovement restarts it only after
					// animation 11 ends.
					int[] sequence = new int[6];
					sequence[5] = 11;
					if (spr.getType() != 40) {
						updateMovement(spr, sequence);
					}
					gameEngine.trackTarget(gameEngine.player, spr);
				}
			}
		} else if (isBoss(spr)) {
			if (Integer.parseInt(spr.getValue("hp")) <= 0) {
				if (!spr.hasFlag(1048576)) {
					spr.playSequence(new int[]{3, 4, 5}, 6);
					spr.addFlag(1048576);
					dropItems(spr);
				} else if (spr.getAnimId() == 10 && spr.isAnimEnd()) {
					spr.setRemoved(true);
					gameEngine.removeSprite(spr);
				}
				if (spr.getType() == 70 && Integer.parseInt(spr.getValue("hp")) <= 0) {
					bossDefeated = true;
				}
				if (spr.getType() == 72 && spr.getAnimId() == 6 && spr.isAnimEnd()) {
					endingStarted = true;
				}
			} else if (spr.getType() == 72 && gameEngine.manager.vars.getInt("story") == 510
					|| spr.getType() == 70 && gameEngine.manager.vars.getInt("story") == 169
					|| spr.getType() == 70 && gameEngine.manager.vars.getInt("story") >= 390) {
				updateAnimFlags(spr);
				if (!spr.hasFlag(0x40000)) {
					int[] sequence = new int[6];
					sequence[5] = 11;
					updateMovement(spr, sequence);
					if (!gameEngine.player.hasFlag(0x00200000)) {
						gameEngine.trackTarget(gameEngine.player, spr);
					}
				}
			}
		}
	}

	/** Spawns the drops listed in the sprite's drop text as "type,chance,count" triples. */
	private void dropItems(Sprite spr) {
		short dropID = spr.params[1];
		String allDrops = gameEngine.getText(dropID);
		String[] fields = DataUtil.splitString(allDrops, ",");
		int dropCount = 0;
		for (int t = 0; t < fields.length; t += 3) {
			String itemType = fields[t];
			int probs = Integer.parseInt(fields[t + 1]);
			int count = Integer.parseInt(fields[t + 2]);

			if (itemType.equals("金币")) {
				if (probs != -1) {
					int amount = DataUtil.randomRange(probs, count);
					Sprite gold = new Sprite(gameEngine, 113, 0, spr.getX(), spr.getY());
					gold.addFlag(0x1000000);
					gold.spawnX = gold.getX();
					gold.spawnY = gold.getY();
					gold.setPos(gold.getX() + (dropCount * 10), gold.getY());
					gold.child = new Sprite(gameEngine, 111, 0, gold.getX(), gold.getY());
					gold.params = new short[1];
					gold.params[0] = (short) amount;
					gameEngine.addSprite(gold);
					gameEngine.moveEntity(gold);
					dropCount++;
				}
			} else {
				int dropType = 0;
				if (itemType.equals("武器")) {
					dropType = 107;
				} else if (itemType.equals("衣服")) {
					dropType = 108;
				} else if (itemType.equals("饰品")) {
					dropType = 106;
				} else if (itemType.equals("补品")) {
					dropType = 105;
				} else if (itemType.equals("收集")) {
					dropType = 109;
				}
				if (probs != -1 && DataUtil.randomRange(0, 99) < probs) {
					Sprite drop = new Sprite(gameEngine, dropType, count, spr.getX(), spr.getY());
					drop.addFlag(0x1000000);
					drop.spawnX = drop.getX();
					drop.spawnY = drop.getY();
					drop.setPos(drop.getX() + (dropCount * 10), drop.getY());
					drop.child = new Sprite(gameEngine, 111, 0, drop.getX(), drop.getY());
					gameEngine.addSprite(drop);
					gameEngine.moveEntity(drop);
					dropCount++;
				}
			}
		}
	}

	/**
	 * Animations 0 and 11 end an attack, and the end of animation 3 freezes the sprite with flag
	 * 0x40000.
	 */
	private void updateAnimFlags(Sprite spr) {
		switch (spr.getAnimId()) {
			case 0:
			case 11:
				spr.attacking = false;
				break;
			case 3:
				if (spr.isAnimEnd()) {
					spr.addFlag(0x40000);
				}
				break;
			default:
				break;
		}
	}

	/** Vertical distance from spr's center to hero's bounds; 0 when overlapping. */
	private int deltaY(Sprite spr, Sprite hero) {
		short[] sprRect = spr.getBounds();
		short[] heroRect = hero.getBounds();
		int midY = sprRect[1] + ((sprRect[3] - sprRect[1]) >> 1);
		if ((midY - heroRect[1] > 0) && (midY - heroRect[3] < 0)) {
			return 0;
		}
		if ((midY - heroRect[1]) < 0) {
			return (midY - heroRect[1]);
		} else {
			return (midY - heroRect[3]);
		}
	}

	/** Horizontal distance from spr's center to hero's bounds; 0 when overlapping. */
	private int deltaX(Sprite spr, Sprite hero) {
		short[] sprRect = spr.getBounds();
		short[] heroRect = hero.getBounds();
		int midX = sprRect[0] + ((sprRect[2] - sprRect[0]) >> 1);
		if ((midX - heroRect[0] > 0) && (midX - heroRect[2] < 0)) {
			return 0;
		}
		if ((midX - heroRect[0]) < 0) {
			return (midX - heroRect[0]);
		} else {
			return (midX - heroRect[2]);
		}
	}

	/**
	 * Uses two's complement negation, so Integer.MIN_VALUE stays negative.
	 */
	private final int absValue(int i) {
		if (i < 0) {
			return (~i + 1);
		} else {
			return i;
		}
	}

	/**
	 * An IOException stops reading and leaves the remaining entries at 0.
	 */
	public static void loadCfValues() {
		try {
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/cfValue.bin"));
			for (int i = 0; i < 90; i++) {
				cfValueA[i] = stream.readShort();
				cfValueB[i] = stream.readShort();
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Both loaders read the same way: the whole resource as text, split on newlines.
	 */
	public static String[] loadLines(String fileName) {
		String text = readResourceText(fileName);
		return DataUtil.splitString(text, "\n");
	}

	public static String[] loadLinesFromResource(String fileName) {
		String text = readResourceText(fileName);
		return DataUtil.splitString(text, "\n");
	}

	/** Reads a UTF-16LE text resource, skipping its two-byte header. */
	public static String readResourceText(String res) {
		InputStream is = null;
		Vector bytes = new Vector();
		int len = 0;

		try {
			is = res.getClass().getResourceAsStream(res);
			is.skip(2);

			int tmp = 0;

			while ((tmp = is.read()) != -1) {
				bytes.addElement(new StringBuffer().append(tmp).toString());
				len++;
			}
			is.close();
			StringBuffer buffer = new StringBuffer("");
			int index = 0;
			while (index < bytes.size()) {
				char c = (char) ((((Integer.parseInt((String) bytes.elementAt(index++))) & 0xFF) | (((Integer.parseInt((String) bytes.elementAt(index++))) << 8)) & 0xFF00));
				buffer.append(c);
			}
			return buffer.toString();
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
		return null;
	}

	/** Reads the actor file names and the per-level image lists. */
	public static void loadActorList(String fileName) {
		DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		try {
			actorFiles = new String[stream.readInt()];
			for (int i = 0; i < actorFiles.length; i++) {
				actorFiles[i] = stream.readUTF();
			}

			levelTilesets = new String[stream.readInt()][];
			for (int i = 0; i < levelTilesets.length; i++) {
				int count = stream.readInt();
				levelTilesets[i] = new String[(count * 3)];
				for (byte j = 0; j < levelTilesets[i].length; j++) {
					levelTilesets[i][j] = stream.readUTF();
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
