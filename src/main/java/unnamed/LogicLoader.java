package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

// 规则/逻辑加载器，负责解析逻辑文件与 AI 逻辑文件

public class LogicLoader {
	private GameWorld context;

	public PropertyTable props = null;

	public String[] names = null;

	public byte[] nameTypes = null;

	public short[] unitFlagsA = null;

	public short[] unitFlagsM = null;

	public short[] unitFlagsL = null;

	public short[] unitFlagsH = null;

	public boolean[] unitFlagsI = null;

	public short[] unitFlagsE = null;

	private RuleEntry[] rules = null;

	private short[] entryTargets = null;

	private short[] entryValues = null;

	private boolean[] entryFlags = null;

	private byte[] entryKinds = null;

	private short[] stringRuleIds = null;

	private byte[] stringRuleSides = null;

	private String[] stringRuleKeys = null;

	private String[] stringRuleValues = null;

	private String[] stringRuleExtras = null;

	private short[] groupIds = null;

	private short[] groupKinds = null;

	private short[] groupMinDist = null;

	private short[] groupMaxDist = null;

	private Vector groups = null;

	public int ruleCount = 0;

	public Vector matchedIds = new Vector();

	public LogicLoader(GameWorld context) {
		props = new PropertyTable();
		this.context = context;
		this.groups = new Vector();
	}

	public void clear() {
		props = null;
		unitFlagsI = null;
		unitFlagsL = null;
		unitFlagsH = null;
		unitFlagsA = null;
		unitFlagsM = null;
		unitFlagsE = null;
		rules = null;
		entryTargets = null;
		entryValues = null;
		entryFlags = null;
		entryKinds = null;
		names = null;
		stringRuleIds = null;
		stringRuleSides = null;
		stringRuleKeys = null;
		stringRuleValues = null;
		stringRuleExtras = null;
		groupIds = null;
		groupKinds = null;
		groupMinDist = null;
		groupMaxDist = null;
		this.groups.removeAllElements();
		this.groups = null;
	}

