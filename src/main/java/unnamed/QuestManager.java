package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Quest / talk manager (Rules.questManager).
 * <p/>
 * It holds the talk table of /task.bin. When the hero touches a talking unit
 * (kind 1 or 5) it picks the first entry for that unit type that matches the
 * story variables "story" and "talk", and when that talk has been closed it
 * moves those variables on.
 * <p/>
 * /task.bin (DataInputStream, big-endian):
 * <pre>
 * s16 count
 * count x {
 *   s16 unitType     speaker: getType() of the touched unit
 *   s16 story        "story" must equal this (-1 = any)
 *   s16 talk         "talk" must equal this (-1 = any)
 *   UTF text         the talk text (paged by GameMenuScreen)
 *   s8  signedHeaderIndex portrait /GameUI/D_h_|n|.png: &gt;0 left, &lt;0 mirrored right, 0 none (-10..10)
 *   s8  bgType       box /GameUI/D_bg_n.png: 0 bottom talk box, 1 centred notice
 *   s16 nextStory    "story" once the talk is closed (-1 = keep)
 *   s16 nextTalk     "talk" once the talk is closed (-1 = keep)
 * }
 * </pre>
 */
public class QuestManager {

	/** No talk. */
	public static final int MODE_IDLE = 0;
	/** A talk with the bottom box (bgType 0) is showing. */
	public static final int MODE_TALK = 1;
	/** A talk has been closed; the hero still touches its speaker. */
	public static final int MODE_DONE = 2;
	/** A notice with the centred box (bgType != 0) is showing. */
	public static final int MODE_NOTICE = 3;

	/** ScreenManager.state while a talk shows (set by Rules.onCollision). */
	private static final byte TALK_STATE = 4;

	/** Unit types of the hero (Rules.onCollision tests the same two). */
	private static final int HERO_TYPE = 0;
	private static final int HERO_MAP_TYPE = 88;

	private ScreenManager manager = null;

	private int count = 0;
	private short[] unitTypes = null;
	private short[] storySteps = null;
	private short[] talkSteps = null;
	private String[] texts = null;
	private byte[] signedHeaderIndexes = null;
	private byte[] bgTypes = null;
	private short[] nextStories = null;
	private short[] nextTalks = null;

	private int mode = MODE_IDLE;
	/** Entry that is showing, -1 if none. */
	private int current = -1;
	/** Entry closed last, the unit that said it and the hero who heard it (for MODE_DONE). */
	private int lastEntry = -1;
	private Sprite lastSpeaker = null;
	private Sprite lastHero = null;

	public QuestManager(ScreenManager manager) {
		this.manager = manager;
	}

