/*
 * Loads rule data from binary logic and AI resource files into parallel arrays, then applies it to
 * sprites while the game runs. loadLogic fills the world's screen variables, the variable
 * registry, per-unit defaults, action motion tables and RuleEntry lists. loadAiLogic builds
 * GroupEntry lists and tags each sprite with a group index. Contact and hit events filter rules by
 * source and target, runRules checks each entry's condition through the shared props table, and
 * applyRuleEntry changes the subject sprite and writes computed values back by scope.
 * tryGroupMatch picks a random distance-matched group entry to drive an actor's animation.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

// 规则/逻辑加载器，负责解析逻辑文件与 AI 逻辑文件

public class LogicLoader {
	/**
	 * World whose entities, variables, player and state every rule reads and changes.
	 */
	private GameWorld world;

	/**
	 * Shared expression table: each setPropsFromExpr call reselects it, so a condition's result
	 * must be read before the next expression is loaded.
	 */
	public PropertyTable props = null;

	/**
	 * Parallel with variableTypes and indexed by variable index; the count also sizes each
	 * sprite's values array.
	 */
	public String[] variableNames = null;

	public byte[] variableTypes = null;

	/**
	 * The six action tables are parallel and indexed by action id, as used by unitActions and
	 * RuleEntry.actions.
	 */
	public short[] actionDx = null;

	public short[] actionDy = null;

	public short[] actionDvx = null;

	public short[] actionDvy = null;

	public boolean[] actionReverses = null;

	public short[] actionDurations = null;

	/**
	 * Rules in file order; both apply methods scan all of them, so several matching rules all run.
	 */
	private RuleEntry[] rules = null;

	/**
	 * The four unit tables are indexed by sprite type.
	 */
	private short[] unitActions = null;

	private short[] unitActionAnims = null;

	private boolean[] unitHasGravity = null;

	private byte[] unitLayers = null;

	/**
	 * The five stringRule arrays are parallel, one element per string rule.
	 */
	private short[] stringRuleUnits = null;

	private byte[] stringRuleParams = null;

	private String[] stringRuleVarNames = null;

	private String[] stringRuleConditions = null;

	private String[] stringRuleValueExprs = null;

	/**
	 * The four group arrays are parallel with the groups vector, so a sprite's aiGroupIndex
	 * selects one element in each.
	 */
	private short[] groupUnits = null;

	private short[] groupParams = null;

	private short[] groupMinDist = null;

	private short[] groupMaxDist = null;

	private Vector groups = null;

	public int ruleCount = 0;

	/**
	 * Decimal strings of group entry indices that passed the distance test, rebuilt on every
	 * tryGroupMatch call.
	 */
	public Vector matchedEntryIndices = new Vector();

	public LogicLoader(GameWorld world) {
		props = new PropertyTable();
		this.world = world;
		this.groups = new Vector();
	}

	/**
	 * Drops every loaded table; afterwards props and groups are null, so the loader must not be
	 * loaded or applied again.
	 */
	public void clear() {
		props = null;
		actionReverses = null;
		actionDvx = null;
		actionDvy = null;
		actionDx = null;
		actionDy = null;
		actionDurations = null;
		rules = null;
		unitActions = null;
		unitActionAnims = null;
		unitHasGravity = null;
		unitLayers = null;
		variableNames = null;
		stringRuleUnits = null;
		stringRuleParams = null;
		stringRuleVarNames = null;
		stringRuleConditions = null;
		stringRuleValueExprs = null;
		groupUnits = null;
		groupParams = null;
		groupMinDist = null;
		groupMaxDist = null;
		this.groups.removeAllElements();
		this.groups = null;
	}

	/**
	 * Reads one logic file in a fixed field order; any read error is printed and leaves the tables
	 * loaded up to that point.
	 */
	public void loadLogic(String path) {
		byte[] bytes = null;
		int len = 0;
		int unit = -1;
		// A path starting with '/' is resolved from the classpath root; a missing resource makes
		// the first read throw, which the catch reports.
		DataInputStream in = new DataInputStream(
				path.getClass().getResourceAsStream(path));
		try {

			// The screen variable block comes first in the stream and is consumed by screenVars
			// itself.
			this.world.screenVars.load(in);

			// Each variable is a short byte length, that many name bytes decoded with the platform
			// charset, then a type byte.
			int variableCount = in.readShort();
			this.variableNames = new String[variableCount];
			this.variableTypes = new byte[variableCount];
			for (int i = 0; i < variableCount; i++) {
				len = in.readShort();
				bytes = new byte[len];
				in.readFully(bytes);
				this.variableNames[i] = new String(bytes);
				this.variableTypes[i] = in.readByte();
			}

			// Every variable starts registered with the value "0" and its read type.
			for (int i = 0; i < this.variableNames.length; i++) {
				this.world.registerVariable(this.variableNames[i], "0", this.variableTypes[i]);
			}

			String varName = null;
			// Replaces each existing entity's values array with a fresh zeroed one sized to the
			// new variable count.
			for (int i = 0; i < this.world.entities.size(); i++)
				((Sprite) this.world.entities.elementAt(i)).values = new int[variableCount];

			// Per unit type: default action, default animation, gravity flag and layer.
			short unitCount = in.readShort();
			this.unitActions = new short[unitCount];
			this.unitActionAnims = new short[unitCount];
			this.unitHasGravity = new boolean[unitCount];
			this.unitLayers = new byte[unitCount];
			for (int i = 0; i < unitCount; i++) {
				this.unitActions[i] = in.readShort();
				this.unitActionAnims[i] = in.readShort();
				this.unitHasGravity[i] = in.readBoolean();
				this.unitLayers[i] = in.readByte();
			}

			// Per action: a length-prefixed name that is skipped, then dx, dy, dvx, dvy, reverse
			// flag and duration.
			int actionCount = in.readShort();

			int i = 0;
			this.actionDx = new short[actionCount];
			this.actionDy = new short[actionCount];
			this.actionDvx = new short[actionCount];
			this.actionDvy = new short[actionCount];
			this.actionReverses = new boolean[actionCount];
			this.actionDurations = new short[actionCount];
			for (int j = 0; j < actionCount; j++) {
				// The name is not kept; skipping its bytes keeps the stream aligned for the
				// numeric fields.
				in.skipBytes(in.readShort());
				this.actionDx[j] = in.readShort();
				this.actionDy[j] = in.readShort();
				this.actionDvx[j] = in.readShort();
				this.actionDvy[j] = in.readShort();
				this.actionReverses[j] = in.readBoolean();
				this.actionDurations[j] = in.readShort();
			}

			// Each rule has a header of hit flag, state check and source and destination unit,
			// param and state, then a short count of entries.
			short  count = in.readShort();
			this.rules = new RuleEntry[count];
			for (int j = 0; j < count; j++) {
				this.rules[j] = new RuleEntry();
				RuleEntry rule = this.rules[j];
				rule.hitRule = in.readBoolean();
				rule.stateCheck = in.readByte();
				rule.srcUnit = in.readShort();
				rule.srcParam = in.readByte();
				rule.srcState = in.readShort();
				rule.dstUnit = in.readShort();
				rule.dstParam = in.readByte();
				rule.dstState = in.readShort();
				int entryCount = in.readShort();
				rule.subjectUnits = new short[entryCount];
				rule.subjectParams = new byte[entryCount];
				rule.usesAction = new boolean[entryCount];
				rule.actions = new short[entryCount];
				rule.conditions = new String[entryCount];
				rule.alive = new boolean[entryCount];
				rule.hidden = new boolean[entryCount];
				rule.deferred = new boolean[entryCount];
				rule.flips = new byte[entryCount];
				rule.delays = new short[entryCount];
				rule.actionPriorities = new byte[entryCount];
				rule.playerUnits = new short[entryCount];
				rule.playerParams = new byte[entryCount];
				rule.varNames = new String[entryCount];
				rule.valueExprs = new String[entryCount];
				rule.kinds = new byte[entryCount];
				rule.gameStates = new byte[entryCount];
				rule.pathToPlayer = new byte[entryCount];
				rule.xs = new short[entryCount];
				rule.ys = new short[entryCount];
				rule.sequences = new Vector(entryCount);
				rule.keyFrames = new Vector(entryCount);
				for (int k = 0; k < entryCount; k++) {
					rule.subjectUnits[k] = in.readShort();
					rule.subjectParams[k] = in.readByte();
					rule.usesAction[k] = in.readBoolean();
					// The action id is present in the stream only when the flag is set; otherwise
					// actions[k] stays 0.
					if (rule.usesAction[k])
						rule.actions[k] = in.readShort();
					// Frame lists are stored as a count byte followed by two bytes per frame, so a
					// count of 3 reads 6 bytes.
					bytes = new byte[in.readByte() * 2];
					in.readFully(bytes);
					rule.sequences.addElement(bytes);
					len = in.readShort();
					bytes = new byte[len];
					in.readFully(bytes);
					rule.conditions[k] = new String(bytes);
					bytes = null;
					len = in.readShort();
					bytes = new byte[len];
					in.readFully(bytes);
					rule.varNames[k] = new String(bytes);
					bytes = null;
					len = in.readShort();
					bytes = new byte[len];
					in.readFully(bytes);
					rule.valueExprs[k] = new String(bytes);
					bytes = null;
					rule.kinds[k] = in.readByte();
					rule.alive[k] = in.readBoolean();
					rule.hidden[k] = in.readBoolean();
					rule.deferred[k] = in.readBoolean();
					rule.flips[k] = in.readByte();
					rule.delays[k] = in.readShort();
					rule.actionPriorities[k] = in.readByte();
					bytes = new byte[in.readByte() * 2];
					in.readFully(bytes);
					rule.keyFrames.addElement(bytes);
					rule.playerUnits[k] = in.readShort();
					rule.playerParams[k] = in.readByte();
					rule.gameStates[k] = in.readByte();
					rule.pathToPlayer[k] = in.readByte();
					rule.xs[k] = in.readShort();
					rule.ys[k] = in.readShort();
				}
			}

			// Initial stats: per unit, a list of variable name and short value pairs passed to
			// applyStats.
			count = in.readShort();
			for (i = 0; i < count; i++) {
				unit = in.readShort();
				int varCount = in.readShort();
				for (int j = 0; j < varCount; j++) {
					len = in.readShort();
					bytes = new byte[len];
					in.readFully(bytes);
					varName = new String(bytes);
					bytes = null;
					// The short is turned into its decimal text, for example 12 becomes "12".
					String value = String.valueOf(new StringBuffer().append(in.readShort()).toString());
					// For unit 0, a value saved in Rules.savedHeroValues replaces the file value
					// when the name is a registered variable.
					if ((unit == 0) && (Rules.savedHeroValues != null)) {
						int varIndex = this.world.variableIndexOf(varName);
						if (varIndex != -1)
							value = String.valueOf(Rules.savedHeroValues[varIndex]);
					}
					this.world.applyStats((short)unit, varName, value);
				}
			}
			in.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(new StringBuffer().append("Load Logic file Error:").append(e.toString())
					.toString());
		} finally {
			in = null;
		}
	}

	/**
	 * Reads AI groups, then assigns each current entity the index of the group that matches it;
	 * errors are printed only.
	 */
	public void loadAiLogic(String path) {
		int i = -1;
		DataInputStream in = null;
		in = new DataInputStream(
				path.getClass().getResourceAsStream(path));
		try {
			// Per group: unit, param byte, two distance shorts, then a short count of entries each
			// holding min and max distance, unit id, state id, frame list and delay.
			int groupCount = in.readShort();
			this.groupUnits = new short[groupCount];
			this.groupParams = new short[groupCount];
			this.groupMinDist = new short[groupCount];
			this.groupMaxDist = new short[groupCount];
			for (int j = 0; j < groupCount; j++) {
				this.groupUnits[j] = in.readShort();
				this.groupParams[j] = in.readByte();
				this.groupMaxDist[j] = in.readShort();
				this.groupMinDist[j] = in.readShort();
				int entryCount = in.readShort();
				GroupEntry group = new GroupEntry();
				this.groups.addElement(group);
				group.minDists = new short[entryCount];
				group.maxDists = new short[entryCount];
				group.unitIds = new short[entryCount];
				group.stateIds = new short[entryCount];
				group.delays = new short[entryCount];
				group.sequences = new Vector();
				for (int k = 0; k < entryCount; k++) {
					group.minDists[k] = in.readShort();
					group.maxDists[k] = in.readShort();
					group.unitIds[k] = in.readShort();
					group.stateIds[k] = in.readShort();
					byte[] bytes = new byte[in
							.readByte() * 2];
					in.readFully(bytes);
					group.sequences.addElement(bytes);
					group.delays[k] = in.readShort();
				}
			}
			Sprite sprite = null;
			// For each sprite, groups are visited in index order so the last matching group with a
			// param wins.
			for (int j = 0; j < this.world.entities.size(); j++) {
				sprite = (Sprite) this.world.entities
						.elementAt(j);
				for (i = 0; i < this.groupUnits.length; i++)
					if (this.groupParams[i] > -1) {
						if ((sprite.getType() == this.groupUnits[i])
								&& (sprite.params.length > 0)
								&& (sprite.params[this.world.paramSlot] == this.groupParams[i]))
							sprite.aiGroupIndex = ((short) i);
					} else if ((sprite.aiGroupIndex == -1)
							&& (sprite.getType() == this.groupUnits[i]))
						sprite.aiGroupIndex = ((short) i);
			}
			in.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("LoadAiLogic Error:")
					.append(e.toString()).toString());
		} finally {
			in = null;
		}
	}

	/**
	 * Sets a sprite's default action, animation, layer and gravity from its type's unit entry;
	 * types beyond the table are left unchanged.
	 */
	public void applyUnitState(Sprite sprite) {
		if (sprite.getType() >= this.unitActionAnims.length)
			return;
		short i = this.unitActions[sprite.getType()];
		// Only ids from 0 to 32766 are applied, so 32767 or a negative value means no default.
		if ((i < 32767) && (i > -1)) {
			sprite.setAction(i);
			sprite.setActionSteps(this.actionDurations[i]);
		}
		i = this.unitActionAnims[sprite.getType()];
		if ((i < 32767) && (i > -1))
			sprite.setActionAnim(i);

		sprite.layer = this.unitLayers[sprite.getType()];
		sprite.hasGravity = this.unitHasGravity[sprite.getType()];
	}

	/**
	 * Runs every non-hit rule whose source and target filters match; -1 for a unit or state and
	 * any negative param act as wildcards.
	 */
	public void applyContactRules(Sprite source, Sprite target) {
		int i = -1;
		for (i = 0; i < this.rules.length; i++) {
			RuleEntry rule = this.rules[i];
			// A param filter passes only when the sprite is the entity world.findEntity returns
			// for its type and that param; states are compared with animId only when stateCheck is
			// 1.
			if ((!rule.hitRule) && 
					(rule.srcUnit == source.getType() || rule.srcUnit == -1) &&
					((rule.srcParam <= -1) || (source.world.findEntity(source.getType(), rule.srcParam) == source)) && 
					((rule.stateCheck != 1)
					|| (rule.srcState == source.animId) || (rule.srcState == -1))
					&& ((rule.dstUnit == target.getType()) || (rule.dstUnit == -1)) && 
					((rule.dstParam <= -1) || (target.world.findEntity(target.getType(), rule.dstParam) == target)) && 
					((rule.stateCheck != 1) || (rule.dstState == target.animId) || (rule.dstState == -1)))
				runRules(source, target, rule, -1);
		}

	}

	/**
	 * Same filtering as applyContactRules but for hit rules, passing the hit kind so runRules can
	 * select entries.
	 */
	public void applyHitRules(Sprite source, Sprite target, int kind) {
		int i = -1;
		for (i = 0; i < this.rules.length; i++) {
			RuleEntry rule = this.rules[i];
			if (rule.hitRule && (rule.srcUnit == source.getType() || rule.srcUnit == -1) &&
					((rule.srcParam <= -1) || (source.world.findEntity(source.getType(), rule.srcParam) == source)) && 
					((rule.stateCheck != 1)
							|| (rule.srcState == source.animId) || (rule.srcState == -1))
							&& ((rule.dstUnit == target.getType()) || (rule.dstUnit == -1)) &&
							((rule.dstParam <= -1) || (target.world.findEntity(target.getType(), rule.dstParam) == target)) && 
							((rule.stateCheck != 1) || (rule.dstState == target.animId) || (rule.dstState == -1)))
				runRules(source, target, rule, kind);
		}
	}

	/**
	 * 选中表达式，并把其中引用的各变量当前值写入 props
	 */
	public void setPropsFromExpr(Sprite source, Sprite target, Sprite subject, String expr) {
		// Fills each key found in the expression: "H." from source, "P." from the map variables,
		// "S." from the screen variables and "E." from target, with the prefix compared
		// case-insensitively; for "e.hp" the value is target.getValue("hp").
		Enumeration keys = null;
		String key = "";
		String scope = "";
		this.props.select(expr);
		keys = this.props.entries.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if (key.indexOf(".") > -1) {
				scope = key.substring(0, key.indexOf("."));
				String varName = key.substring(key.indexOf(".") + 1, key.length());
				if (scope.toUpperCase().equals("H")) {
					if (source != null)
						this.props.put(key, String.valueOf(source.getValue(varName)));
				} else if (scope.toUpperCase().equals("P")) {//地图变量
					if (this.world.manager.vars != null)
						this.props.put(key, String.valueOf(this.world.manager.vars.getString(varName)));
				} else if (scope.toUpperCase().equals("S")) {//屏幕变量
					if (this.world.screenVars != null)
						this.props.put(key, String.valueOf(this.world.screenVars.getString(varName)));
				} else if (scope.toUpperCase().equals("E")) {
					if (target != null)
						this.props.put(key, String.valueOf(target.getValue(varName)));
				}
			} else {
				// A key without a dot is read from subject, so with a null subject it keeps
				// whatever select put there.
				scope = key;
				if (subject != null)
					this.props.put(scope, String.valueOf(subject.getValue(scope)));
			}
		}
	}

	/**
	 * Writes the table's result to the variable named by a scoped name, as an int when the
	 * variable's type is 0 and as a boolean otherwise; exceptions are printed and swallowed.
	 */
	public void setPropValue(Sprite sprite, String name, PropertyTable table) {
		try {
			String scope = "";
			String varName = "";
			if (name.indexOf(".") > -1) {
				scope = name.substring(0, name.indexOf("."));
				varName = name.substring(name
						.indexOf(".") + 1,
						name.length());
				// The "H" scope always writes to the world's current player, not to the sprite
				// argument.
				if (scope.toUpperCase().equals("H")) {
					if (this.world.player != null)
						if (this.world.player
							.getValueType(varName) == 0)
						this.world.player.setValue(
									varName,
									String.valueOf(table.getValue()));
						else
						this.world.player.setBoolValue(
									varName,
									table.isSet());
				} else if (scope.toUpperCase().equals("P")) {//地图
					if (this.world.manager.vars != null)
						if (this.world.manager.vars
								.getType(varName) == 0)
							this.world.manager.vars.setInt(
									varName, table.getValue());
						else
							this.world.manager.vars.setBoolean(
									varName, table.isSet());
				} else if (scope.toUpperCase().equals("S")) {//屏幕
					if (this.world.screenVars != null)
						if (this.world.screenVars.getType(varName) == 0)
							this.world.screenVars.setInt(
									varName, table.getValue());
						else
							this.world.screenVars.setBoolean(
									varName, table.isSet());
				} else if (scope.toUpperCase().equals("E")) {
					if (sprite != null) {
						if (sprite.getValueType(varName) == 0)
							sprite.setValue(varName,
									String.valueOf(table.getValue()));
						else
							sprite.setBoolValue(
									varName, table.isSet());
					}
				}
			} else {
				// An unscoped name is written to the given sprite.
				varName = name;
				if (sprite != null)
					if (sprite.getValueType(varName) == 0)
						sprite.setValue(varName,
								String.valueOf(table.getValue()));
					else
						sprite.setBoolValue(varName,
								table.isSet());
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("setPropValue:")
					.append(e.toString()).toString());
		}
	}

	/**
	 * Applies each entry of one matched rule to its subject when the entry's condition holds.
	 */
	private void runRules(Sprite source, Sprite target, RuleEntry rule, int kind) {
		Sprite subject = null;
		boolean passed = false;
		// For hits, a target whose layer is neither 0 nor 3 skips the whole rule.
		if ((kind > -1) && (target.layer != 0) && (target.layer != 3))
			return;
		int i = -1;
		for (i = 0; i < rule.subjectUnits.length; i++) {
			// With a hit kind, only entries whose kind equals it run; contact calls pass -1 and
			// run every entry.
			if ((rule.kinds[i] != kind) && (kind != -1))
				continue;
			// A negative subject unit makes the target the subject; a lookup that finds nothing
			// skips the entry.
			if (rule.subjectUnits[i] > -1)
				subject = this.world.findEntity(rule.subjectUnits[i], rule.subjectParams[i]);
			else
				subject = target;
			if (subject == null)
				continue;
			// A blank condition always passes; an evaluation exception counts as failure.
			if (rule.conditions[i].trim().length() > 0) {
				setPropsFromExpr(source, target, subject, rule.conditions[i]);
				try {
					passed = this.props.isSet();
				} catch (Exception e) {
					System.out.println(e.toString());
					passed = false;
				}
			} else {
				passed = true;
			}
			if (passed)
				applyRuleEntry(source, target, subject, rule, i, 0);
		}
	}

	/**
	 * Stage 0 applies state, position, player, game state, animation and delay changes before the
	 * value assignment; any other stage only performs the value assignment.
	 */
	public void applyRuleEntry(Sprite source, Sprite target, Sprite subject, RuleEntry rule, int index, int stage) {
		byte[] bytes = null;
		int i = 0;
		int[] frames = null;
		bytes = null;
		if (stage == 0) {
			// A negative entry delay, or a subject still waiting on a delay, leaves the subject
			// untouched.
			if ((rule.delays[index] < 0) || (subject.delay != 0)) {
				return;
			}
			subject.setAlive(rule.alive[index]);
			subject.setVisible(!rule.hidden[index]);

			// A flip value of 1 toggles the current mirroring instead of setting it.
			if (rule.flips[index] == 1) {
				subject.setMirrored( !subject.isMirrored() );
			}

			if (rule.xs[index] > -1) {
				subject.posX = rule.xs[index];
			}
			if (rule.ys[index] > -1)
				subject.posY = rule.ys[index];
			// With pathToPlayer 1, a path from the old player to the new one starts before control
			// switches.
			if (rule.playerUnits[index] != -1) {
				Sprite newPlayer = this.world.findEntity(rule.playerUnits[index], rule.playerParams[index]);
				if (newPlayer != null)
					if (rule.pathToPlayer[index] == 1) {
						this.world.startPath(this.world.player, newPlayer);
						this.world.setPlayer(newPlayer);
					} else {
						this.world.setPlayer(newPlayer);
					}
			}
			// Game states are stored plus one, so 0 means no change and 3 sets state 2.
			if (rule.gameStates[index] > 0) {
				this.world.setState((byte)(rule.gameStates[index] - 1));
			}
			// Frames are big-endian signed 16-bit values, so bytes 0x01 0x02 give 258.
			if (!rule.usesAction[index]) {
				bytes = (byte[])rule.sequences.elementAt(index);
				i = (short)(bytes.length / 2);
				frames = null;
				frames = new int[i];
				for (i = 0; i < frames.length; i++)
					frames[i] = (short)(
							bytes[(2 * i)] << 8 | (bytes[(2 * i + 1)] & 0xFF));
				if (frames.length > 0) {
					// Several frames play with the last one as the end frame; a single frame plays
					// only if it differs from the current animation.
					if (frames.length > 1)
						subject.playSequence(frames, frames[(frames.length - 1)]);
					else if (subject.animId != frames[0])
						subject.playSequence(frames, -1);
					// Resets the target's group state, not the subject's, so the target's next
					// tryGroupMatch does not wait for its own sequence.
					target.groupState = 0;
				}
			} else {
				// Steps are set from the action's duration before the action itself.
				subject.setActionSteps(this.actionDurations[rule.actions[index]]);
				subject.setAction(rule.actions[index]);
			}
			// The delay is copied even when zero, restarting the subject's delay timer.
			subject.delay = rule.delays[index];
			subject.delayTimer = 0;
			bytes = (byte[])rule.keyFrames.elementAt(index);
			// An empty key frame list keeps the subject's previous key frames.
			if (bytes.length > 0) {
				i = (short)(bytes.length / 2);
				frames = null;
				frames = new int[i];
				for (i = 0; i < frames.length; i++) {
					frames[i] = (short)(bytes[(2 * i)] << 8 | (bytes[(2 * i + 1)] & 0xFF));
				}
				subject.keyFrames = frames;
			}
			// A deferred entry with a positive delay stores its whole context on the subject and
			// returns before the value expression runs.
			if ((subject.delay > 0) && (rule.deferred[index])) {
				subject.deferredSource = source;
				subject.deferredTarget = target;
				subject.deferredSubject = subject;
				subject.deferredRule = rule;
				subject.deferredIndex = index;
				return;
			}
		}
		// An empty value expression means the entry assigns no variable.
		if (rule.valueExprs[index].length() > 0) {
			setPropsFromExpr(source, target, subject, rule.valueExprs[index]);
			setPropValue(subject, rule.varNames[index], this.props);
		}
	}

	/**
	 * Evaluates string rules for one sprite, writing the value expression to the named variable
	 * when the condition holds.
	 */
	public void applyStringRules(Sprite sprite) {
		if (this.stringRuleUnits == null)
			return;
		int i = -1;
		int unit = 0;
		String condition = "";
		String valueExpr = "";
		for (i = 0; i < this.stringRuleUnits.length; i++) {
			unit = this.stringRuleUnits[i];
			int param = this.stringRuleParams[i];
			// A rule matches the sprite's type and, unless its param is -1, the value at
			// params[paramSlot].
			if ((unit != sprite.getType()) || ((param != -1) && (param != sprite.params[this.world.paramSlot])))
				continue;
			String varName = this.stringRuleVarNames[i];
			condition = this.stringRuleConditions[i];
			valueExpr = this.stringRuleValueExprs[i];
			// Only the sprite is passed as source, so "H." keys read it while "E." and unscoped
			// keys are not filled.
			setPropsFromExpr(sprite, null, null, condition);
			try {
				if (this.props.isSet()) {
					setPropsFromExpr(sprite, null, null, valueExpr);
					setPropValue(sprite, varName, this.props);
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * Drives an AI actor from its group: picks a random entry in distance range and plays its
	 * sequence if the target's state, type and bounds also match.
	 */
	public void tryGroupMatch(Sprite target, Sprite actor) {
		if (actor.aiGroupIndex == -1)
			return;
		int i = 0;
		int[] frames = null;
		byte[] bytes = null;
		// While groupState is 0, the actor waits until its sequence is done and its animation has
		// ended.
		if ((actor.groupState == 0) && ((!actor.sequenceDone) || (!actor.isAnimEnd())))
			return;
		actor.groupState = 1;// 播完后置标记
		GroupEntry group = (GroupEntry)this.groups.elementAt(actor.aiGroupIndex);
		int count = group.minDists.length;
		int minDist = 0;
		int maxDist = 0;
		int n = 0;
		this.matchedEntryIndices.removeAllElements();
		// Distance is horizontal only; -1 disables either bound. Example: min 10, max 50, actor at
		// 100: a target at 130 (distance 30) passes, one at 40 (distance 60) fails.
		for (i = 0; i < count; i++) {
			minDist = group.minDists[i];
			maxDist = group.maxDists[i];
			n = target.posX - actor.posX;
			if (n < 0)
				n = -n;
			if (((minDist > -1) && (n < minDist)) ||
					((maxDist > -1) && (n > maxDist)))
				continue;
			this.matchedEntryIndices.addElement(new StringBuffer().append(i).toString());
		}

		count = this.matchedEntryIndices.size();
		if (count <= 0)
			return;

		// If the chosen entry then fails its checks, groupState stays 1, so the next call picks
		// again without waiting.
		i = DataUtil.randomRange(0, count - 1);
		n = Integer.parseInt((String)this.matchedEntryIndices.elementAt(i));
		if (((group.stateIds[n] == -1) || (target.animId == group.stateIds[n])) && 
				(target.getType() == group.unitIds[n]) && 
				(DataUtil.intersects(target.getBounds(), actor.getArea()))) {

			// Types 72 and 70 mirror when the target is to the right; all other types mirror when
			// the target is at or left of the actor.
			if ((actor.getType() == 72) || (actor.getType() == 70)) {
				if (target.posX > actor.posX)
					actor.setMirrored(true);
				else
					actor.setMirrored(false);
			} else if (target.posX > actor.posX){
				actor.setMirrored(false);
			}
			else
				actor.setMirrored(true);

			// With a positive delay and an ended animation, the delay is set only when the actor
			// has none pending; a pending delay returns before any sequence plays.
			if (group.delays[n] > 0) {
				if (actor.isAnimEnd()) {
					if (group.delays[n] < 0)
						return;
					if (actor.delay != 0)
						return;
					actor.delay = group.delays[n];
					actor.delayTimer = 0;
				}
			}

			// Frame bytes decode as in applyRuleEntry: big-endian signed 16-bit pairs.
			bytes = (byte[])group.sequences.elementAt(n);
			i = (short)(bytes.length / 2);
			frames = null;
			frames = new int[i];
			for (i = 0; i < frames.length; i++)
				frames[i] = (short)( bytes[(2 * i)] << 8 | (bytes[(2 * i + 1)] & 0xFF) );
			if (frames.length > 0) {
				if (frames.length > 1)
					actor.playSequence(frames, frames[(frames.length - 1)]);
				else if (actor.animId != frames[0])
					actor.playSequence(frames, -1);

				// groupState returns to 0 only when a non-empty sequence plays, making the next
				// call wait for it to finish.
				actor.resetAndSetFlag(4);
				actor.groupState = 0;
			}
		}
	}
}

// 规则条目
class RuleEntry {
	/**
	 * Selects the rule for applyHitRules when true and for applyContactRules when false.
	 */
	public boolean hitRule;

	/**
	 * Only the value 1 makes the source and destination states count.
	 */
	public byte stateCheck;

	/**
	 * -1 matches any source type.
	 */
	public short srcUnit;

	/**
	 * Any negative value matches any source sprite of the type.
	 */
	public byte srcParam;

	public short srcState;// 状态ID

	public short dstUnit;

	public byte dstParam;

	public short dstState;// 状态ID

	/**
	 * This and the other per-entry arrays are parallel, one element per entry.
	 */
	public short[] subjectUnits;

	public byte[] subjectParams;

	public boolean[] usesAction;

	public short[] actions;

	public String[] conditions;

	public boolean[] alive;

	public boolean[] hidden;

	public boolean[] deferred;

	/**
	 * 1 toggles the subject's mirroring.
	 */
	public byte[] flips;

	/**
	 * A negative value blocks the entry; a positive one is copied to the subject as its wait.
	 */
	public short[] delays;

	public byte[] actionPriorities;

	public short[] playerUnits;

	public byte[] playerParams;

	public String[] varNames;

	public String[] valueExprs;

	/**
	 * Entry kind compared with the hit kind in runRules.
	 */
	public byte[] kinds;

	/**
	 * Stored plus one; 0 leaves the game state alone.
	 */
	public byte[] gameStates;

	public byte[] pathToPlayer;

	/**
	 * With ys, a target position; -1 keeps the current coordinate.
	 */
	public short[] xs;

	public short[] ys;

	/**
	 * byte[] frame lists of big-endian 16-bit values, one per entry.
	 */
	public Vector sequences;

	public Vector keyFrames;
}

// 分组条目
class GroupEntry {
	/**
	 * Entries are parallel across these arrays; a negative distance disables that bound.
	 */
	public short[] minDists;

	public short[] maxDists;

	public short[] unitIds;

	public short[] stateIds;// state, -1 for any

	public short[] delays;

	/**
	 * byte[] frame lists of big-endian 16-bit values, one per entry.
	 */
	public Vector sequences;
}