	public void loadLogic(String paramString) {
		byte[] arrayOfByte = null;
		int i = -1;
		int j = 0;
		String str = "";
		int k = -1;
		DataInputStream localDataInputStream = new DataInputStream(
				paramString.getClass().getResourceAsStream(paramString));
		try {

			this.context.shakeController.load(localDataInputStream);

			int staNum = localDataInputStream.readShort();
			this.names = new String[staNum];
			this.nameTypes = new byte[staNum];
			for (int m = 0; m < staNum; m++) {
				j = localDataInputStream.readShort();
				arrayOfByte = new byte[j];
				localDataInputStream.readFully(arrayOfByte);
				this.names[m] = new String(arrayOfByte);
				this.nameTypes[m] = localDataInputStream.readByte();
			}

			for (int m = 0; m < this.names.length; m++) {
				this.context.registerScript(this.names[m], "0", this.nameTypes[m]);
			}

			String targetName = null;
			for (int m = 0; m < this.context.entities.size(); m++)
				((Sprite) this.context.entities.elementAt(m)).values = new int[staNum];

			short entryNum = localDataInputStream.readShort();
			this.entryTargets = new short[entryNum];
			this.entryValues = new short[entryNum];
			this.entryFlags = new boolean[entryNum];
			this.entryKinds = new byte[entryNum];
			for (int m = 0; m < entryNum; m++) {
				this.entryTargets[m] = localDataInputStream.readShort();
				this.entryValues[m] = localDataInputStream.readShort();
				this.entryFlags[m] = localDataInputStream.readBoolean();
				this.entryKinds[m] = localDataInputStream.readByte();
			}

			int unitNum = localDataInputStream.readShort();

			int m = 0;
			this.unitFlagsA = new short[unitNum];
			this.unitFlagsM = new short[unitNum];
			this.unitFlagsL = new short[unitNum];
			this.unitFlagsH = new short[unitNum];
			this.unitFlagsI = new boolean[unitNum];
			this.unitFlagsE = new short[unitNum];
			for (int i1 = 0; i1 < unitNum; i1++) {
				localDataInputStream.skipBytes(localDataInputStream.readShort());
				this.unitFlagsA[i1] = localDataInputStream.readShort();
				this.unitFlagsM[i1] = localDataInputStream.readShort();
				this.unitFlagsL[i1] = localDataInputStream.readShort();
				this.unitFlagsH[i1] = localDataInputStream.readShort();
				this.unitFlagsI[i1] = localDataInputStream.readBoolean();
				this.unitFlagsE[i1] = localDataInputStream.readShort();
			}

			short  ruleCount = localDataInputStream.readShort();
			this.rules = new RuleEntry[ruleCount];
			Object b = null;
			for (int i2 = 0; i2 < ruleCount; i2++) {
				this.rules[i2] = new RuleEntry();
				RuleEntry rule = this.rules[i2];
				rule.negated = localDataInputStream.readBoolean();
				rule.conditionType = localDataInputStream.readByte();
				rule.srcUnit = localDataInputStream.readShort();
				rule.srcIndex = localDataInputStream.readByte();
				rule.srcState = localDataInputStream.readShort();
				rule.dstUnit = localDataInputStream.readShort();
				rule.dstIndex = localDataInputStream.readByte();
				rule.dstState = localDataInputStream.readShort();
				int i3 = localDataInputStream.readShort();
				rule.actionIds = new short[i3];
				rule.actionKinds = new byte[i3];
				rule.actionFlags = new boolean[i3];
				rule.actionParams = new short[i3];
				rule.actionExprs = new String[i3];
				rule.actionBools = new boolean[i3];
				rule.actionResets = new boolean[i3];
				rule.actionRepeats = new boolean[i3];
				rule.actionModes = new byte[i3];
				rule.actionStates = new short[i3];
				rule.actionPriorities = new byte[i3];
				rule.actionTargets = new short[i3];
				rule.actionSides = new byte[i3];
				rule.actionDescs = new String[i3];
				rule.actionHandlers = new String[i3];
				rule.actionUnits = new byte[i3];
				rule.actionLayers = new byte[i3];
				rule.actionIndices = new byte[i3];
				rule.actionEffects = new short[i3];
				rule.actionDelays = new short[i3];
				rule.actionMasks = new Vector(i3);
				rule.actionSteps = new Vector(i3);
				for (int i4 = 0; i4 < i3; i4++) {
					rule.actionIds[i4] = localDataInputStream.readShort();
					rule.actionKinds[i4] = localDataInputStream.readByte();
					rule.actionFlags[i4] = localDataInputStream.readBoolean();
					if (rule.actionFlags[i4])
						rule.actionParams[i4] = localDataInputStream.readShort();
					arrayOfByte = new byte[localDataInputStream.readByte() * 2];
					localDataInputStream.readFully(arrayOfByte);
					rule.actionMasks.addElement(arrayOfByte);
					j = localDataInputStream.readShort();
					arrayOfByte = new byte[j];
					localDataInputStream.readFully(arrayOfByte);
					rule.actionExprs[i4] = new String(arrayOfByte);
					arrayOfByte = (byte[]) null;
					j = localDataInputStream.readShort();
					arrayOfByte = new byte[j];
					localDataInputStream.readFully(arrayOfByte);
					rule.actionDescs[i4] = new String(arrayOfByte);
					arrayOfByte = (byte[]) null;
					j = localDataInputStream.readShort();
					arrayOfByte = new byte[j];
					localDataInputStream.readFully(arrayOfByte);
					rule.actionHandlers[i4] = new String(arrayOfByte);
					arrayOfByte = (byte[]) null;
					rule.actionUnits[i4] = localDataInputStream.readByte();
					rule.actionBools[i4] = localDataInputStream.readBoolean();
					rule.actionResets[i4] = localDataInputStream.readBoolean();
					rule.actionRepeats[i4] = localDataInputStream.readBoolean();
					rule.actionModes[i4] = localDataInputStream.readByte();
					rule.actionStates[i4] = localDataInputStream.readShort();
					rule.actionPriorities[i4] = localDataInputStream.readByte();
					arrayOfByte = new byte[localDataInputStream.readByte() * 2];
					localDataInputStream.readFully(arrayOfByte);
					rule.actionSteps.addElement(arrayOfByte);
					rule.actionTargets[i4] = localDataInputStream.readShort();
					rule.actionSides[i4] = localDataInputStream.readByte();
					rule.actionLayers[i4] = localDataInputStream.readByte();
					rule.actionIndices[i4] = localDataInputStream.readByte();
					rule.actionEffects[i4] = localDataInputStream.readShort();
					rule.actionDelays[i4] = localDataInputStream.readShort();
				}
			}

			ruleCount = localDataInputStream.readShort();
			for (m = 0; m < ruleCount; m++) {
				k = localDataInputStream.readShort();
				int i2 = localDataInputStream.readShort();
				for (int i3 = 0; i3 < i2; i3++) {
					j = localDataInputStream.readShort();
					arrayOfByte = new byte[j];
					localDataInputStream.readFully(arrayOfByte);
					targetName = new String(arrayOfByte);
					arrayOfByte = (byte[]) null;
					String str2 = String.valueOf(new StringBuffer().append(localDataInputStream.readShort()).toString());
					if ((k == 0) && (Rules.savedHeroValues != null)) {
						int k2 = this.context.scriptIndexOf(targetName);
						if (k2 != -1)
							str2 = String.valueOf(Rules.savedHeroValues[k2]);
					}
					this.context.applyStats((short)k, targetName, str2);
				}
			}
			localDataInputStream.close();
			return;
		} catch (Exception localException) {
			localException.printStackTrace();
			System.out.println(new StringBuffer().append("Load Logic file Error:").append(localException.toString())
					.toString());
		} finally {
			localDataInputStream = null;
		}
	}