	/** Reads the talk table. A missing, empty or cut file leaves the entries read so far. */
	public void load(String path) {
		// count is reset before reading and raised only after a complete record, so a failed or
		// cut load leaves findEntry scanning only whole records.
		count = 0;
		DataInputStream din = null;
		try {
			InputStream is = getClass().getResourceAsStream(path);
			if (is == null) {
				System.out.println(new StringBuffer().append("no ").append(path).toString());
				return;
			}
			din = new DataInputStream(is);
			int n = din.readShort();
			// A negative count reads as an empty table.
			if (n < 0) {
				n = 0;
			}
			unitTypes = new short[n];
			storySteps = new short[n];
			talkSteps = new short[n];
			texts = new String[n];
			signedHeaderIndexes = new byte[n];
			bgTypes = new byte[n];
			nextStories = new short[n];
			nextTalks = new short[n];
			for (int i = 0; i < n; i++) {
				unitTypes[i] = din.readShort();
				storySteps[i] = din.readShort();
				talkSteps[i] = din.readShort();
				texts[i] = din.readUTF();
				signedHeaderIndexes[i] = din.readByte();
				bgTypes[i] = din.readByte();
				nextStories[i] = din.readShort();
				nextTalks[i] = din.readShort();
				count = i + 1;
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append(path).append(" ").append(ex.toString()).toString());
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Called when the hero touches a unit of kind 1 or 5. Returns
	 * {text, signedHeaderIndex, bgType} of the talk to show, or null.
	 */
	public String[] getTalk(Sprite hero, Sprite other) {
		// This applies the next story and talk of a just-closed talk before matching, so the
		// closed entry is not picked again.
		finishTalk();
		if (hero == null || other == null) {
			return null;
		}
		if (hero.getType() != HERO_TYPE && hero.getType() != HERO_MAP_TYPE) {
			return null;
		}
		// No second talk starts while one is showing.
		if (mode == MODE_TALK || mode == MODE_NOTICE) {
			return null;
		}
		int i = findEntry(other.getType());
		if (i == -1) {
			return null;
		}
		// Only the same unit with the same entry waits; another speaker, or an entry reached
		// through the new story or talk, can start at once.
		if (mode == MODE_DONE && other == lastSpeaker && i == lastEntry) {
			// same talk again: wait until the hero has stepped away
			return null;
		}
		current = i;
		lastSpeaker = other;
		lastHero = hero;
		// Any non-zero bgType opens as a notice.
		mode = bgTypes[i] == 0 ? MODE_TALK : MODE_NOTICE;
		String[] talk = new String[3];
		talk[0] = texts[i];
		talk[1] = String.valueOf(signedHeaderIndexes[i]);
		talk[2] = String.valueOf(bgTypes[i]);
		return talk;
	}

	/**
	 * 1 or 3 while a talk shows, 2 after one while the hero still touches its speaker, 0 otherwise.
	 * Called every frame, more than once (Rules.paint).
	 */
	public int getMode() {
		finishTalk();
		// MODE_DONE ends here once hero and speaker stop touching, so leaving it depends on
		// getMode being called every frame.
		if (mode == MODE_DONE && !touching(lastHero, lastSpeaker)) {
			mode = MODE_IDLE;
			lastEntry = -1;
			lastSpeaker = null;
			lastHero = null;
		}
		return mode;
	}

	/** The contact test of GameWorld.checkContacts: feet in the area for kinds 4 and 5, else the boxes. */
	private static boolean touching(Sprite hero, Sprite unit) {
		if (hero == null || unit == null) {
			return false;
		}
		if (unit.layer == 4 || unit.layer == 5) {
			// Positions are cast to short to match the area array.
			return DataUtil.containsPoint((short) hero.posX, (short) hero.posY, unit.getArea());
		}
		return DataUtil.intersects(hero.getBounds(), unit.getBounds());
	}

	/** First entry of the unit type that fits the current story and talk, or -1. */
	private int findEntry(int unitType) {
		ValueTable values = getValues();
		if (values == null) {
			return -1;
		}
		int story = values.getInt("story");
		int talk = values.getInt("talk");
		// The first match wins, so entries for a specific story or talk must come before the -1
		// wildcards of the same unit type.
		for (int i = 0; i < count; i++) {
			if (unitTypes[i] == unitType && (storySteps[i] == -1 || storySteps[i] == story)
					&& (talkSteps[i] == -1 || talkSteps[i] == talk)) {
				return i;
			}
		}
		return -1;
	}

	/** Once the talk state has been left, applies the entry's next story and talk. */
	private void finishTalk() {
		// Nothing happens while the talk state is still on. The step runs on the first call after
		// the key handler restores the previous state.
		if ((mode != MODE_TALK && mode != MODE_NOTICE) || manager == null || manager.state == TALK_STATE) {
			return;
		}
		ValueTable values = getValues();
		if (current != -1 && values != null) {
			if (nextStories[current] != -1) {
				values.setInt("story", nextStories[current]);
			}
			if (nextTalks[current] != -1) {
				values.setInt("talk", nextTalks[current]);
			}
		}
		// The closed entry is recorded even when the variables are missing, so MODE_DONE still
		// blocks repeating it.
		lastEntry = current;
		current = -1;
		mode = MODE_DONE;
	}

	/** The story variables ("P." variables) of the screen manager. */
	private ValueTable getValues() {
		return manager == null ? null : manager.vars;
	}
}
