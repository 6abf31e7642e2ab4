package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.huluwa;

public class Rules extends BaseScreen implements Drawable {
	public static int levelIndex = 0;
	public static int listOffset = 0;

	/** Set once the final boss has finished its last animation; starts the ending text. */
	private static boolean endingStarted = false;
	private static int endingScroll = 0;

	public static boolean detailOpen = false;
	public static int mapCount = 0;
	public static int defaultDifficulty = 3;

	public static String[] itemNames;

	public static final String[] settingsLabels = {"设置", "使用", "取消"};
	public static final String[] confirmLabels = {"使用", "取消"};

	public boolean deathDialogShown = false;
	/** "itemId,percent" for the automatic HP potion. */
	public static String pendingAutoItems = "";
	/** "itemId,percent" for the automatic MP potion. */
	public static String pendingBuffItems = "";

	public static boolean cutsceneFlag = false;
	public static int maxHpBase = 30;
	public static String autoHealItemId = "";
	public static String autoManaItemId = "";
	public static int autoHealThreshold = 30;
	public static int autoManaThreshold = 30;
	public static ItemView healItem;
	public static ItemView manaItem;

	public static int idleTicks = 0;
	public static int lastSaveSlot = 0;

	public GameMenuScreen menuScreen = new GameMenuScreen();
	public static boolean bossLevelFlag = false;
	public static boolean moneyInitialized = false;

	public static GameWorld gameEngine = null;
	public static StatBlock[] statBlocks;
	public static Vector itemList = new Vector();

	public static ItemView[] equippedItems = new ItemView[4];

	public static int gameTimer = 0;
	public static Vector shopItemList = new Vector();

	public static boolean soundOn = false;
	public static int difficulty = 1;
	public static String[] confirmButtons = {"确定", "取消"};
	public static int rowPage = 0;

	public static int confirmCursor = 0;

	public static QuestManager questManager = null;

	public static ScreenManager midlet = null;

	public DamageFloater damageFloater = null;
	public FloatingTextQueue messageBox;

	public static int currentLevelId = 44;

	/** Level to switch to (-1 means none). */
	private static int pendingLevelId = -1;
	/** Entry point id on the next level. */
	private static int pendingFace = 0;
	private static boolean savedFacing = false;
	/** 0 keeps the saved facing, 1 forces right, 2 forces left. */
	private static int pendingEntryType = 0;
	private static boolean pendingMapSwitch = false;

	public static byte spawnCounter = 0;

	public static int cooldownA = 0;
	public static int cooldownB = 0;

	public static int spawnDelay = 0;

	public static long totalPlayTime = 0;
	public static long levelStartTime = 0;

	public static int[] savedInventory = null;
	/** Levels whose stone door has been opened. */
	public static Vector unlockedItemIds = new Vector();
	/** "level,triggerId" entries of opened triggers. */
	public static Vector unlockedTalks = new Vector();

	public static int startStoryId = -1;
	public static int startTalkId = -1;

	public static int currentStoryBlock = 0;

	public static int[][] storyBlockTable = null;

	public static byte savedMode = 0;

	/**
	 * Save slot columns: map name, level, play seconds, map id, story, talk, x, y, facing,
	 * story block, rank, mode, equipment, auto HP item, auto MP item, jiaxue, zhuangbei.
	 */
	public static String[][] saveSlots = {{"空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", ""}, {
			"空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", ""},
		{"空", "-", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", ""}};

	public static String emptyString = "";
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

	private static int[] specialStoryIds = {2000, 2200, 4000, 5000, 8000, 7000};

	public static short[][] statTableB = new short[2][];
	public static short[] skillCostTable = new short[6];

	public static int loadedSlotIndex = -1;

	public static MoverRegistry battleEffects;

	public static final int[] monsterIds = {41, 42, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
			55, 56, 57, 58, 59};
	public static final int[] boundaryIds = {72, 70, 92};
	public static final int[] noInteractIds = {36, 37, 97, 11, 73, 71, 118, 119};
	public static final int[] arrowIds = {36, 37, 97};
	public static final int[] pickupIds = {105, 106, 107, 108, 109, 113};
	public static final int[] triggerIds = {15, 16, 14, 13};
	public static final int[] ignoredIds = {5, 8, 9, 31, 21, 13, 53};
	public static final int[] effectIds = {118, 119};
	public static boolean rewardPending = false;
	public static boolean pendingRedirect = false;
	public static int popupIndex = -1;

	public static boolean mapLimitShown = false;

	public static boolean hintFlag = false;

	public static boolean talkFlag = false;
	public static final int[] mapResetIds = {25};
	public static final int[] eventIds = {24};
	public static final int[] bossLevelIds = {39, 40, 41, 42, 43, 44, 46, 48, 49, 51, 52, 50, 29, 34, 38, 55};
	/** Level number and story value at which the boss level flag is cleared. */
	public static final int[][] endingStoryPairs = {{24, 20000}, {29, 30000}, {34, 31000}, {38, 31010}};
	public static int hitMode = 0;

	public static Image[] iconImages;
	public static byte csjAdd = 0;

	public static byte hdjAdd = 0;

	public static boolean levelLoaded = false;

	public static boolean musicOn = true;

	public static int musicVolume = 3;

	public static SoundManager soundManager = new SoundManager();
	public static int nextGameState;

	private int[] pendingKeyPair = {-1, -1};
	private byte prevPlayerState = -1;

	public int heroX = 0;
	public int heroY = 0;

	public int popupTicks = 0;
	public static int rankValue = 0;
	public static long lastTickTime = 0L;

	public String endingText =
			"老夫子、大番薯与秦先生这对老搭档，在南海龙王的帮助下远涉深海，奔赴大漠，对抗反派“火爆王”引发的海洋危机。最终，老夫子救回陈小姐，成功地夺得她的芳心。现在，水老虎已经成了救世主，被拱在王位上；南海龙王又当回了大海龙王。而水老虎则是忘不掉和大番薯的情谊，不时的跑上陆地，来找大番薯他们。于是他们又玩在一块儿，一切似乎都很惬意…只是，世界真的就这样和平了么？";

	public int endingEndY = 0;
	public static int fadeOffset = 0;

	public static int endingTicks = 0;

	private String[] talkLines = null;

	private static boolean pendingTransition = false;

	public static int bulletCount = 0;
	public int facingOffset = 0;

	public long frameStamp = 0;

	public static boolean bossDefeated = false;

	public static short[] cfValueA = new short[90];

	public static short[] cfValueB = new short[90];

	private static int[][] animTable = null;

	private int reserveA = 0;

	private int reserveB = 0;

	public int screenCenterX = 20;

	public int screenCenterY = 20;

	/** Sprite resource file names. */
	private static String[] descriptionStrings = null;

	/** Per-level image entries: file, value, value. */
	private static String[][] dialogTable = null;

	public static String[] mapNames = null;

	public static String[] itemIds = null;

	public static String[] gearNames = null;

	public static String[] propNames;
	public static String[] skillNames;
	public static String[] equipNames;
	public static String[] weaponNames;

	public Rules(String id, ScreenManager midlet) {
		super(id, midlet);
		this.midlet = midlet;
		loadStringTable("/Actorlist.bin");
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
		skillCostTable = parseShorts(loadLinesFromResource("/Skill_level.bin"));
		itemIds = loadLinesFromResource("/PropsEname.bin");
		damageFloater = new DamageFloater();
		messageBox = new FloatingTextQueue();
	}

	/** Rising damage, experience and miss numbers. */
	class DamageFloater {
		public final int capacity = 100;
		public final int lifeLimit = 8;
		public int[] maxLife = new int[capacity];
		public int[] progress = new int[capacity];
		public byte[] kinds = new byte[capacity];
		public byte[] frames = new byte[capacity];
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

		public void add(int arg0, int arg1, int arg2, byte arg3, int arg4) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == 0) {
					values[i] = arg0;
					xs[i] = arg1;
					ys[i] = arg2;
					progress[i] = 0;
					kinds[i] = arg3;
					frames[i] = 0;
					sourceId = arg4;
					if (arg3 == 0) {
						maxLife[i] = 20;
					} else if (arg3 == 1) {
						maxLife[i] = 50;
					} else if (arg3 == 2) {
						maxLife[i] = 100;
					} else if (arg3 == 3) {
						maxLife[i] = 30;
					}
					break;
				}
			}
		}