	public void loadAiLogic(String paramString) {
		int i = -1;
		int j = -1;
		int k = -1;
		DataInputStream localDataInputStream = (DataInputStream)null;
		localDataInputStream = new DataInputStream(
				paramString.getClass().getResourceAsStream(paramString));
		try {
			int i1 = localDataInputStream.readShort();
			this.groupIds = new short[i1];
			this.groupKinds = new short[i1];
			this.groupMinDist = new short[i1];
			this.groupMaxDist = new short[i1];
			for (int i2 = 0; i2 < i1; i2++) {
				this.groupIds[i2] = localDataInputStream.readShort();
				this.groupKinds[i2] = localDataInputStream.readByte();
				this.groupMaxDist[i2] = localDataInputStream.readShort();
				this.groupMinDist[i2] = localDataInputStream.readShort();
				int i3 = localDataInputStream.readShort();
				GroupEntry group = new GroupEntry();
				this.groups.addElement(group);
				group.lows = new short[i3];
				group.highs = new short[i3];
				group.unitIds = new short[i3];
				group.stateIds = new short[i3];
				group.actionIds = new short[i3];
				group.steps = new Vector();
				for (int i4 = 0; i4 < i3; i4++) {
					group.lows[i4] = localDataInputStream.readShort();
					group.highs[i4] = localDataInputStream.readShort();
					group.unitIds[i4] = localDataInputStream.readShort();
					group.stateIds[i4] = localDataInputStream.readShort();
					byte[] arrayOfByte = new byte[localDataInputStream
							.readByte() * 2];
					localDataInputStream.readFully(arrayOfByte);
					group.steps.addElement(arrayOfByte);
					group.actionIds[i4] = localDataInputStream.readShort();
				}
			}
			Sprite localSprite = null;
			for (int i2 = 0; i2 < this.context.entities.size(); i2++) {
				localSprite = (Sprite) this.context.entities
						.elementAt(i2);
				for (i = 0; i < this.groupIds.length; i++)
					if (this.groupKinds[i] > -1) {
						if ((localSprite.getAnimState() == this.groupIds[i])
								&& (localSprite.params.length > 0)
								&& (localSprite.params[this.context.currentLayer] == this.groupKinds[i]))
							localSprite.aiGroupIndex = ((short) i);
					} else if ((localSprite.aiGroupIndex == -1)
							&& (localSprite.getAnimState() == this.groupIds[i]))
						localSprite.aiGroupIndex = ((short) i);
			}
			localDataInputStream.close();
		} catch (Exception localException) {
			System.out.println(new StringBuffer().append("LoadAiLogic Error:")
					.append(localException.toString()).toString());
		} finally {
			localDataInputStream = null;
		}
	}

