/*
 * Stores saves in the RMS record store "HLWARPG16". slots maps 14 logical slots to record IDs, and
 * the record of slot 0 holds those 14 IDs. saveSlots writes them and initStore reads them back, so
 * initStore must run before any read or write. Every other record is a list of UTF strings ended
 * by "out". readRecord and writeRecord turn a (saveIndex, infoType) pair into a slot, and the
 * other methods turn map, stats, scene and attribute data from Rules and GameWorld into string
 * lists and back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore {

	/**
	 * Slot 0 is the ID table, slot 1 the map. Slots 2 to 13 are save indexes 1 to 3, each with
	 * four info types numbered 2 to 5.
	 */
	private static int[] slots = new int[14];

	public static boolean initStore() {
		try {
			RecordStore rs = RecordStore.openRecordStore("HLWARPG16", true);
			int recordCount = rs.getNumRecords();
			// With fewer than 14 records, 14 new one-byte records are added, their IDs saved, and
			// false returned to report a fresh store.
			if (recordCount == 0 || recordCount < slots.length) {
				byte[] buffer = new byte[1];
				for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
					slots[i] = rs.addRecord(buffer, 0, buffer.length);
				}
				rs.closeRecordStore();
				saveSlots();
				return false;
			}
			// RMS assigns IDs in increasing order, so the lowest ID belongs to the first record
			// added, the table written to slots[0].
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			int first = re.nextRecordId();
			while (re.hasNextElement()) {
				first = Math.min(first, re.nextRecordId());
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(first));
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < slots.length; i++) {
				slots[i] = dis.readInt();
			}
			dis.close();
			dis = null;
			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Flattens Rules.saveSlots row by row, using the length of row 0 for every row, then adds two
	 * empty strings. For 3 rows of 4, cell [i][j] goes to i * 4 + j, in 14 entries written to slot
	 * 1.
	 */
	public static void saveMap() {
		int count = Rules.saveSlots.length * Rules.saveSlots[0].length;
		String[] state = new String[count + 2];
		for (int i = 0; i < Rules.saveSlots.length; i++) {
			for (int j = 0; j < Rules.saveSlots[i].length; j++) {
				state[i * Rules.saveSlots[i].length + j] = Rules.saveSlots[i][j];
			}
		}
		state[count] = "";
		state[count + 1] = "";
		writeRecord(0, 1, state);
	}

	/**
	 * When nothing can be read, saveSlots is left as it is. The two trailing empty entries are
	 * ignored.
	 */
	public static void loadMap() {
		String[] state = readRecord(0, 1);
		if (state == null) {
			return;
		}
		int len = Rules.saveSlots[0].length;
		for (byte i = 0; i < Rules.saveSlots.length; i = (byte) (i + 1)) {
			for (byte j = 0; j < Rules.saveSlots[i].length; j = (byte) (j + 1)) {
				Rules.saveSlots[i][j] = state[i * len + j];
			}
		}
	}

	/**
	 * Each player value is stored as its decimal string under info type 2.
	 */
	public static void saveStats(int index) {
		String[] values = new String[Rules.gameEngine.player.values.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = "" + Rules.gameEngine.player.values[i];
		}
		writeRecord(index, 2, values);

	}

	/**
	 * Null or empty entries become 0. Any other non-numeric entry makes parseInt throw
	 * NumberFormatException.
	 */
	public static void loadStats(int index) {
		String[] data = readRecord(index, 2);
		if (data == null) {
			System.out.println("读取第" + index + "条角色记录数据失败");
			return;
		}
		Rules.savedHeroValues = new int[data.length];

		for (int i = 0; i < data.length; i++) {
			if ((data[i] == null) || (data[i].equals(""))) {
				Rules.savedHeroValues[i] = 0;
			} else {
				Rules.savedHeroValues[i] = Integer.parseInt(data[i]);
			}
		}
	}

	/**
	 * Layout is the triggers, a "Break" marker, then the door levels. Two triggers and one door
	 * give [t0, t1, "Break", d0].
	 */
	public static void saveEventList(int index) {
		int nextSlot = 0;
		String[] state = new String[Rules.openedTriggers.size() + 1 + Rules.openedDoorLevels.size()];
		for (int i = 0; i < Rules.openedTriggers.size(); i++) {
			state[nextSlot] = ((String) Rules.openedTriggers.elementAt(i));
			nextSlot++;
		}
		state[nextSlot] = "Break";
		nextSlot++;
		for (int i = 0; i < Rules.openedDoorLevels.size(); i++) {
			state[nextSlot] = ((String) Rules.openedDoorLevels.elementAt(i));
			nextSlot++;
		}
		writeRecord(index, 5, state);
	}

	/**
	 * The twelve keys are written in a fixed order that loadAttributes reads back by position, so
	 * both lists must keep the same order.
	 */
	public static void saveAttributes(int slot) {
		String[] attributes = new String[GameWorld.statDefaults.size()];
		int nextId = 0;
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("hp"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("MaxHP"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("mp"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("MaxMP"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("def"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("MaxDef"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("Dodge"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("MaxDodge"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("Crit"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("MaxCrit"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("atk"));
		attributes[(nextId++)] = ((String) GameWorld.statDefaults.get("Naxatk"));

		writeRecord(slot, 4, attributes);
	}

	/**
	 * Clears both lists, then counts "Break" markers to choose the target: triggers before the
	 * first, door levels after it. Entries after a second marker and empty entries are dropped.
	 */
	public static void loadScene(int index) {
		String[] info = readRecord(index, 5);
		if (info == null) {
			System.out.println("读取第" + index + "条场景数据失败");
			return;
		}
		Rules.openedTriggers.removeAllElements();
		Rules.openedDoorLevels.removeAllElements();
		int area = 0;
		for (int i = 0; i < info.length; i++) {
			if ((info[i] == null) || (info[i].equals("")))
				continue;
			if (info[i].equals("Break")) {
				area++;
			} else if (area == 0) {
				Rules.openedTriggers.addElement(info[i]);
			} else if (area == 1) {
				Rules.openedDoorLevels.addElement(info[i]);
			}
		}
	}

	/**
	 * Reads back by position, so fewer than twelve entries throws ArrayIndexOutOfBoundsException.
	 */
	public static void loadAttributes(int index) {
		String[] data = readRecord(index, 4);
		if (data == null) {
			System.out.println("读取第" + index + "条附加属性数据失败");
			return;
		}

		GameWorld.statDefaults.clear();
		int nextId = 0;
		GameWorld.statDefaults.put("hp", data[(nextId++)]);
		GameWorld.statDefaults.put("MaxHP", data[(nextId++)]);
		GameWorld.statDefaults.put("mp", data[(nextId++)]);
		GameWorld.statDefaults.put("MaxMP", data[(nextId++)]);
		GameWorld.statDefaults.put("def", data[(nextId++)]);
		GameWorld.statDefaults.put("MaxDef", data[(nextId++)]);
		GameWorld.statDefaults.put("Dodge", data[(nextId++)]);
		GameWorld.statDefaults.put("MaxDodge", data[(nextId++)]);
		GameWorld.statDefaults.put("Crit", data[(nextId++)]);
		GameWorld.statDefaults.put("MaxCrit", data[(nextId++)]);
		GameWorld.statDefaults.put("atk", data[(nextId++)]);
		GameWorld.statDefaults.put("Naxatk", data[(nextId++)]);
	}

	/**
	 * Info type 0 yields null. Save index 0 always uses slot 1. Otherwise slot = (infoType - 2) +
	 * (saveIndex - 1) * 4 + 2, so save 2 with type 4 is slot 8. Any exception closes the store and
	 * returns null.
	 */
	public static String[] readRecord(int saveIndex, int infoType) {
		int slot = 0;

		if (infoType == 0) {
			return null;
		}
		if (saveIndex == 0) {
			slot = 1;
		} else {
			infoType -= 2;
			slot = infoType + (saveIndex - 1) * 4 + 2;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("HLWARPG16", true);
			int recordCount = rs.getNumRecords();
			if (recordCount == 0) {
				rs.closeRecordStore();
				return null;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(slots[slot]));
			DataInputStream dis = new DataInputStream(bais);
			Vector vec = new Vector();
			String tempString = "";
			// A stored string equal to "out" ends the list at that point.
			while (!tempString.equals("out")) {
				tempString = dis.readUTF();
				vec.addElement(tempString);
			}
			// The size is one less than the read count, which drops the "out" marker.
			String[] lines = new String[vec.size() - 1];
			for (byte i = 0; i < lines.length; i = (byte) (i + 1)) {
				lines[i] = ((String) vec.elementAt(i));
			}
			dis.close();
			dis = null;
			rs.closeRecordStore();
			return lines;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same slot mapping as readRecord and overwrites that record's bytes in place with
	 * setRecord.
	 */
	public static void writeRecord(int saveIndex, int infoType, String[] info) {
		int slot;
		if (saveIndex == 0) {
			slot = 1;
		} else {
			infoType -= 2;
			slot = infoType + (saveIndex - 1) * 4 + 2;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (byte i = 0; i < info.length; i = (byte) (i + 1)) {
				dos.writeUTF(info[i]);
			}
			dos.writeUTF("out");
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] buffer = baos.toByteArray();
		try {
			RecordStore rs = RecordStore.openRecordStore("HLWARPG16", true);
			rs.setRecord(slots[slot], buffer, 0, buffer.length);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the 14 record IDs as ints into the record whose ID is held in slots[0].
	 */
	private static void saveSlots() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
				dos.writeInt(slots[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] buffer = baos.toByteArray();
		try {
			RecordStore rs = RecordStore.openRecordStore("HLWARPG16", true);
			rs.setRecord(slots[0], buffer, 0, buffer.length);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