		public void draw(Graphics arg0) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == 0) {
					continue;
				}
				if (kinds[i] == 0) {
					DataUtil.drawNumber(arg0, ImageBank.getImage(1), values[i], xs[i] - GameWorld.viewX,
							ys[i] - progress[i] - GameWorld.viewY, 10, 0, 1);
				} else if (kinds[i] == 1) {
					DataUtil.drawNumber(arg0, ImageBank.getImage(0), values[i], xs[i] - GameWorld.viewX,
							ys[i] - progress[i] - GameWorld.viewY, 16, 0, 1);
				} else if (kinds[i] == 2) {
					int speed = 9;
					int drawX = ImageBank.getImage(2).getWidth();
					int lvlLen = new StringBuffer().append(values[i]).toString().length() * speed;
					int length = (drawX + lvlLen) >> 1;
					int threshold = xs[i] - GameWorld.viewX;
					int keyFrame = ys[i] - progress[i] - GameWorld.viewY;
					ImageBank.drawImage(2, arg0, threshold - length, keyFrame, 20);
					DataUtil.drawNumber(arg0, ImageBank.getImage(3), values[i], threshold - length + drawX, keyFrame,
							speed, 0, 0);
				} else if (kinds[i] == 3) {
					// Source 70 only shows the miss marker now and then
					if (sourceId == 70) {
						if (DataUtil.randomRange(0, 100) > 95) {
							ImageBank.drawImage(4, arg0, xs[i] - GameWorld.viewX, ys[i] - progress[i] - GameWorld.viewY,
									17);
						}
					} else {
						ImageBank.drawImage(4, arg0, xs[i] - GameWorld.viewX, ys[i] - progress[i] - GameWorld.viewY, 17);
					}
				}
			}
			step();
		}

		private void step() {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != 0) {
					progress[i] += 8;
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

	public static void drawIcon(Graphics graphics, int index, int x, int y, int anchor) {
		graphics.drawImage(iconImages[index], x, y, anchor);
	}

	public static void drawItemStats(Graphics graphics, int level, int x, int y, int state) {
		int heroLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
		int heroMp = Integer.parseInt(gameEngine.player.getValue("mp"));
		int index = 2 + level * 3;
		int cost = skillCostTable[index];
		for (byte b = 1; b < heroLvl; b++) {
			cost = cost * 1045 / 1000;
		}
		index = 0 + level * 3;
		int min = skillCostTable[index];
		index = 1 + level * 3;
		int max = skillCostTable[index];
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer().append("最小攻击:1").append(min).append("%").toString(), x, y, 0);
		graphics.drawString(new StringBuffer().append("最大攻击:1").append(max).append("%").toString(), x, y + 18, 0);
		graphics.drawString(new StringBuffer().append("消耗法力:").append(cost).toString(), x, y + 36, 0);
	}

	public static void refreshShopList(int mode) {
		String technicalName;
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
			technicalName = "未知";
			if (statBlocks[i].getKind() == 0 || statBlocks[i].getKind() == 5) {
				technicalName = propNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 1) {
				technicalName = gearNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 2) {
				technicalName = skillNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 3) {
				technicalName = weaponNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 4) {
				technicalName = equipNames[statBlocks[i].getIconIndex()];
			} else if (statBlocks[i].getKind() == 5) {
				technicalName = equipNames[statBlocks[i].getIconIndex()];
			}
			ItemView listItem = new ItemView(statBlocks[i], 100, itemIds[i], technicalName);
			shopItemList.addElement(listItem);
		}
	}

	public static boolean buyItem(ItemView arg0, int arg1) {
		int lastKey = Integer.parseInt(gameEngine.player.getValue("money"));
		int price = arg0.getBuyPrice() * arg1;
		if (price > lastKey) {
			return false;
		}
		lastKey -= price;
		gameEngine.player.subtractValue("money", new StringBuffer().append(price).toString());
		gameEngine.player.addValue(arg0.getItemId(), new StringBuffer().append(arg1).toString());
		return true;
	}

	public static boolean sellItem(ItemView arg0, int arg1) {
		int curCount = Integer.parseInt(gameEngine.player.getValue(arg0.getItemId()));
		int gain = arg0.getSellPrice() * arg1;
		if (curCount < arg1) {
			return false;
		}
		gameEngine.player.addValue("money", new StringBuffer().append(gain).toString());
		gameEngine.player.subtractValue(arg0.getItemId(), new StringBuffer().append(arg1).toString());
		return true;
	}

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
			String technicalName = "未知";
			if (statBlocks[i].getKind() == 0 || statBlocks[i].getKind() == 5) {
				technicalName = propNames[statBlocks[i].getIconIndex()];
				ItemView listItem = new ItemView(statBlocks[i], Integer.parseInt(realCount), itemIds[i],
						technicalName);
				itemList.addElement(listItem);
			}
		}
	}

	public static boolean useHealItem(int index, int invIndex) {
		ItemView healItem = (ItemView) itemList.elementAt(index);
		int realCount = healItem.getAmount();
		if (healItem.getKind() == 0) {
			applyRestoreItem(healItem);
			realCount--;
			if (realCount <= 0) {
				itemList.removeElementAt(index);
			} else {
				healItem.setAmount(realCount);
			}
			gameEngine.player.subtractValue(healItem.getItemId(), "1");
		} else if (healItem.getKind() == 5) {
			if (applyBoostItem(healItem)) {
				gameEngine.player.subtractValue(healItem.getItemId(), "1");
				realCount--;
				if (realCount <= 0) {
					itemList.removeElementAt(index);
				} else {
					healItem.setAmount(realCount);
				}
			}
		} else {
			// Replace whatever is equipped in the slot
			unequipItem(invIndex);
			equipItem(healItem, invIndex);
			realCount--;
			if (realCount <= 0) {
				itemList.removeElementAt(index);
			} else {
				healItem.setAmount(realCount);
			}
			gameEngine.player.subtractValue(healItem.getItemId(), "1");
		}
		return true;
	}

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

	public static boolean equipItem(ItemView arg0, int arg1) {
		equippedItems[arg1] = new ItemView(arg0, 1, arg0.getItemId(), arg0.getName());
		if (equippedItems[arg1].getAtkBonus() != -1) {
			gameEngine.player.addValue("atk", new StringBuffer().append(equippedItems[arg1].getAtkBonus()).toString());
		}
		if (equippedItems[arg1].getHpBonus() != -1) {
			gameEngine.player.addValue("MaxHP", new StringBuffer().append(equippedItems[arg1].getHpBonus()).toString());
		}
		if (equippedItems[arg1].getMpBonus() != -1) {
			gameEngine.player.addValue("MaxMP", new StringBuffer().append(equippedItems[arg1].getMpBonus()).toString());
		}
		if (equippedItems[arg1].getDefBonus() != -1) {
			gameEngine.player.addValue("def", new StringBuffer().append(equippedItems[arg1].getDefBonus()).toString());
		}
		if (equippedItems[arg1].getCritBonus() != -1) {
			gameEngine.player.addValue("Crit", new StringBuffer().append(equippedItems[arg1].getCritBonus()).toString());
		}
		if (equippedItems[arg1].getDodgeBonus() != -1) {
			gameEngine.player.addValue("Dodge", new StringBuffer().append(equippedItems[arg1].getDodgeBonus()).toString());
		}
		return false;
	}

	/** Pays the mana cost of a skill; free on levels listed in mapResetIds. */
	public static boolean consumeMana(int magicIndex) {
		if (isMapReset(currentLevelId)) {
			return true;
		}
		int pLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
		int mp = Integer.parseInt(gameEngine.player.getValue("mp"));
		int cost = skillCostTable[magicIndex];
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

	private short[] parseShorts(String[] src) {
		short[] temp = new short[src.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = Short.parseShort(src[i]);
		}
		return temp;
	}

	/** Loads a save slot and starts the level it was saved on. */
	public static boolean enterLevel(int index) {
		if (saveSlots[index] == null || saveSlots[index][0].equals("空")) {
			return false;
		}
		if (levelLoaded) {
			savedInventory = null;
			questManager = null;
			gameEngine.player = null;
			levelLoaded = false;
		}
		if (gameEngine != null) {
			gameEngine.dispose();
			gameEngine = null;
			System.gc();
		}
		int scanLevel = index + 1;
		SaveStore.loadStats(scanLevel);
		SaveStore.loadScene(scanLevel);
		SaveStore.loadAttributes(scanLevel);
		loadedSlotIndex = scanLevel - 1;
		currentLevelId = Integer.parseInt(saveSlots[loadedSlotIndex][3]);
		startStoryId = Integer.parseInt(saveSlots[loadedSlotIndex][4]);
		startTalkId = Integer.parseInt(saveSlots[loadedSlotIndex][5]);
		LoadingScreen loading = new LoadingScreen("loading", huluwa.manager);
		loading.setNextScreen(huluwa.gameView);
		loading.start();
		levelStartTime = 0l;
		return true;
	}

	public static void clearLevelSlot(int index) {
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

	public static void returnToMenu() {
		savedInventory = null;
		questManager = null;
		gameEngine.player = null;
		gameEngine.dispose();
		gameEngine = null;
		System.gc();
		LoadingScreen loading = new LoadingScreen("loading", midlet);
		MainMenuScreen.state = 3;
		loading.setNextScreen(huluwa.mainMenu);
		loading.start();
	}

	private boolean checkPendingMap() {
		if (!pendingMapSwitch) {
			return false;
		}
		if (pendingLevelId != -1) {
			currentLevelId = pendingLevelId;
			if (gameEngine.player.getType() == 0) {
				savedInventory = gameEngine.player.values;
			}
			startStoryId = gameEngine.manager.vars.getInt("story");
			startTalkId = gameEngine.manager.vars.getInt("talk");
			gameEngine.dispose();
			gameEngine = null;
			System.gc();
			LoadingScreen loading = new LoadingScreen("loading", midlet);
			loading.setNextScreen(huluwa.gameView);
			loading.start();
			pendingLevelId = -1;
			pendingMapSwitch = false;
			return true;
		}
		return false;
	}

	public static void resetGameState() {
		lastTickTime = 0L;
		totalPlayTime = 0;
		levelStartTime = 0L;
		currentLevelId = 0;
		moneyInitialized = false;
		startStoryId = 100;
		startTalkId = 0;
		savedJiaxue = 0;
		savedZhuangbei = 0;
		pendingFace = 0;
		savedMode = 0;
		bossDefeated = false;
		questManager = null;
		GameWorld.initStatDefaults();
		if (equippedItems != null) {
			for (int i = 0; i < equippedItems.length; i++) {
				equippedItems[i] = null;
			}
		}
		if (unlockedItemIds != null) {
			unlockedItemIds.removeAllElements();
		}
		if (unlockedTalks != null) {
			unlockedTalks.removeAllElements();
		}
	}

	/** Runs one loading step for the level. */
	public void onStateChange(int handle, int eventId) {
		switch (eventId) {
			case 1:
				System.out.println(new StringBuffer().append("LevelID =").append(handle).toString());
				endingScroll = 0;
				endingStarted = false;
				endingTicks = 0;
				GameMenuScreen.hide();
				deathDialogShown = false;
				bossLevelFlag = false;
				for (byte b = 0; b < bossLevelIds.length; b++) {
					if (bossLevelIds[b] - 1 == handle) {
						bossLevelFlag = true;
						break;
					}
				}
				battleEffects = new MoverRegistry();
				pendingMapSwitch = false;
				gameEngine = new GameWorld(midlet);
				GameWorld.stopped = false;
				if (questManager == null) {
					questManager = new QuestManager(midlet);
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
				for (int i = 0; i < gameEngine.spriteSet.entryData.length; i++) {
					if ((gameEngine.spriteSet.entryData[i] & 1L << handle) != 0L && i != 0 && i != 86) {
						gameEngine.loadSprite(i, new StringBuffer().append("/").append(descriptionStrings[i]).toString());
						if (i == 48 || i == 49 || i == 50) {
							gameEngine.loadSprite(97, new StringBuffer().append("/").append(descriptionStrings[97]).toString());
						} else if (i == 42) {
							gameEngine.loadSprite(98, new StringBuffer().append("/").append(descriptionStrings[98]).toString());
						} else if (i == 34) {
							gameEngine.loadSprite(36, new StringBuffer().append("/").append(descriptionStrings[36]).toString());
						} else if (i == 35) {
							gameEngine.loadSprite(37, new StringBuffer().append("/").append(descriptionStrings[37]).toString());
						} else if (i == 72) {
							gameEngine.loadSprite(73, new StringBuffer().append("/").append(descriptionStrings[73]).toString());
						} else if (i == 70) {
							gameEngine.loadSprite(71, new StringBuffer().append("/").append(descriptionStrings[71]).toString());
						} else if (i == 39) {
							gameEngine.loadSprite(36, new StringBuffer().append("/").append(descriptionStrings[36]).toString());
						}
					}
				}
				break;
			case 20:
				gameEngine.loadSprite(0, new StringBuffer().append("/").append(descriptionStrings[0]).toString());
				gameEngine.loadSprite(80, new StringBuffer().append("/").append(descriptionStrings[80]).toString());
				gameEngine.loadSprite(101, new StringBuffer().append("/").append(descriptionStrings[101]).toString());
				gameEngine.loadSprite(104, new StringBuffer().append("/").append(descriptionStrings[104]).toString());
				gameEngine.loadSprite(102, new StringBuffer().append("/").append(descriptionStrings[102]).toString());
				gameEngine.loadSprite(105, new StringBuffer().append("/").append(descriptionStrings[105]).toString());
				gameEngine.loadSprite(113, new StringBuffer().append("/").append(descriptionStrings[113]).toString());
				gameEngine.loadSprite(118, new StringBuffer().append("/").append(descriptionStrings[118]).toString());
				gameEngine.loadSprite(119, new StringBuffer().append("/").append(descriptionStrings[119]).toString());
				break;
			case 25:
				ImageBank.loadImage(1);
				ImageBank.loadImage(0);
				ImageBank.loadImage(2);
				ImageBank.loadImage(3);
				ImageBank.loadImage(4);
				ImageBank.loadImage(6);
				ImageBank.unloadImage(5);
				if (handle != 1000) {
					for (byte b = 0; b < dialogTable[handle].length; b += 3) {
						gameEngine.addTileset(new StringBuffer().append("/").append(dialogTable[handle][b]).toString(),
								Integer.parseInt(dialogTable[handle][b + 1]),
								Integer.parseInt(dialogTable[handle][b + 2]));
					}
				} else {
					ImageBank.loadImage(5);
				}
				GameMenuScreen.loadAllImages();
				break;
			case 30:
				System.out.println(new StringBuffer().append("LevelID  ").append(handle).toString());
				gameEngine.loadAll(new StringBuffer().append("/p").append(handle).append(".bin").toString(), "/c.bin",
						handle);
				break;
			case 40:
				gameEngine.loadLogic(new StringBuffer().append("/s_").append(handle + 1).append(".bin").toString());
				gameEngine.selectPlayerById(0);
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
				if (statBlocks == null) {
					int armorCount = Integer.parseInt(gameEngine.getText(126));
					int fightCount = Integer.parseInt(gameEngine.getText(131));
					int miscCount = Integer.parseInt(gameEngine.getText(133));
					int miscCount2 = Integer.parseInt(gameEngine.getText(135));
					int wheelCount = Integer.parseInt(gameEngine.getText(137));
					int CardCount = Integer.parseInt(gameEngine.getText(139));
					statBlocks = new StatBlock[armorCount + fightCount + miscCount + miscCount2 + wheelCount + CardCount];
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
					for (byte b = 0; b < CardCount; b++) {
						statBlocks[index++] = new StatBlock(parseShorts(DataUtil.splitString(gameEngine.getText(140 + b), ",")));
					}
				}
				break;
			case 70:
				gameEngine.loadAiLogic("/s_ai.bin");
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
				if (mapNames.length < (handle + 1) * 2) {
					gameEngine.loadBackground("/shancun.png");
				} else {
					if (!mapNames[handle * 2 + 1].equals("null")) {
						gameEngine.loadBackground(new StringBuffer().append("/").append(mapNames[handle * 2 + 1]).toString());
					}
				}
				gameEngine.setListener(new SpriteListener() {

					@Override
					public void onCollision(Sprite arg0, Sprite arg1) {
						Rules.this.onCollision(arg0, arg1);
					}

					@Override
					public void onCollisionEnd(Sprite arg0, Sprite arg1, int arg2) {
						Rules.this.onCollisionEnd(arg0, arg1, arg2);
					}

					@Override
					public void onObjectUpdate(Sprite arg0) {
						Rules.this.onObjectUpdate(arg0);
					}
				});
				break;
			case 80:
				restoreLevelState(handle);
				break;
			case 100:
				SoundManager.stopMusic();
				if (musicOn) {
					SoundManager.stopMusic();
					switch (handle) {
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
				if (levelStartTime == 0) {
					levelStartTime = System.currentTimeMillis();
				}
				start();
				break;
			default:
				break;
		}
	}

	private void restoreLevelState(int lvlIndex) {
		String[] equippedNames = null;
		if (lvlIndex == 1000) {
			GameWorld.cameraOffsetY = 88;
			gameEngine.setWalkAnim(0);
			gameEngine.setIdleAnim(0);
			gameEngine.setLandAnim(0);
			gameEngine.player.setAnimId(0);
			gameEngine.player.nextAnim = -1;
			gameEngine.player.markReady();
			setAllVisible(false);
			if (pendingFace == 0) {
				pendingFace = 1;
			}
			loadSpriteFromRecord(gameEngine.player, 103, pendingFace);
		} else {
			GameWorld.cameraOffsetY = 0;
			gameEngine.setWalkAnim(1);
			gameEngine.setIdleAnim(0);
			gameEngine.setLandAnim(7);
			gameEngine.player.setAnimId(0);
			gameEngine.player.nextAnim = -1;
			gameEngine.player.markReady();
			gameEngine.setActorActive(79, false);
			gameEngine.setActorActive(80, false);
			gameEngine.setActorActive(92, true);
			loadSpriteFromRecord(gameEngine.player, 100, pendingFace);
			if (loadedSlotIndex != -1) {
				// Restore the hero from the loaded save slot
				int staticX = Integer.parseInt(saveSlots[loadedSlotIndex][6]);
				int staticY = Integer.parseInt(saveSlots[loadedSlotIndex][7]);
				int facing = Integer.parseInt(saveSlots[loadedSlotIndex][8]);
				gameEngine.player.setPos(staticX, staticY);
				gameEngine.player.prevX = staticX;
				gameEngine.player.prevY = staticY;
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
				equippedNames = DataUtil.splitString(saveSlots[loadedSlotIndex][12], ",");
				for (byte b = 0; b < equippedItems.length; b++) {
					equippedItems[b] = null;
					if (equippedNames[b] == null || equippedNames[b].equals("null") || equippedNames[b].equals("")) {
						continue;
					}
					for (int j = 0; j < itemIds.length; j++) {
						if (equippedNames[b].equals(itemIds[j])) {
							String technicalName = "未知";
							if (statBlocks[j].getKind() == 0) {
								technicalName = propNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 1) {
								technicalName = gearNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 2) {
								technicalName = skillNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 3) {
								technicalName = weaponNames[statBlocks[j].getIconIndex()];
							} else if (statBlocks[j].getKind() == 4) {
								technicalName = equipNames[statBlocks[j].getIconIndex()];
							}
							equippedItems[b] = new ItemView(statBlocks[j], 1, itemIds[j], technicalName);
						}
					}
				}
				pendingAutoItems = saveSlots[loadedSlotIndex][13];
				pendingBuffItems = saveSlots[loadedSlotIndex][14];
				savedJiaxue = Integer.parseInt(saveSlots[loadedSlotIndex][15]);
				savedZhuangbei = Integer.parseInt(saveSlots[loadedSlotIndex][16]);
				moneyInitialized = true;
				loadedSlotIndex = -1;
			}
		}
		if (equippedNames == null) {
			if (equippedItems != null) {
				for (int i = 0; i < equippedItems.length; i++) {
					if (equippedItems[i] != null) {
						equippedItems[i].setSprite(Rules.gameEngine, equippedItems[i].getSpriteAnim(), equippedItems[i].getIconIndex(), 0, 0);
					}
				}
			}
		}
		refreshStatBars();
		gameEngine.screenVars.setInt("jiaxue", savedJiaxue);
		gameEngine.screenVars.setInt("zhuangbei", savedZhuangbei);
		gameEngine.setActorActive(57, false);
		gameEngine.setActorActive(58, false);
		gameEngine.setActorActive(59, false);
		gameEngine.setActorActive(95, false);
		gameEngine.setActorActive(76, false);
		gameEngine.setActorActive(75, false);
		gameEngine.setActorActive(112, false);
		if (savedInventory == null) {
			savedInventory = gameEngine.player.values;
		}
		for (byte b = 0; b < unlockedTalks.size(); b++) {
			String[] tks = DataUtil.splitString((String) unlockedTalks.elementAt(b), ",");
			if (Integer.parseInt(tks[0]) == lvlIndex) {
				for (int j = 0; j < gameEngine.entities.size(); j++) {
					Sprite spr = (Sprite) gameEngine.entities.elementAt(j);
					if (isTrigger(spr, false) && spr.params[0] == Integer.parseInt(tks[1])) {
						spr.setAnimId(2);
					}
				}
			}
		}
		for (byte b = 0; b < unlockedItemIds.size(); b++) {
			if (Integer.parseInt((String) unlockedItemIds.elementAt(b)) == lvlIndex) {
				for (int j = 0; j < gameEngine.entities.size(); j++) {
					Sprite spr = (Sprite) gameEngine.entities.elementAt(j);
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
		int stValue = Integer.parseInt(gameEngine.manager.vars.getString("story"));
		for (int j = 0; j < specialStoryIds.length; j++) {
			if (specialStoryIds[j] == stValue) {
				for (int k = 0; k < gameEngine.entities.size(); k++) {
					Sprite spr = (Sprite) gameEngine.entities.elementAt(k);
					if (spr.getType() == 100 && spr.params[0] == 88) {
						spr.setAnimId(0);
					}
				}
			}
		}
		loadStoryTable();
		updateStoryBlock(lvlIndex);
		if (!moneyInitialized) {
			gameEngine.player.setValue("money", "200");
			moneyInitialized = true;
		}
	}

	/** Rebuilds the automatic HP and MP potion entries from their saved settings. */
	public static void refreshStatBars() {
		if (!pendingAutoItems.equals("")) {
			String[] bgn = DataUtil.splitString(pendingAutoItems, ",");
			autoHealItemId = bgn[0];
			autoHealThreshold = Integer.parseInt(bgn[1]);
			for (int i = 0; i < itemIds.length; i++) {
				if (autoHealItemId.equals(itemIds[i])) {
					String technicalName = "未知";
					if (statBlocks[i].getKind() == 0) {
						technicalName = propNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 1) {
						technicalName = gearNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 2) {
						technicalName = skillNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 3) {
						technicalName = weaponNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 4) {
						technicalName = equipNames[statBlocks[i].getIconIndex()];
					}
					int realCount = Integer.parseInt(gameEngine.player.getValue(autoHealItemId));
					healItem = null;
					healItem = new ItemView(statBlocks[i], realCount, itemIds[i], technicalName);
				}
			}
		}
		if (!pendingBuffItems.equals("")) {
			String[] bgn = DataUtil.splitString(pendingBuffItems, ",");
			autoManaItemId = bgn[0];
			autoManaThreshold = Integer.parseInt(bgn[1]);
			for (int i = 0; i < itemIds.length; i++) {
				if (autoManaItemId.equals(itemIds[i])) {
					String technicalName = "未知";
					if (statBlocks[i].getKind() == 0) {
						technicalName = propNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 1) {
						technicalName = gearNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 2) {
						technicalName = skillNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 3) {
						technicalName = weaponNames[statBlocks[i].getIconIndex()];
					} else if (statBlocks[i].getKind() == 4) {
						technicalName = equipNames[statBlocks[i].getIconIndex()];
					}
					int realCount = Integer.parseInt(gameEngine.player.getValue(autoManaItemId));
					manaItem = null;
					manaItem = new ItemView(statBlocks[i], realCount, itemIds[i], technicalName);
				}
			}
			return;
		}
	}

	/** Drinks the configured potions when HP or MP drop below their percent thresholds. */
	private static void autoUseItems() {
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
				pendingAutoItems = "";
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
				pendingBuffItems = "";
			}
		}
	}

	public void loadStoryTable() {
		String[] stb;
		storyBlockTable = new int[8][];
		for (byte b = 0; b < storyBlockTable.length; b++) {
			stb = DataUtil.splitString(gameEngine.getText(118 + b), ",");
			storyBlockTable[b] = new int[stb.length];
			for (byte b2 = 0; b2 < storyBlockTable[b].length; b2++) {
				storyBlockTable[b][b2] = Integer.parseInt(stb[b2]);
			}
		}
	}

	public void updateStoryBlock(int lvlID) {
		int stValue = Integer.parseInt(gameEngine.manager.vars.getString("story"));
		for (byte b = 0; b < storyBlockTable.length; b++) {
			if (stValue == storyBlockTable[b][0]) {
				currentStoryBlock = b;
			}
		}
		if (lvlID == 1000) {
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
	public static void loadSpriteFromRecord(Sprite sprite, int spriteType, int paramID) {
		for (int i = 0; i < gameEngine.entities.size(); i++) {
			Sprite spr = (Sprite) gameEngine.entities.elementAt(i);
			if (spr.getType() != spriteType || spr.params[0] != paramID) {
				continue;
			}
			sprite.prevX = spr.getX();
			if (spriteType == 100) {
				sprite.prevY = spr.getY() - 10;
				sprite.setPos(spr.getX(), spr.getY() - 10);
			} else {
				sprite.prevY = spr.getY();
				sprite.setPos(spr.getX(), spr.getY());
			}
			if (pendingEntryType == 0) {
				sprite.setMirrored(savedFacing);
			} else if (pendingEntryType == 1) {
				sprite.setMirrored(true);
			} else if (pendingEntryType == 2) {
				sprite.setMirrored(false);
			}
			break;
		}
	}

	public static void setAllVisible(boolean visible) {
		Sprite spr = null;
		for (int i = 0; i < gameEngine.entities.size(); i++) {
			spr = (Sprite) gameEngine.entities.elementAt(i);
			spr.canMove = visible;
		}
	}

	public void onCollision(Sprite player, Sprite platform) {
		if (gameEngine != null && gameEngine.manager.state != 6 && !pendingTransition) {
			if (GameWorld.stopped) {
				return;
			}
			if (gameEngine.player == player && player.getType() == 0 && platform.getType() == 22) {
				hintFlag = true;
			}
			if (gameEngine.player == player && player.getType() == 0 && platform.getType() == 29) {
				talkFlag = true;
				short[] temp = platform.getBounds();
				heroX = temp[0];
				heroY = temp[1];
			}
			if (gameEngine.manager.state != 4 && !platform.hasFlag(0x8000000) && !player.hasFlag(0x8000000)) {
				gameEngine.handleContact(player, platform);
			}
			if (146 < gameEngine.manager.vars.getInt("story")) {
				rankValue = 1;
			}
			if ((player.getType() == 88 || player.getType() == 0)
					&& player.getType() == gameEngine.player.getType()) {
				handleStoryEvent(player, platform);
				if (isTrigger(platform, true)) {
					if (platform.getAnimId() == 0) {
						pendingKeyPair[0] = platform.getType();
						pendingKeyPair[1] = platform.params[0];
					}
				} else if (isPickup(platform)) {
					if (!platform.hasFlag(0x8000000)) {
						platform.addFlag(0x8000000);
						platform.child.setAnimId(1);
						String tmpStrName = "无?";
						if (platform.getType() == 105) {
							tmpStrName = propNames[platform.getAnimId()];
							int kdjindex = platform.getAnimId();
							gameEngine.player.addValue(itemIds[kdjindex], "1");
						} else if (platform.getType() == 113) {
							short coins = platform.params[0];
							int cons = Integer.parseInt(gameEngine.player.getValue("money"));
							gameEngine.player.setValue("money", new StringBuffer().append(cons + coins).toString());
							tmpStrName = new StringBuffer().append("金币").append(coins).append("个").toString();
						}
						autoUseItems();
						if (!tmpStrName.equals("无?")) {
							messageBox.add(new StringBuffer().append("获得:").append(tmpStrName).append("!").toString(), (short) 40, (short) 53, 9895682);
						}
					}
				} else if (isEvent(platform)) {
					rewardPending = true;
				} else if (platform.getType() == 65 && platform.params != null && platform.params[0] == 100) {
					popupIndex = Integer.parseInt(gameEngine.screenVars.getString("tishi")) - 1;
					System.out.println(
							new StringBuffer().append("ColTalkAction100_STRID").append(Integer.parseInt(gameEngine.screenVars.getString("tishi"))).toString());
					popupTicks = 0;
				}
			}
			if ((platform.layer == 1 || platform.layer == 5) && gameEngine.manager.state != 4) {
				prevPlayerState = gameEngine.manager.state;
				talkLines = questManager.getTalk(player, platform);
				if (talkLines != null) {
					gameEngine.manager.state = 4;
					if (!GameMenuScreen.isVisible()) {
						menuScreen.setParams(talkLines[0], talkLines[2], talkLines[1]);
					}
				}
			}
		}
	}

	public void onCollisionEnd(Sprite spr0, Sprite spr1, int idx) {
		if (gameEngine.manager.state == 6) {
			return;
		}
		if (gameEngine.manager.state != 4) {
			gameEngine.handleHit(spr0, spr1, idx);
		}
		if (spr0.getType() == 0 || spr0.getType() == 118 || spr0.getType() == 119) {
			if (spr1.getType() == 13 && spr1.getAnimId() == 0) {
				spr1.playSequence(new int[]{1}, 2);
			}
			if (!bossLevelFlag) {
				applyCollision(spr0, spr1, idx);
			}
		}
	}

	public void onObjectUpdate(Sprite sprite) {
		if (gameEngine.manager.state == 6) {
			return;
		}
		if (sprite.layer == 0 && sprite == gameEngine.player) {
			handleActionState(sprite);
			updateSpriteMotion();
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
				if (sprite.getAnimId() == 3 && sprite.isAnimEnd()
						&& !unlockedItemIds.contains(new StringBuffer().append(currentLevelId).toString())) {
					unlockedItemIds.addElement(new StringBuffer().append(currentLevelId).toString());
					System.out.println("记录石门");
				}
				break;
			case 12: {
				short[] sPos = gameEngine.player.getBounds();
				short[] sRect = sprite.getBoundsC();
				short[] pRect = sprite.getBounds();
				if (sprite.getAnimId() == 3) {
					if (DataUtil.intersects(sPos, sRect)) {
						sprite.playSequence(new int[]{2, 1}, -1);
					}
				} else if (sprite.getAnimId() == 1) {
					if (pRect[3] >= sRect[3]) {
						int offset = pRect[3] - sprite.getY();
						sprite.setPos(sprite.getX(), sRect[3] - offset);
						sprite.playSequence(new int[1], -1);
					}
				} else if (sprite.getAnimId() == 0 && pRect[1] <= sRect[1]) {
					int offset = sprite.getY() - pRect[1];
					sprite.setPos(sprite.getX(), sRect[1] + offset);
					sprite.playSequence(new int[]{3}, -1);
				}
				break;
			}
			case 13:
			case 14:
			case 15:
			case 16:
				if (sprite.getAnimId() == 1 && sprite.isAnimEnd()) {
					unlockedTalks.addElement(new StringBuffer(String.valueOf(currentLevelId)).append(",")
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
					int flag;
					if (gameEngine.player.getX() < sprite.getX()) {
						flag = -50;
					} else {
						flag = 50;
					}
					if (sprite.isAnimEnd()) {
						Sprite bullet = new Sprite(gameEngine, 36, 0, sprite.getX() + flag, sprite.getY() - 35,
								sprite.values);
						bullet.setMirrored(true);
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
						}
						bullet.canMove = false;
						gameEngine.addSprite(bullet);
					}
				}
				break;
			case 70:
				if (sprite.getAnimId() == 12) {
					if (sprite.isAnimEnd()) {
						Sprite bullet = new Sprite(gameEngine, 71, 0, gameEngine.player.getX(), sprite.getY() - 80,
								sprite.values);
						bullet.setMirrored(true);
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
						}
						gameEngine.addSprite(bullet);
						gameEngine.setActorActive(71, false);
					}
				} else if (sprite.getAnimId() == 13) {
					if (sprite.isAnimEnd()) {
						int flag;
						if (gameEngine.player.getX() < sprite.getX()) {
							flag = -50;
						} else {
							flag = 50;
						}
						Sprite bullet = new Sprite(gameEngine, 71, 1, sprite.getX() + flag, sprite.getY() - 30,
								sprite.values);
						bullet.setMirrored(true);
						if (sprite.isMirrored()) {
							bullet.setMirrored(false);
						}
						gameEngine.addSprite(bullet);
						gameEngine.setActorActive(71, false);
					}
				} else if (sprite.getAnimId() == 14 && sprite.isAnimEnd()) {
					Sprite bullet = new Sprite(gameEngine, 71, 2, sprite.getX(), sprite.getY() - 76,
							sprite.values);
					bullet.setMirrored(true);
					if (sprite.isMirrored()) {
						bullet.setMirrored(false);
					}
					gameEngine.addSprite(bullet);
					gameEngine.setActorActive(71, false);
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
					int flag;
					if (gameEngine.player.getX() < sprite.getX()) {
						flag = -30;
					} else {
						flag = 30;
					}
					Sprite bullet = new Sprite(gameEngine, 73, 0, sprite.getX() + flag, sprite.getY(),
							sprite.values);
					bullet.setMirrored(true);
					if (sprite.isMirrored()) {
						bullet.setMirrored(false);
					}
					gameEngine.addSprite(bullet);
					gameEngine.setActorActive(73, false);
				}
				break;
			case 91:
				if (sprite.getAnimId() == 7) {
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
						gameEngine.setActorActive(bullet.getType(), false);
					}
					if (sprite.isAnimEnd()) {
						sprite.setAnimId(8);
					}
				} else if (sprite.getAnimId() == 8) {
					if (sprite.isAnimEnd()) {
						gameEngine.removeSprite(sprite);
					}
				} else if (sprite.getAnimId() == 9) {
					short[] point = sprite.getAttackPoint();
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
						gameEngine.setActorActive(bullet.getType(), false);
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
					if (sprite.getAnimId() == 2 && gameEngine.player.hasFlag(524288)) {
						gameEngine.player.clearFlag(524288);
					}
				}
				break;
			case 102:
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
				if (sprite.child == null) {
					sprite.child = new Sprite(gameEngine, 111, 0, sprite.getX(), sprite.getY());
				}
				sprite.child.setPos(sprite.getX(), sprite.getY());
				// Dropped items pop up once before settling
				if (sprite.hasFlag(0x01000000)) {
					if (sprite.spawnY - sprite.getY() <= 30 && sprite.spawnY - sprite.getY() > 0) {
						sprite.setPos(sprite.getX(), sprite.getY() - 30);
					} else {
						sprite.addFlag(0x02000000);
					}
				}
				if (sprite.hasFlag(0x08000000) && sprite.child.getAnimId() == 1 && sprite.child.isAnimEnd()) {
					sprite.child.setRemoved(true);
					sprite.setRemoved(true);
					gameEngine.removeSprite(sprite);
				}
				break;
			case 118:
				if (sprite.isAnimEnd()) {
					gameEngine.removeSprite(sprite);
					gameEngine.removeColliders(118);
				}
				break;
			case 119:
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
	public void updateSpriteMotion() {
		if (gameEngine.player != null && gameEngine.player.hasFlag(268435456) && GameWorld.fadeFrames % 4 == 0) {
			for (int i = 0; i < gameEngine.entities.size(); i++) {
				Sprite tmp = (Sprite) gameEngine.entities.elementAt(i);
				if ((isMonster(tmp) || isBoundary(tmp)) && DataUtil.intersects(GameWorld.viewRect, tmp.boundsA)) {
					if (Integer.parseInt(tmp.getValue("hp")) >= 0) {
						applyCollision(gameEngine.player, tmp, 0);
						if (isBoundary(tmp)) {
							gameEngine.handleHit(gameEngine.player, tmp, 0);
						}
					} else if (isBoundary(tmp)) {
						gameEngine.handleHit(gameEngine.player, tmp, 0);
					}
				}
			}
		}
	}

	/** Writes the current game state into a save slot. */
	public static void tickSaveRecord(int slotIndex) {
		saveSlots[slotIndex][0] = mapNames[currentLevelId * 2];
		saveSlots[slotIndex][1] = gameEngine.player.getValue("PlayLevel");
		long timeNow = System.currentTimeMillis();
		long timeElapsed = (timeNow - levelStartTime) / 1000;
		levelStartTime = System.currentTimeMillis();
		totalPlayTime = totalPlayTime + timeElapsed;
		saveSlots[slotIndex][2] = new StringBuffer().append(totalPlayTime).toString();
		saveSlots[slotIndex][3] = new StringBuffer().append(currentLevelId).toString();
		saveSlots[slotIndex][4] = gameEngine.manager.vars.getString("story");
		saveSlots[slotIndex][5] = gameEngine.manager.vars.getString("talk");
		saveSlots[slotIndex][6] = new StringBuffer().append(gameEngine.player.getX()).toString();
		saveSlots[slotIndex][7] = new StringBuffer().append(gameEngine.player.getY()).toString();
		int stT = (gameEngine.player.isMirrored()) ? 0 : 1;
		saveSlots[slotIndex][8] = new StringBuffer().append(stT).toString();
		saveSlots[slotIndex][9] = new StringBuffer().append(currentStoryBlock).toString();
		saveSlots[slotIndex][10] = new StringBuffer().append(rankValue).toString();
		saveSlots[slotIndex][11] = new StringBuffer().append(savedMode).toString();
		String tmp = "";
		for (int i = 0; i < equippedItems.length; i++) {
			if (equippedItems[i] == null) {
				tmp = new StringBuffer().append(tmp).append("null,").toString();
			} else {
				tmp = new StringBuffer().append(tmp).append(equippedItems[i].getItemId()).append(",").toString();
			}
		}
		saveSlots[slotIndex][12] = tmp;
		saveSlots[slotIndex][13] = pendingAutoItems;
		saveSlots[slotIndex][14] = pendingBuffItems;
		saveSlots[slotIndex][15] = new StringBuffer().append(savedJiaxue).toString();
		saveSlots[slotIndex][16] = new StringBuffer().append(savedZhuangbei).toString();
	}

	private void tickCounters() {
		if (cooldownA > 0) {
			cooldownA--;
		}
		if (cooldownB > 0) {
			cooldownB--;
		}
		talkFlag = false;
		hintFlag = false;
		pendingMapSwitch = false;
		rewardPending = false;
		pendingKeyPair[0] = -1;
		pendingKeyPair[1] = -1;
	}

	public void paint(Graphics g) {
		if (gameEngine == null) {
			return;
		}
		musicVolume = SoundManager.volume;
		tickCounters();
		g.setColor(0xff00);
		g.fillRect(0, 0, 240, 320);
		battleEffects.update();
		gameEngine.render(g);
		if (menuScreen != null && currentLevelId != 1 && gameEngine != null && gameEngine.player.getType() == 0
				&& currentLevelId != 54) {
			String hpStr = gameEngine.player.getValue("hp");
			String MaxHPStr = gameEngine.player.getValue("MaxHP");
			String mpStr = gameEngine.player.getValue("mp");
			String MaxMPStr = gameEngine.player.getValue("MaxMP");
			String PlayLevelStr = gameEngine.player.getValue("PlayLevel");
			String AngerStr = gameEngine.player.getValue("Anger");
			String AngerCountStr = gameEngine.player.getValue("AngerCount");
			String expStr = gameEngine.player.getValue("exp");
			String moneyStr = gameEngine.player.getValue("money");
			String atkStr = gameEngine.player.getValue("atk");
			String defStr = gameEngine.player.getValue("def");
			String DodgeStr = gameEngine.player.getValue("Dodge");
			String CritStr = gameEngine.player.getValue("Crit");
			csjAdd = Byte.parseByte(gameEngine.player.getValue("csjadd"));
			hdjAdd = Byte.parseByte(gameEngine.player.getValue("hdjadd"));
			hpStr = checkHeroDeath(hpStr);
			menuScreen.drawHeroStats(g, PlayLevelStr, MaxHPStr, hpStr, MaxMPStr, mpStr, AngerStr, AngerCountStr, new StringBuffer().append(statTable[4][Integer.parseInt(PlayLevelStr)]).toString(), expStr, moneyStr, atkStr, defStr, DodgeStr, CritStr);
			menuScreen.paint(g);
		}
		damageFloater.draw(g);
		messageBox.draw(g);
		if ((questManager.getMode() == 1 || questManager.getMode() == 3) && talkLines != null && talkLines[0] != null) {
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
		if (gameEngine.player.getType() == 0 && gameEngine.player.hasFlag(131072) && midlet.state != 6
				&& (gameEngine.player.hasFlag(64) || gameEngine.player.hasFlag(128))) {
			if (gameEngine.player.isMirrored()) {
				gameEngine.player.posX -= 8 - 1;
			} else {
				gameEngine.player.posX += 8 - 1;
			}
			gameEngine.moveEntity(gameEngine.player);
		}
		if (bossLevelFlag) {
			for (byte b = 0; b < endingStoryPairs.length; b++) {
				if (endingStoryPairs[b][0] == currentLevelId + 1
						&& Integer.parseInt(gameEngine.manager.vars.getString("story")) == endingStoryPairs[b][1]) {
					bossLevelFlag = false;
					break;
				}
			}
		}
		checkEndingScene(g);
		drawEndingText(g);
		if (pendingTransition && pendingMapSwitch) {
			GameWorld.stopped = true;
			checkPendingMap();
			pendingTransition = false;
		}
	}

	private String checkHeroDeath(String heroHpStr) {
		if (Integer.parseInt(heroHpStr) <= 0) {
			heroHpStr = "0";
			if (gameEngine.manager.vars.getInt("story") == 169) {
				// Scripted defeat: play the fall, then revive and move to level 3
				if (lastTickTime == 0) {
					int[] cst = new int[]{42, 43, 44};
					gameEngine.player.playSequence(cst, 13);
					gameEngine.player.addFlag(0x200000);
					lastTickTime = System.currentTimeMillis();
				} else if (lastTickTime != 0 && System.currentTimeMillis() - lastTickTime > 2000) {
					gameEngine.player.setValue("hp", gameEngine.player.getValue("MaxHP"));
					gameEngine.player.setValue("mp", gameEngine.player.getValue("MaxMP"));
					gameEngine.player.clearFlag(0x200000);
					pendingMapSwitch = true;
					pendingLevelId = 3;
					pendingFace = 1;
					savedFacing = gameEngine.player.isMirrored();
					pendingEntryType = 2;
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
	public static int drawWrapped(Graphics g, String txt, int xStep, int x, int y, int yStep, int anchor) {
		do {
			int numChars = measureLine(txt, g.getFont(), xStep);
			if (numChars == 0) {
				g.drawString(txt, x, y, anchor);
				y += yStep;
				break;
			}
			String str;
			if (txt.charAt(numChars - 1) == '\n') {
				str = txt.substring(0, numChars - 1);
			} else {
				str = txt.substring(0, numChars);
			}
			g.drawString(str, x, y, anchor);
			txt = txt.substring(numChars, txt.length());
			y += yStep;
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
			applyLevelStats(lvl);
			Sprite fx = new Sprite(gameEngine, 102, 0, gameEngine.player.getX(), gameEngine.player.getY());
			gameEngine.addSprite(fx);
			gameEngine.setActorActive(102, false);
		}
	}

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
		String cTmp;
		cTmp = gameEngine.player.getValue("MaxHP");
		gameEngine.player.setValue("hp", cTmp);
		cTmp = gameEngine.player.getValue("MaxMP");
		gameEngine.player.setValue("mp", cTmp);
	}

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
			if (keyMask != 1048576 && keyMask != 512 || GameMenuScreen.hasNextPage() || GameMenuScreen.isActive()
					|| !pendingMapSwitch) {
				if ((keyMask == 1048576 || keyMask == 512 || keyMask == 4096 || keyMask == 2)
						&& (popupIndex != -1 || gameEngine.manager.state == 6 && !GameMenuScreen.isActive())) {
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
					if (gameEngine.manager.state == 4 && !GameMenuScreen.hasNextPage()) {
						gameEngine.manager.state = prevPlayerState;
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
					if ((keyMask == 1048576 || keyMask == 512) && pendingKeyPair[0] != -1) {
						Sprite spr = null;
						for (int i = 0; i < gameEngine.entities.size(); i++) {
							spr = (Sprite) gameEngine.entities.elementAt(i);
							if (spr.getType() == pendingKeyPair[0] && spr.params[0] == pendingKeyPair[1]
									&& spr.getAnimId() == 0) {
								spr.playSequence(new int[]{1}, 2);
							}
						}
						return;
					}
					if (keyMask != 1048576 && keyMask != 512 || !rewardPending || GameMenuScreen.hasNextPage()) {
						if (keyMask != 1048576 && keyMask != 512 || !talkFlag || GameMenuScreen.hasNextPage()) {
							if (keyMask != 1048576 && keyMask != 512 || !hintFlag || GameMenuScreen.hasNextPage()) {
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
						rewardPending = false;
						if (!GameMenuScreen.isActive()) {
							menuScreen.changeState(1);
						}
					}
				}
				return;
			}
			if (currentLevelId == 1000 && storyBlockTable[currentStoryBlock][hitMode] == 1 || currentLevelId != 1000) {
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
	public static void loadStoryStateAndEnter(int slotIndex) {
		tickSaveRecord(1 + slotIndex - 1);
		SaveStore.saveMap();
		SaveStore.saveStats(1 + slotIndex);
		SaveStore.saveEventList(1 + slotIndex);
		SaveStore.saveAttributes(1 + slotIndex);
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x) {
	}

	/** Prepares a map switch when the hero touches an exit marker. */
	private void handleStoryEvent(Sprite sprite, Sprite other) {
		if (other.getType() == 103 || other.getType() == 100 && other.getAnimId() != 3 && other.params != null && other.params[0] != 88) {
			String mapNum = gameEngine.screenVars.getString("map_num");
			String mapEnId = gameEngine.screenVars.getString("map_en_id");
			String mapFace = gameEngine.screenVars.getString("map_face");
			pendingMapSwitch = true;
			pendingLevelId = Integer.parseInt(mapNum) - 1;
			pendingFace = Integer.parseInt(mapEnId);
			savedFacing = gameEngine.player.isMirrored();
			hitMode = other.params[0];
			pendingEntryType = Integer.parseInt(mapFace);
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

	/** type 0: the hero's attack hits other; otherwise other hits the hero. */
	private void applyCollision(Sprite player, Sprite other, int type) {
		if (type == 0) {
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
			if (isMonster(other) || isBoundary(other)) {
				applyDamage(other, player, type);
				if (player.getType() == 119 && player.getAnimId() != 3) {
					player.setAnimId(3);
				}
			}
		} else {
			if (player.hasFlag(8388608) || player.hasFlag(0x10000000) || player.hasFlag(0x20000000)) {
				return;
			}
			if (isEffect(other) || isEffect(player)) {
				return;
			}
			if (rollDodge(player)) {
				damageFloater.add(1, player.getX(), player.getBounds()[1], (byte) 3, player.getType());
				if (isLoot(other)) {
					gameEngine.removeSprite(other);
				}
				return;
			}
			if (currentLevelId != 25) {
				applyDamage(player, other, type);
			}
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
			spawnDelay = 20;
			spawnCentered(other, 101, 0);
			if (isLoot(other)) {
				gameEngine.removeSprite(other);
			}
			player.clearFlag(32768);
			player.clearFlag(65536);
		}
	}

	/** Dodge chance is the sprite's Dodge value in thousandths. */
	private boolean rollDodge(Sprite spr) {
		String valStr = spr.getValue("Dodge");
		int armor;
		if (valStr == null || valStr.equals("")) {
			valStr = "0";
		}
		armor = DataUtil.randomRange(0, 1000);
		if (armor < Integer.parseInt(valStr)) {
			return true;
		}
		return false;
	}

	private void applyDamage(Sprite target, Sprite attacker, int type) {
		String atkStr = attacker.getValue("atk");
		String CritStr = attacker.getValue("Crit");
		String defStr = target.getValue("def");
		String hpStr = target.getValue("hp");
		if (atkStr == null || atkStr.equals("")) {
			atkStr = "0";
		}
		if (defStr == null || defStr.equals("")) {
			defStr = "0";
		}
		if (CritStr == null || CritStr.equals("")) {
			CritStr = "0";
		}
		if (hpStr == null || hpStr.equals("")) {
			hpStr = "0";
		}

		int animState = attacker.getType();
		switch (animState) {
			case 0:
				// Skill attacks roll between the level-scaled minimum and maximum
				if (attacker.hasFlag(32768)) {
					int pLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
					int min = skillCostTable[0];
					int max = skillCostTable[1];
					for (byte b = 1; b < pLvl; b++) {
						min = min * 105 / 100;
						max = max * 105 / 100;
					}
					atkStr = new StringBuffer().append(DataUtil.randomRange(min, max)).toString();
				} else if (attacker.hasFlag(65536)) {
					int pLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
					int min = skillCostTable[3];
					int max = skillCostTable[4];
					for (byte b = 1; b < pLvl; b++) {
						min = min * 105 / 100;
						max = max * 105 / 100;
					}
					atkStr = new StringBuffer().append(DataUtil.randomRange(min, max)).toString();
				}
				break;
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
				String valStr = "csjLevel";
				if (animState == 119) {
					valStr = "hdjLevel";
				}
				int cPLvl = Integer.parseInt(gameEngine.player.getValue("PlayLevel"));
				short a = statTable[2][cPLvl - 1];
				int tmp = Integer.parseInt(gameEngine.player.getValue(valStr)) + 2;
				atkStr = new StringBuffer().append(tmp * a).toString();
				break;
			}
			default:
				break;
		}
		int atk = Integer.parseInt(atkStr);
		int crit = Integer.parseInt(CritStr);
		int def = Integer.parseInt(defStr);
		int hp = Integer.parseInt(hpStr);
		if (isMapReset(currentLevelId) && target.getType() == 0) {
			return;
		}
		if (attacker.getType() == 0 && attacker.hasFlag(0x10000000)) {
			atk *= 3;
		}
		if (attacker.getType() != 0 && attacker.getType() != 119 && attacker.getType() != 118 || hp > 0) {
			int rv = DataUtil.randomRange(0, 1000);
			int critHit = 0;
			int em = (atk - def) <= 0 ? 1 : (atk - def);
			if (rv < crit) {
				em = em + (em / 2);
				critHit = 1;
			}
			hp = hp - em;
			target.setValue("hp", new StringBuffer().append(hp).toString());
			damageFloater.add(-em, target.getX(), target.getBounds()[1], critHit != 0 ? (byte) 1 : (byte) 0, -1);
			if (attacker.getType() != 0 && attacker.getType() != 119 && attacker.getType() != 118) {
				if (target.getType() == 0 || attacker.getType() == 119 || attacker.getType() == 118) {
					addAnger(gameEngine.player, 3);
				}
			} else if (hp <= 0) {
				int expStr = Integer.parseInt(target.getValue("exp"));
				int exp = Integer.parseInt(gameEngine.player.getValue("exp"));
				gameEngine.player.setValue("exp", new StringBuffer().append(exp + expStr).toString());
				damageFloater.add(-expStr, target.getX(), target.getBounds()[1], (byte) 2, -1);
				addAnger(gameEngine.player, 6);
			}
		}
	}

	/** Adds anger; every 100 points becomes one charge, up to 3. */
	private void addAnger(Sprite spr, int anger) {
		int curAnger = Integer.parseInt(spr.getValue("Anger"));
		int cTimes = Integer.parseInt(spr.getValue("AngerCount"));
		if (cTimes >= 3) {
			return;
		}
		int newAnger;
		if (curAnger + anger >= 100) {
			cTimes++;
			newAnger = 0;
			spr.setValue("AngerCount", new StringBuffer().append(cTimes).toString());
		} else {
			newAnger = curAnger + anger;
		}
		spr.setValue("Anger", new StringBuffer().append(newAnger).toString());
	}

	private void spawnCentered(Sprite sprFrom, int id, int type) {
		short[] support = sprFrom.getBounds();
		int cX = support[0] + (absValue(support[0] - support[2]) >> 1);
		int cY = support[1] + (absValue(support[3] - support[1]) >> 1);
		Sprite bullet = new Sprite(gameEngine, id, type, cX, cY);
		gameEngine.addSprite(bullet);
		gameEngine.setActorActive(id, false);
	}

	private void handleActionState(Sprite sprite) {
		if (spawnDelay > 0) {
			spawnDelay--;
			if (spawnDelay <= 0 && sprite.hasFlag(8388608)) {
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
				short[] support = sprite.getAttackPoint();
				if (support[0] != support[2]) {
					Sprite bullet = new Sprite(gameEngine, 101, 1, support[0], support[1], sprite.values);
					gameEngine.addSprite(bullet);
					gameEngine.setActorActive(101, false);
				}
				break;
			}
			case 38:
				if (sprite.isAnimEnd()) {
					Sprite spr = new Sprite(gameEngine, 80, 0, 120 + GameWorld.viewX, 160 + GameWorld.viewY, sprite.values);
					gameEngine.addSprite(spr);
					gameEngine.setActorActive(80, false);
					sprite.playSequence(new int[]{41}, 41);
				}
				break;
			case 45:
				if (sprite.isAnimEnd()) {
					sprite.playing = true;
					sprite.setLooping(true);
					sprite.setAnimId(0);
					sprite.markReady();
				}
				break;
			case 54: {
				// Spawns up to four hero clones, one per attack frame
				short[] support = sprite.getAttackPoint();
				if (support[0] != support[2]) {
					if (bulletCount != 0 && bulletCount < 5) {
						int[] tmpInt = {50 + (bulletCount - 1)};
						Sprite bullet = new Sprite(gameEngine, 0, 50 + (bulletCount - 1), support[0], support[1], sprite.values);
						bullet.setMirrored(false);
						bullet.playSequence(tmpInt, -1);
						bullet.addFlag(536870912);
						bullet.canMove = false;
						gameEngine.addSprite(bullet);
					}
					bulletCount++;
				}
				if (sprite.isAnimEnd()) {
					sprite.stop();
					sprite.setAnimId(0);
					spawnDelay = 20;
					sprite.addFlag(8388608);
					sprite.clearFlag(268435456);
				}
				break;
			}
			default:
				break;
		}
	}

	public static void applyStatsTo(Sprite spr) {
		for (byte b = 0; b < monsterIds.length; b++) {
			if (monsterIds[b] == spr.getType()) {
				spr.addFlag(8);
			}
		}
		for (byte b = 0; b < boundaryIds.length; b++) {
			if (boundaryIds[b] == spr.getType()) {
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

	public static boolean isBoundary(Sprite spr) {
		for (byte b = 0; b < boundaryIds.length; b++) {
			if (boundaryIds[b] == spr.getType()) {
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

	public static boolean isLoot(Sprite spr) {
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

	public static boolean isTrigger(Sprite spr, boolean includeTargetMonster) {
		for (byte b = 0; b < triggerIds.length; b++) {
			if (includeTargetMonster && spr.getType() == 13) {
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

	public static boolean isMapReset(int id) {
		for (byte b = 0; b < mapResetIds.length; b++) {
			if (mapResetIds[b] == id) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEvent(Sprite spr) {
		for (byte b = 0; b < eventIds.length; b++) {
			if (eventIds[b] == spr.getType()) {
				return true;
			}
		}
		return false;
	}

	/** Patrol (flag 8), chase (flag 16) or rise (flag 0x400000) movement of an enemy. */
	private void updateMovement(Sprite spr, int[] anum) {
		short[] sBounds;
		short[] hBounds;
		if (spr.hasFlag(262144)) {
			return;
		}
		if (spr.hasFlag(8)) {
			sBounds = spr.getBoundsC();
			hBounds = gameEngine.player.getBounds();
			if (clampToBounds(spr, sBounds)) {
				spr.setMirrored(!spr.isMirrored());
			} else if (DataUtil.intersects(hBounds, sBounds) && !spr.hasFlag(16)) {
				spr.addFlag(16);
			}
			boolean isNextMotion = spr.isAnimEnd();
			if (anum.length > 1) {
				isNextMotion = false;
				if (spr.getAnimId() == anum[anum.length - 1] && spr.isAnimEnd()) {
					isNextMotion = true;
				}
			}
			if (isNextMotion) {
				spr.playSequence(anum, -1);
			}
		} else if (spr.hasFlag(16)) {
			sBounds = spr.getBoundsC();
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
			if (anum.length > 1) {
				isNextMotion = false;
				if (spr.getAnimId() == anum[anum.length - 1] && spr.isAnimEnd()) {
					isNextMotion = true;
				}
			}
			if (isNextMotion) {
				spr.playSequence(anum, -1);
			}
			if (!DataUtil.intersects(hBounds, sBounds) && !spr.hasFlag(8)) {
				spr.addFlag(8);
			}
			updateAimDirection(spr);
		} else if (spr.hasFlag(0x400000)) {
			sBounds = spr.getBounds();
			spr.getBoundsC();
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
		short[] pBounds = spr.getBounds();
		int binotherFromLeft = pBounds[0] - 3;
		if (spr.isMirrored()) {
			binotherFromLeft = pBounds[2] + 3;
		}
		int delX = binotherFromLeft - rect[0];
		int delX2 = binotherFromLeft - rect[2];
		if (delX <= 0) {
			spr.setPos(spr.getX() - delX, spr.getY());
			return true;
		}
		if (delX2 >= 0) {
			spr.setPos(spr.getX() - delX2, spr.getY());
			return true;
		}
		return false;
	}

	private void spawnProjectiles(Sprite spr) {
		if (spr.hasFlag(4)) {
			boolean isDead = false;
			switch (spr.getType()) {
				case 34:
				case 35:
					break;
				case 42:
					if (spr.getAnimId() == 12) {
						short[] support = spr.getAttackPoint();
						if (spr.isAnimEnd()) {
							Sprite spawn = new Sprite(gameEngine, 98, 0, support[0], support[1], spr.values);
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setActorActive(98, false);
						}
					}
					if (spr.getAnimId() == 11 && spr.isAnimEnd()) {
						isDead = true;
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
						short[] support = spr.getAttackPoint();
						if (support[0] != support[2]) {
							System.out.println("生成向下攻击箭头");
							Sprite spawn = new Sprite(gameEngine, arrowId, 0, support[0], support[1], spr.values);
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setActorActive(arrowId, false);
						}
					} else if (spr.getAnimId() == 9) {
						short[] support = spr.getAttackPoint();
						if (support[0] != support[2]) {
							System.out.println("生成横向攻击箭头");
							Sprite spawn = new Sprite(gameEngine, arrowId, 1, support[0], support[1], spr.values);
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setActorActive(arrowId, false);
						}
					} else if (spr.getAnimId() == 15) {
						short[] support = spr.getAttackPoint();
						if (support[0] != support[2]) {
							System.out.println("生成向上攻击箭头");
							Sprite spawn = new Sprite(gameEngine, arrowId, 2, support[0], support[1], spr.values);
							System.out.println(new StringBuffer("生成时:").append(spr.getX() - GameWorld.viewX)
									.append("/").append(spr.getY() - GameWorld.viewY).toString());
							spawn.setMirrored(false);
							if (spr.isMirrored()) {
								spawn.setMirrored(true);
							}
							gameEngine.addSprite(spawn);
							gameEngine.setActorActive(arrowId, false);
						}
					}
					if (spr.getAnimId() == 11 && spr.isAnimEnd()) {
						isDead = true;
					}
					break;
				}
				case 57:
				case 58:
				case 59: {
					short[] pRect = spr.getBounds();
					short[] hRect = spr.getBoundsC();
					if (pRect[3] < hRect[3]) {
						spr.setPos(spr.getX(), spr.getY() + 10);
						break;
					}
					spr.addFlag(0x400000);
					break;
				}
				default:
					if (spr.groupId == 1) {
						isDead = true;
					}
					break;
			}
			if (isDead) {
				spr.addFlag(8);
			}
		}
	}

	/** Starts an attack when the hero is in line with the enemy. */
	private void updateAimDirection(Sprite spr) {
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
					spr.canMove = true;
					dropItems(spr);
				} else if (spr.getAnimId() == 10 && spr.isAnimEnd()) {
					spr.setRemoved(true);
					gameEngine.removeSprite(spr);
				}
			} else {
				updateFacing(spr);
				if (!spr.hasFlag(0x40000)) {
					int[] anum = new int[6];
					anum[5] = 11;
					if (spr.getType() != 40) {
						updateMovement(spr, anum);
					}
					gameEngine.trackTarget(gameEngine.player, spr);
				}
			}
		} else if (isBoundary(spr)) {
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
				updateFacing(spr);
				if (!spr.hasFlag(0x40000)) {
					int[] anum = new int[6];
					anum[5] = 11;
					updateMovement(spr, anum);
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
		String[] dropss = DataUtil.splitString(allDrops, ",");
		int lostGold3 = 0;
		for (int t = 0; t < dropss.length; t += 3) {
			String itemType = dropss[t];
			int probs = Integer.parseInt(dropss[t + 1]);
			int count = Integer.parseInt(dropss[t + 2]);

			if (itemType.equals("金币")) {
				if (probs != -1) {
					int gN = DataUtil.randomRange(probs, count);
					Sprite goldD = new Sprite(gameEngine, 113, 0, spr.getX(), spr.getY());
					goldD.addFlag(0x1000000);
					goldD.spawnX = goldD.getX();
					goldD.spawnY = goldD.getY();
					goldD.setPos(goldD.getX() + (lostGold3 * 10), goldD.getY());
					goldD.child = new Sprite(gameEngine, 111, 0, goldD.getX(), goldD.getY());
					goldD.params = new short[1];
					goldD.params[0] = (short) gN;
					gameEngine.addSprite(goldD);
					gameEngine.moveEntity(goldD);
					lostGold3++;
				}
			} else {
				int whatD = 0;
				if (itemType.equals("武器")) {
					whatD = 107;
				} else if (itemType.equals("衣服")) {
					whatD = 108;
				} else if (itemType.equals("饰品")) {
					whatD = 106;
				} else if (itemType.equals("补品")) {
					whatD = 105;
				} else if (itemType.equals("收集")) {
					whatD = 109;
				}
				if (probs != -1 && DataUtil.randomRange(0, 99) < probs) {
					Sprite dd = new Sprite(gameEngine, whatD, count, spr.getX(), spr.getY());
					dd.addFlag(0x1000000);
					dd.spawnX = dd.getX();
					dd.spawnY = dd.getY();
					dd.setPos(dd.getX() + (lostGold3 * 10), dd.getY());
					dd.child = new Sprite(gameEngine, 111, 0, dd.getX(), dd.getY());
					gameEngine.addSprite(dd);
					gameEngine.moveEntity(dd);
					lostGold3++;
				}
			}
		}
	}

	private void updateFacing(Sprite spr) {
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

	/** Vertical distance from spr's center to hRole's bounds; 0 when overlapping. */
	private int deltaY(Sprite spr, Sprite hRole) {
		short[] spr1Rect = spr.getBounds();
		short[] spr2Rect = hRole.getBounds();
		int midY = spr1Rect[1] + ((spr1Rect[3] - spr1Rect[1]) >> 1);
		if ((midY - spr2Rect[1] > 0) && (midY - spr2Rect[3] < 0)) {
			return 0;
		}
		if ((midY - spr2Rect[1]) < 0) {
			return (midY - spr2Rect[1]);
		} else {
			return (midY - spr2Rect[3]);
		}
	}

	/** Horizontal distance from spr's center to hRole's bounds; 0 when overlapping. */
	private int deltaX(Sprite spr, Sprite hRole) {
		short[] spr1Rect = spr.getBounds();
		short[] spr2Rect = hRole.getBounds();
		int midX = spr1Rect[0] + ((spr1Rect[2] - spr1Rect[0]) >> 1);
		if ((midX - spr2Rect[0] > 0) && (midX - spr2Rect[2] < 0)) {
			return 0;
		}
		if ((midX - spr2Rect[0]) < 0) {
			return (midX - spr2Rect[0]);
		} else {
			return (midX - spr2Rect[2]);
		}
	}

	private final int absValue(int i) {
		if (i < 0) {
			return (~i + 1);
		} else {
			return i;
		}
	}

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

	public static String[] loadLines(String fileName) {
		String strMessage = readResourceText(fileName);
		return DataUtil.splitString(strMessage, "\n");
	}

	public static String[] loadLinesFromResource(String fileName) {
		String strMessage = readResourceText(fileName);
		return DataUtil.splitString(strMessage, "\n");
	}

	/** Reads a UTF-16LE text resource, skipping its two-byte header. */
	public static String readResourceText(String res) {
		InputStream is = null;
		String ret = null;
		Vector vs = new Vector();
		int len = 0;

		try {
			is = res.getClass().getResourceAsStream(res);
			is.skip(2);

			int tmp = 0;

			while ((tmp = is.read()) != -1) {
				vs.addElement(new StringBuffer().append(tmp).toString());
				len++;
			}
			is.close();
			StringBuffer buffer = new StringBuffer("");
			int didx = 0;
			while (didx < vs.size()) {
				char c = (char) ((((Integer.parseInt((String) vs.elementAt(didx++))) & 0xFF) | (((Integer.parseInt((String) vs.elementAt(didx++))) << 8)) & 0xFF00));
				buffer.append(c);
			}
			return buffer.toString();
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
		return ret;
	}

	/** Reads the actor file names and the per-level image lists. */
	public static void loadStringTable(String fileName) {
		DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		try {
			descriptionStrings = new String[stream.readInt()];
			for (int i = 0; i < descriptionStrings.length; i++) {
				descriptionStrings[i] = stream.readUTF();
			}

			dialogTable = new String[stream.readInt()][];
			for (int i = 0; i < dialogTable.length; i++) {
				int val = stream.readInt();
				dialogTable[i] = new String[(val * 3)];
				for (byte j = 0; j < dialogTable[i].length; j++) {
					dialogTable[i][j] = stream.readUTF();
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