	public void applyUnitState(Sprite sprite) {
		if (sprite.getAnimState() >= this.entryValues.length)
			return;
		short i = this.entryTargets[sprite.getAnimState()];
		if ((i < 32767) && (i > -1)) {
			sprite.setAction(i);
			sprite.setHitBox(this.unitFlagsE[i]);
		}
		i = this.entryValues[sprite.getAnimState()];
		if ((i < 32767) && (i > -1))
			sprite.setDelay(i);

		sprite.layer = (byte) this.entryKinds[sprite.getAnimState()];
		sprite.canMove = this.entryFlags[sprite.getAnimState()];
	}

	public void applyRulesForward(Sprite source, Sprite target) {
		int i = -1;
		for (i = 0; i < this.rules.length; i++) {
			RuleEntry rule = this.rules[i];
			if ((!rule.negated) && 
					(rule.srcUnit == source.getAnimState() || rule.srcUnit == -1) &&
					((rule.srcIndex <= -1) || (source.map.findEntity(source.getAnimState(), rule.srcIndex) == source)) && 
					((rule.conditionType != 1)
					|| (rule.srcState == source.state) || (rule.srcState == -1))
					&& ((rule.dstUnit == target.getAnimState()) || (rule.dstUnit == -1)) && 
					((rule.dstIndex <= -1) || (target.map.findEntity(target.getAnimState(), rule.dstIndex) == target)) && 
					((rule.conditionType != 1) || (rule.dstState == target.state) || (rule.dstState == -1)))
				runRules(source, target, rule, -1);
		}

	}

	public void applyRulesReverse(Sprite source, Sprite target, int paramInt) {
		int i = -1;
		for (i = 0; i < this.rules.length; i++) {
			RuleEntry rule = this.rules[i];
			if (rule.negated && (rule.srcUnit == source.getAnimState() || rule.srcUnit == -1) &&
					((rule.srcIndex <= -1) || (source.map.findEntity(source.getAnimState(), rule.srcIndex) == source)) && 
					((rule.conditionType != 1)
							|| (rule.srcState == source.state) || (rule.srcState == -1))
							&& ((rule.dstUnit == target.getAnimState()) || (rule.dstUnit == -1)) &&
							((rule.dstIndex <= -1) || (target.map.findEntity(target.getAnimState(), rule.dstIndex) == target)) && 
							((rule.conditionType != 1) || (rule.dstState == target.state) || (rule.dstState == -1)))
				runRules(source, target, rule, paramInt);
		}
	}

	/**
	 * 选中表达式，并把其中引用的各变量当前值写入 props
	 */
	public void setPropsFromExpr(Sprite source, Sprite target, Sprite subject, String paramString) {
		Enumeration localObject = null;
		String str1 = "";
		String str2 = "";
		this.props.select(paramString);
		localObject = this.props.entries.keys();
		while (((Enumeration) localObject).hasMoreElements()) {
			str1 = (String) ((Enumeration) localObject).nextElement();
			if (str1.indexOf(".") > -1) {
				str2 = str1.substring(0, str1.indexOf("."));
				String str3 = str1.substring(str1.indexOf(".") + 1, str1.length());
				if (str2.toUpperCase().equals("H")) {
					if (source != null)
						this.props.put(str1, String.valueOf(source.getValue(str3)));
				} else if (str2.toUpperCase().equals("P")) {//地图变量
					if (this.context.control.vars != null)
						this.props.put(str1, String.valueOf(this.context.control.vars.getString(str3)));
				} else if (str2.toUpperCase().equals("S")) {//屏幕变量
					if (this.context.shakeController != null)
						this.props.put(str1, String.valueOf(this.context.shakeController.getString(str3)));
				} else if (str2.toUpperCase().equals("E")) {
					if (target != null)
						this.props.put(str1, String.valueOf(target.getValue(str3)));
				}
			} else {
				str2 = str1;
				if (subject != null)
					this.props.put(str2, String.valueOf(subject.getValue(str2)));
			}
		}
	}

	public void setPropValue(Sprite sprite, String paramString, PropertyTable table) {
		try {
			String str1 = "";
			String str2 = "";
			String localObject = "";
			if (paramString.indexOf(".") > -1) {
				str1 = paramString.substring(0, paramString.indexOf("."));
				localObject = paramString.substring(paramString
						.indexOf(".") + 1,
						paramString.length());
				if (str1.toUpperCase().equals("H")) {
					if (this.context.player != null)
						if (this.context.player
							.getByteValue((String) localObject) == 0)
						this.context.player.setValue(
									(String) localObject,
									String.valueOf(table.getValue()));
						else
						this.context.player.setBoolValue(
									(String) localObject,
									table.isSet());
				} else if (str1.toUpperCase().equals("P")) {//地图
					if (this.context.control.vars != null)
						if (this.context.control.vars
								.getType((String) localObject) == 0)
							this.context.control.vars.setInt(
									(String) localObject, table.getValue());
						else
							this.context.control.vars.setBoolean(
									(String) localObject, table.isSet());
				} else if (str1.toUpperCase().equals("S")) {//屏幕
					if (this.context.shakeController != null)
						if (this.context.shakeController.getType((String) localObject) == 0)
							this.context.shakeController.setInt(
									(String) localObject, table.getValue());
						else
							this.context.shakeController.setBoolean(
									(String) localObject, table.isSet());
				} else if (str1.toUpperCase().equals("E")) {
					if (sprite != null) {
						if (sprite.getByteValue((String) localObject) == 0)
							sprite.setValue((String) localObject,
									String.valueOf(table.getValue()));
						else
							sprite.setBoolValue(
									(String) localObject, table.isSet());
					}
				}
			} else {
				localObject = paramString;
				if (sprite != null)
					if (sprite.getByteValue((String) localObject) == 0)
						sprite.setValue((String) localObject,
								String.valueOf(table.getValue()));
					else
						sprite.setBoolValue((String) localObject,
								table.isSet());
			}
		} catch (Exception localException1) {
			System.out.println(new StringBuffer().append("setPropValue:")
					.append(localException1.toString()).toString());
		}
	}

	private void runRules(Sprite source, Sprite target, RuleEntry rule, int paramInt) {
		Sprite subject = null;
		boolean bool = false;
		if ((paramInt > -1) && (target.layer != 0) && (target.layer != 3))
			return;
		int i = -1;
		for (i = 0; i < rule.actionIds.length; i++) {
			if ((rule.actionUnits[i] != paramInt) && (paramInt != -1))
				continue;
			if (rule.actionIds[i] > -1)
				subject = this.context.findEntity(rule.actionIds[i], rule.actionKinds[i]);
			else
				subject = target;
			if (subject == null)
				continue;
			if (rule.actionExprs[i].trim().length() > 0) {
				setPropsFromExpr(source, target, subject, rule.actionExprs[i]);
				try {
					bool = this.props.isSet();
				} catch (Exception localException) {
					System.out.println(localException.toString());
					bool = false;
				}
			} else {
				bool = true;
			}
			if (bool)
				applyRuleEntry(source, target, subject, rule, i, 0);
		}
	}

	public void applyRuleEntry(Sprite source, Sprite target, Sprite subject, RuleEntry rule, int paramInt1, int paramInt2) {
		byte[] arrayOfByte = null;
		int i = 0;
		int[] arrayOfInt = (int[])null;
		arrayOfByte = (byte[])null;
		if (paramInt2 == 0) {
			if ((rule.actionStates[paramInt1] < 0) || (subject.hitCount != 0)) {
				return;
			}
			subject.setAlive(rule.actionBools[paramInt1]);
			subject.setVisible(!rule.actionResets[paramInt1]);

			if (rule.actionModes[paramInt1] == 1) {
				subject.setMirrored( !subject.isMirrored() );
			}

			if (rule.actionEffects[paramInt1] > -1) {
				subject.posX = rule.actionEffects[paramInt1];
			}
			if (rule.actionDelays[paramInt1] > -1)
				subject.posY = rule.actionDelays[paramInt1];
			if (rule.actionTargets[paramInt1] != -1) {
				Sprite newPlayer = this.context.findEntity(rule.actionTargets[paramInt1], rule.actionSides[paramInt1]);
				if (newPlayer != null)
					if (rule.actionIndices[paramInt1] == 1) {
						this.context.startPath(this.context.player, newPlayer);
						this.context.setPlayer(newPlayer);
					} else {
						this.context.setPlayer(newPlayer);
					}
			}
			if (rule.actionLayers[paramInt1] > 0) {
				this.context.setState((byte)(rule.actionLayers[paramInt1] - 1));
			}
			if (!rule.actionFlags[paramInt1]) {
				arrayOfByte = (byte[])rule.actionMasks.elementAt(paramInt1);
				i = (short)(arrayOfByte.length / 2);
				arrayOfInt = (int[])null;
				arrayOfInt = new int[i];
				for (i = 0; i < arrayOfInt.length; i++)
					arrayOfInt[i] = (short)(
							arrayOfByte[(2 * i)] << 8 | (arrayOfByte[(2 * i + 1)] & 0xFF));
				if (arrayOfInt.length > 0) {
					if (arrayOfInt.length > 1)
						subject.playSequence(arrayOfInt, arrayOfInt[(arrayOfInt.length - 1)]);
					else if (subject.state != arrayOfInt[0])
						subject.playSequence(arrayOfInt, -1);
					target.groupId = 0;
				}
			} else {
				subject.setHitBox(this.unitFlagsE[rule.actionParams[paramInt1]]);
				subject.setAction(rule.actionParams[paramInt1]);
			}
			subject.hitCount = rule.actionStates[paramInt1];
			subject.hitTimer = 0;
			arrayOfByte = (byte[])rule.actionSteps.elementAt(paramInt1);
			if (arrayOfByte.length > 0) {
				i = (short)(arrayOfByte.length / 2);
				arrayOfInt = (int[])null;
				arrayOfInt = new int[i];
				for (i = 0; i < arrayOfInt.length; i++) {
					arrayOfInt[i] = (short)(arrayOfByte[(2 * i)] << 8 | (arrayOfByte[(2 * i + 1)] & 0xFF));
				}
				subject.keyFrames = arrayOfInt;
			}
			if ((subject.hitCount > 0) && (rule.actionRepeats[paramInt1])) {
				subject.nextA = source;
				subject.nextB = target;
				subject.nextC = subject;
				subject.effect = rule;
				subject.effectIndex = paramInt1;
				return;
			}
		}
		if (rule.actionHandlers[paramInt1].length() > 0) {
			setPropsFromExpr(source, target, subject, rule.actionHandlers[paramInt1]);
			setPropValue(subject, rule.actionDescs[paramInt1], this.props);
		}
	}

	public void applyStringRules(Sprite sprite) {
		if (this.stringRuleIds == null)
			return;
		int i = -1;
		int j = 0;
		String str1 = "";
		String str2 = "";
		String str3 = "";
		for (i = 0; i < this.stringRuleIds.length; i++) {
			j = this.stringRuleIds[i];
			int k = this.stringRuleSides[i];
			if ((j != sprite.getAnimState()) || ((k != -1) && (k != sprite.params[this.context.currentLayer])))
				continue;
			String str4 = this.stringRuleKeys[i];
			str1 = this.stringRuleValues[i];
			str2 = this.stringRuleExtras[i];
			setPropsFromExpr(sprite, null, null, str1);
			try {
				if (this.props.isSet()) {
					setPropsFromExpr(sprite, null, null, str2);
					setPropValue(sprite, str4, this.props);
				}
			} catch (Exception localException) {
				System.out.println(localException.toString());
			}
		}
	}

	public void tryGroupMatch(Sprite target, Sprite actor) {
		if (actor.aiGroupIndex == -1)
			return;
		int i = 0;
		int[] arrayOfInt = (int[])null;
		byte[] arrayOfByte = (byte[])null;
		if ((actor.groupId == 0) && ((!actor.playing) || (!actor.isAnimEnd())))
			return;
		actor.groupId = 1;// 播完后置标记
		GroupEntry group = (GroupEntry)this.groups.elementAt(actor.aiGroupIndex);
		int j = group.lows.length;
		int k = 0;
		int m = 0;
		int n = 0;
		int i1 = 0;
		this.matchedIds.removeAllElements();
		for (i = 0; i < j; i++) {
			k = group.lows[i];
			m = group.highs[i];
			n = target.posX - actor.posX;
			if (n < 0)
				n = -n;
			if (((k > -1) && (n < k)) ||
					((m > -1) && (n > m)))
				continue;
			this.matchedIds.addElement(new StringBuffer().append(i).toString());
		}

		j = this.matchedIds.size();
		if (j <= 0)
			return;

		i = DataUtil.randomRange(0, j - 1);
		n = Integer.parseInt((String)this.matchedIds.elementAt(i));
		if (((group.stateIds[n] == -1) || (target.state == group.stateIds[n])) && 
				(target.getAnimState() == group.unitIds[n]) && 
				(DataUtil.intersects(target.getBounds(), actor.getBoundsC()))) {

			if ((actor.getAnimState() == 72) || (actor.getAnimState() == 70)) {
				if (target.posX > actor.posX)
					actor.setMirrored(true);
				else
					actor.setMirrored(false);
			} else if (target.posX > actor.posX){
				actor.setMirrored(false);
			}
			else
				actor.setMirrored(true);

			if (group.actionIds[n] > 0) {
				if (actor.isAnimEnd()) {
					if (group.actionIds[n] < 0)
						return;
					if (actor.hitCount != 0)
						return;
					actor.hitCount = group.actionIds[n];
					actor.hitTimer = 0;
				}
			}

			arrayOfByte = (byte[])group.steps.elementAt(n);
			i = (short)(arrayOfByte.length / 2);
			arrayOfInt = (int[])null;
			arrayOfInt = new int[i];
			for (i = 0; i < arrayOfInt.length; i++)
				arrayOfInt[i] = (short)( arrayOfByte[(2 * i)] << 8 | (arrayOfByte[(2 * i + 1)] & 0xFF) );
			if (arrayOfInt.length > 0) {
				if (arrayOfInt.length > 1)
					actor.playSequence(arrayOfInt, arrayOfInt[(arrayOfInt.length - 1)]);
				else if (actor.state != arrayOfInt[0])
					actor.playSequence(arrayOfInt, -1);

				actor.resetAndSetFlag(4);
				actor.groupId = 0;
			}
		}
	}
}

// 规则条目
class RuleEntry {
	public boolean negated;

	public byte conditionType;

	public short srcUnit;

	public byte srcIndex;

	public short srcState;// 状态ID

	public short dstUnit;

	public byte dstIndex;

	public short dstState;// 状态ID

	public short[] actionIds;

	public byte[] actionKinds;

	public boolean[] actionFlags;

	public short[] actionParams;

	public String[] actionExprs;

	public boolean[] actionBools;

	public boolean[] actionResets;

	public boolean[] actionRepeats;

	public byte[] actionModes;

	public short[] actionStates;

	public byte[] actionPriorities;

	public short[] actionTargets;

	public byte[] actionSides;

	public String[] actionDescs;

	public String[] actionHandlers;

	public byte[] actionUnits;

	public byte[] actionLayers;

	public byte[] actionIndices;

	public short[] actionEffects;

	public short[] actionDelays;

	public Vector actionMasks;

	public Vector actionSteps;
}

// 分组条目
class GroupEntry {
	public short[] lows;

	public short[] highs;

	public short[] unitIds;

	public short[] stateIds;// state, -1 for any

	public short[] actionIds;

	public Vector steps;
}
