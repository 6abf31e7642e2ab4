/*
 * Animated game entity. advance integrates position from velocity and velocity from acceleration,
 * and render draws the current frame and steps the animation. drawActor first lets updateTriggers
 * switch animation when one ends, then draws the frame from the world's SpriteSet, runs any
 * delayed rule or keyframe sequence, and advances the frame counter. Frame timing, loop limits and
 * the finished flag drive the chains of animations started by playSequence and stepSequence.
 * Per-entity script variables live in values, indexed through the world's variable lookup. A child
 * sprite, if set, is rendered after this one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	/**
	 * Rendered by drawActor after this sprite, even when this sprite itself is skipped.
	 */
	public Sprite child = null;
	
	public int posX;
	
	public int posY;
	
	public int spawnX;
	
	public int spawnY;
	
	public int fallFromY;
	
	public int prevX;
	
	public int prevY;
	
	/**
	 * Added to posX and posY each advance.
	 */
	public int velX;
	
	public int velY;
	
	/**
	 * Added to velX and velY each advance, acting as acceleration. loadMotion overwrites all four
	 * motion values.
	 */
	public int dirX;
	
	public int dirY;
	
	public int drawOrder;
	
	public boolean flipped;
	
	public boolean mirror;
	
	/**
	 * Reused buffers that getBounds and getAttackBox refill, so callers share one array per
	 * sprite.
	 */
	public short[] bodyBox = new short[4];
	
	public short[] attackBox = new short[4];
	
	public short[] area = new short[4];
	
	public GameWorld world = null;
	
	private SpriteSet spriteSet = null;
	
	public int type = -1;
	
	public int animId = -1;
	
	/**
	 * Number of frames in the current animation, taken from getSequenceLength.
	 */
	private int frameCount = -1;
	
	private int frameIndex = 0;
	
	private int frameId = -1;
	
	/**
	 * Ticks left on the current frame. The frame advances when it reaches 0.
	 */
	public int frameHold = 0;
	
	/**
	 * Animation to switch to when a one-shot animation or a sequence ends.
	 */
	public int nextAnim = 0;
	
	/**
	 * -1 means no loop limit.
	 */
	private int loopCount = -1;
	
	private int loopsDone = 0;
	
	public int startAnim = -1;
	
	private boolean movingForward = true;
	
	/**
	 * Set when the animation wraps or hits its loop limit. Only reset clears it, so isAnimEnd
	 * stays true until the animation is restarted.
	 */
	public boolean finished = false;
	
	private boolean stopped = false;
	
	/**
	 * 1 lets drawActor run delays and advance frames; markNotReady sets 0 and freezes them.
	 */
	private int phase = 1;
	
	private boolean active = true;
	
	private boolean visible = true;
	
	public boolean hidden = false;
	
	public boolean locked = false;
	
	public boolean removed = false;
	
	public int tick = 0;
	
	/**
	 * looping false marks a one-shot animation, running false a stepSequence chain, and
	 * sequenceDone false a stepLoop chain. updateTriggers continues each one when the current
	 * animation ends.
	 */
	public boolean looping = true;
	
	public boolean running = true;
	
	public boolean sequenceDone = true;
	
	public short[] params = null;
	
	public int entityFlags = -1;
	
	public boolean hasGravity = true;
	
	public boolean attacking = false;
	
	public short aiGroupIndex = -1;
	
	/**
	 * Script variables indexed by the world's variable index.
	 */
	public int[] values = null;
	
	/**
	 * Current scripted movement code, -1 for none. defAction keeps the first code ever set, for
	 * restoreAction.
	 */
	private short curAction = -1;
	
	private short defAction = -1;
	
	/**
	 * Ticks of movement per pass, and the animation the sprite must be showing for updateAction to
	 * run.
	 */
	private short actionSteps = 10;
	
	private short actionAnim = 10;
	
	private Vector children = null;
	
	public byte layer = (byte)0;
	
	public boolean solid = true;
	
	public boolean ghost = false;
	
	public Sprite parent = null;
	
	public boolean mirrored = false;
	
	public short hpIndex = -1;
	
	/**
	 * drawActor counts delayTimer up to delay before applying deferredRule and playing keyFrames.
	 */
	public short delay = 0;
	
	public short delayTimer = 0;
	
	public int[] keyFrames = null;
	
	public short soundIndex = -1;
	
	public byte typeId = -1;
	
	public byte groupState = -1;
	
	/**
	 * Arguments kept for applyRuleEntry, which runs once the delay runs out.
	 */
	public Sprite deferredSource = null;
	
	public Sprite deferredTarget = null;
	
	public Sprite deferredSubject = null;
	
	public RuleEntry deferredRule = null;
	
	public int deferredIndex = -1;
	
	/**
	 * Bitmask. Bit 134217728 keeps drawActor from drawing or updating this sprite, unless it is
	 * the player.
	 */
	public int flags;
	
	public boolean moveBlocked = false;
	
	public boolean skipMove = false;
	
	private int actionTick = 0;
	
	// direction of the scripted back-and-forth movement in updateAction
	private boolean actionForward = true;
	
	public int[] animSequence;
	
	public int sequencePos = 0;
	
	/**
	 * False stops updateTriggers from switching animations in drawActor.
	 */
	private boolean alive = true;
	
	public void resetAndSetFlag(int flag)
	{
		this.resetFlags();
		this.addFlag(flag);
	}
	
	public void addFlag(int flag)
	{
		this.flags |= flag;
	}
	
	public boolean hasFlag(int flag)
	{
		if ((this.flags&flag) != 0)
		{
			return true;
		}
		return false;
	}
	
	public void clearFlag(int flag)
	{
		this.flags &= ~flag;
	}
	
	public void resetFlags()
	{
		this.flags = 0;
	}
	
	/**
	 * spriteSet must be set before loadFrameData and loadMotion, which read it with type, animId
	 * and frameIndex. loadMotion also replaces any velocity.
	 */
	private void init(GameWorld world, int type, int animId, int x, int y)
	{
		this.type = type;
		this.world = world;
		this.spriteSet = world.spriteSet;
		this.animId = animId;
		this.setPos(x, y);
		this.prevX = x;
		this.prevY = y;
		
		this.params = new short[1];
		this.loadFrameData();
		this.loadMotion();
		
		this.children = new Vector();
	}
	
	public Sprite(GameWorld world, int type, int animId, int x, int y)
	{
		this.init(world, type, animId, x, y);
	}
	
	public Sprite(GameWorld world, int type, int animId, int x, int y, int[] values)
	{
		this.init(world, type, animId, x, y);
		this.values = values;
	}
	
	/**
	 * type and animId stay -1, so reset does nothing until both are set.
	 */
	public Sprite(GameWorld world)
	{
		this.world = world;
		this.spriteSet = world.spriteSet;
		this.children = new Vector();
	}
	
	public void setPos(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}
	
	public void setActionSteps(short steps)
	{
		this.actionSteps = steps;
	}
	
	public void setActionAnim(short animId)
	{
		this.actionAnim = animId;
		this.actionTick = 0;
	}
	
	/**
	 * The first code ever set also becomes the default that restoreAction returns to.
	 */
	public void setAction(short code)
	{
		this.curAction = code;
		this.actionTick = 0;
		if (this.defAction == -1)
		{
			this.defAction = code;
		}
	}
	
	public void restoreAction()
	{
		this.curAction = this.defAction;
	}
	
	/**
	 * Returns -1 for a negative or out-of-range index or when there are no values, the same as a
	 * stored -1.
	 */
	private int getValue(int i)
	{
		int result = -1;
		if (i > -1 && this.values != null && this.values.length > i)
		{
			result = this.values[i];
		}
		return result;
	}
	
	/**
	 * A non-zero value counts as true. A negative index gives false.
	 */
	public boolean isValueSet(int i)
	{
		boolean result = false;
		if (i > -1)
		{
			if (this.values[i] == 0)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Reads world.lastVariableType right after variableIndexOf. Type 0 returns the number as text,
	 * and any other type returns "true" or "false". An unknown key returns null.
	 */
	public String getValue(String key)
	{
		int scriptIndex = this.world.variableIndexOf(key);
		if(scriptIndex > -1)
		{
			switch(this.world.lastVariableType)
			{
				case (byte)0 : return String.valueOf(this.getValue(scriptIndex));
				default : return String.valueOf(this.isValueSet(scriptIndex));
			}
		}
		return null;
	}
	
	public byte getValueType(String key)
	{
		return this.world.variableTypeOf(key);
	}
	
	/**
	 * An unknown key is ignored. Non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void setValue(String key, String value)
	{
		int scriptIndex = this.world.variableIndexOf(key);
		if(scriptIndex > -1)
		{
			this.values[scriptIndex] = Integer.parseInt(value);
		}
	}
	
	public void subtractValue(String key, String value)
	{
		int scriptIndex = this.world.variableIndexOf(key);
		if(scriptIndex > -1)
		{
			this.values[scriptIndex] -= Integer.parseInt(value);
		}
	}
	
	public void addValue(String key, String value)
	{
		int scriptIndex = this.world.variableIndexOf(key);
		if(scriptIndex > -1)
		{
			this.values[scriptIndex] += Integer.parseInt(value);
		}
	}
	
	public void setBoolValue(String key, boolean value)
	{
		int scriptIndex = this.world.variableIndexOf(key);
		if(scriptIndex > -1)
		{
			this.values[scriptIndex] = (value ? 1 : 0);
		}
	}
	
	/**
	 * Runs only while animId equals actionAnim. With actionSteps 10, ticks 1 to 10 each add the
	 * action's per-tick deltas and move the sprite through the world. At tick 11 a reversing
	 * action restarts at tick 0 with the deltas negated, and faces mirrored only when heading back
	 * with a positive dx. setMirroredAndReset also restarts the frame and reloads motion.
	 */
	public void updateAction()
	{
		if (!this.active || this.curAction == -1)
		{
			return;
		}
		if (this.animId == this.actionAnim)
		{
			++this.actionTick;
			if (this.actionTick < this.actionSteps + 1)
			{
				this.posX += (this.actionForward ? 1 : -1) * this.world.logic.actionDx[this.curAction];
				this.posY += (this.actionForward ? 1 : -1) * this.world.logic.actionDy[this.curAction];
				this.velX += (this.actionForward ? 1 : -1) * this.world.logic.actionDvx[this.curAction];
				this.velY += (this.actionForward ? 1 : -1) * this.world.logic.actionDvy[this.curAction];
				this.world.moveEntity(this);
			}
			else if (this.world.logic.actionReverses[this.curAction])
			{
				// the action runs back the other way
				this.actionTick = 0;
				this.actionForward = !this.actionForward;
				if (!this.actionForward && this.world.logic.actionDx[this.curAction] > 0)
				{
					this.setMirroredAndReset(true);
				}
				else
				{
					this.setMirroredAndReset(false);
				}
			}
		}
	}
	
	/**
	 * Restarts at frame 0 and reloads frame data and motion, which overwrites velocity. It does
	 * nothing until both type and animId are set.
	 */
	public void reset()
	{
		if (this.type > -1 && this.animId > -1)
		{
			this.finished = false;
			this.stopped = false;
			this.frameIndex = 0;
			this.phase = 1;
			this.loopsDone = 0;
			this.loadFrameData();
			this.loadMotion();
		}
	}
	
	/**
	 * At most one branch runs per frame, in this priority: one-shot animation, stepSequence chain,
	 * stepLoop chain, then the player's walk animation returning to idle in state 0.
	 */
	private void updateTriggers()
	{
		if (!this.looping && this.isAnimEnd())
		{
			this.looping = true;
			this.setAnimId(this.nextAnim);
			this.markReady();
		}
		else if (!this.running && this.isAnimEnd())
		{
			++this.sequencePos;
			this.stepSequence(this.animSequence, this.nextAnim);
		}
		else if (!this.sequenceDone && this.isAnimEnd())
		{
			++this.sequencePos;
			this.stepLoop(this.animSequence, this.nextAnim);
		}
		else
		{
			if (this.world != null && this.world.manager.state == 0 && this.world.player == this && this.getAnimId() == this.world.getWalkAnim() && this.isAnimEnd())
			{
				this.setAnimId(this.world.getIdleAnim());
				this.markReady();
			}
		}
	}
	
	/**
	 * Simple Euler step: position moves by the old velocity before acceleration applies. For
	 * example, posX 10, velX 3 and dirX -1 give posX 13 and velX 2. skipMove freezes only the
	 * horizontal part.
	 */
	public void advance()
	{
		// enemies stand still while the player plays animations 27 to 29
		if (this.getType() != 0 && Rules.isMonster(this) && (!Rules.isMonster(this) || this.world.player.getAnimId() == 28 || this.world.player.getAnimId() == 27 || this.world.player.getAnimId() == 29))
		{
			return;
		}
		if (!this.skipMove)
		{
			this.posX += this.velX;
			this.velX += this.dirX;
		}
		this.posY += this.velY;
		this.velY += this.dirY;
		if (this.world != null)
		{
			this.world.moveEntity(this);
		}
	}
	
	/**
	 * Position 0 stores the array for later steps. While positions remain, running stays false so
	 * updateTriggers calls back here each time an animation ends. Past the end the chain stops and
	 * the sprite switches to nextAnim, if one is given.
	 */
	private void stepSequence(int[] animIds, int nextAnim)
	{
		this.nextAnim = nextAnim;
		this.running = false;
		if (this.sequencePos == 0)
		{
			this.animSequence = animIds;
			this.loadMotion();
		}
		if (this.sequencePos < animIds.length)
		{
			this.setAnimId(animIds[this.sequencePos]);
			this.markReady();
		}
		else
		{
			this.running = true;
			this.sequencePos = 0;
			if (nextAnim > -1)
			{
				this.setAnimId(nextAnim);
			}
		}
	}
	
	/**
	 * Restarts the chain at the first id. For example, {4,7,9} with nextAnim 9 plays 4, then 7,
	 * then 9. At position 3 it sets sequenceDone, resets the position and sets animation 9.
	 */
	public void playSequence(int[] animIds, int nextAnim)
	{
		this.sequencePos = 0;
		this.stepLoop(animIds, nextAnim);
	}
	
	private void stepLoop(int[] animIds, int nextAnim)
	{
		this.nextAnim = nextAnim;
		this.sequenceDone = false;
		if (this.sequencePos == 0)
		{
			this.animSequence = animIds;
			this.loadMotion();
		}
		if (this.sequencePos < animIds.length)
		{
			this.setAnimId(animIds[this.sequencePos]);
			this.markReady();
		}
		else
		{
			this.sequenceDone = true;
			this.sequencePos = 0;
			if (nextAnim > -1)
			{
				this.setAnimId(nextAnim);
				this.markReady();
			}
		}
	}
	
	public void setLoopCount(int count)
	{
		this.loopCount = count;
	}
	
	public void setLooping(boolean looping)
	{
		this.looping = looping;
	}
	
	/**
	 * Cancels a pending one-shot and a stepLoop chain. It leaves running as it is.
	 */
	public void stop()
	{
		this.sequenceDone = true;
		this.looping = true;
		this.sequencePos = 0;
	}
	
	public boolean isAnimEnd()
	{
		return this.finished;
	}
	
	public boolean isActive()
	{
		return this.active;
	}
	
	public void setAwake(boolean active)
	{
		this.active = active;
	}
	
	public boolean isVisible()
	{
		return this.visible;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public boolean isRemoved()
	{
		return this.removed;
	}
	
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
	
	public void setMirroredAndReset(boolean mirror)
	{
		this.mirror = mirror;
		this.reset();
	}
	
	public void setFlipped(boolean flipped)
	{
		this.flipped = flipped;
	}
	
	public boolean isMirrored()
	{
		return this.mirror;
	}
	
	public boolean isFlipped()
	{
		return this.flipped;
	}
	
	/**
	 * If the lookup throws, the previous frameId is kept and returned.
	 */
	public int loadFrameIndex()
	{
		try
		{
			int[] frameInfo = this.spriteSet.getFrameInfo(this.type, this.animId, this.frameIndex);
			this.frameId = frameInfo[0];
		}
		catch (Exception ex)
		{
			System.out.println("getFrameIndex_Error:" + ex.toString());
		}
		return this.frameId;
	}
	
	public void setType(int type)
	{
		this.type = type;
		this.reset();
	}
	
	public int getAnimId()
	{
		return this.animId;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	/**
	 * Velocity and acceleration are negated so motion follows the new facing. Nothing changes when
	 * the facing is already the same.
	 */
	public void setMirrored(boolean mirror)
	{
		if (this.mirror != mirror)
		{
			this.mirror = !this.mirror;
			this.velX = -this.velX;
			this.dirX = -this.dirX;
		}
	}
	
	/**
	 * Mirrored when the actor is to the right.
	 */
	public void faceActor(Sprite actor)
	{
		this.setMirrored(actor.posX > this.posX);
	}
	
	/**
	 * Entry 0 of the frame info is the drawn frame id, and entry 1 the hold ticks.
	 */
	public void loadFrameData()
	{
		int[] frameInfo = this.spriteSet.getFrameInfo(this.type, this.animId, this.frameIndex);
		this.frameId = frameInfo[0];
		this.frameHold = frameInfo[1];
		this.frameCount = this.spriteSet.getSequenceLength(this.type, this.animId);
	}
	
	/**
	 * With holds of 2, the first tick lowers the hold to 1, and the second tick moves to the next
	 * frame and loads its hold. A hold of 0 advances every tick. Stepping past the last frame
	 * counts one loop, wraps to 0 and sets finished. With loopCount 2, ticks after the second wrap
	 * only set stopped and finished.
	 */
	private void stepForward()
	{
		if (this.loopCount != -1)
		{
			if (this.loopsDone >= this.loopCount)
			{
				this.stopped = true;
				this.finished = true;
				return;
			}
		}
		else
		{
			this.loopsDone = 0;
		}
		if (this.frameHold > 0)
		{
			--this.frameHold;
		}
		if (this.frameHold == 0)
		{
			++this.frameIndex;
			if (this.frameIndex >= this.frameCount)
			{
				if (this.frameIndex == this.frameCount)
				{
					++this.loopsDone;
				}
				this.frameIndex = 0;
				this.finished = true;
				this.loadFrameData();
				return;
			}
			this.loadFrameData();
		}
	}
	
	/**
	 * Walks from the last frame down to 0, and sets finished and counts a loop on reaching frame
	 * 0.
	 */
	private void stepBackward()
	{
		if (this.loopCount != -1)
		{
			if (this.loopsDone >= this.loopCount)
			{
				this.stopped = true;
				return;
			}
		}
		else
		{
			this.loopsDone = 0;
		}
		if (this.frameHold > 0)
		{
			--this.frameHold;
		}
		if (this.frameHold == 0)
		{
			if (this.frameIndex <= 0)
			{
				this.frameIndex = this.frameCount - 1;
				this.finished = false;
			}
			if (this.frameIndex > 0)
			{
				--this.frameIndex;
			}
			if (this.frameIndex == 0)
			{
				this.finished = true;
				++this.loopsDone;
			}
			else
			{
				this.finished = false;
			}
			this.loadFrameData();
		}
	}
	
	/**
	 * Motion comes from the sprite set for the current type, animation and facing, as velocity x,
	 * y then acceleration x, y.
	 */
	public void loadMotion()
	{
		int[] motion = this.spriteSet.getMotion(this.type, this.animId, this.mirror);

		this.velX = motion[0];
		this.velY = motion[1];
		this.dirX = motion[2];
		this.dirY = motion[3];
	}
	
	public int getX()
	{
		return this.posX;
	}
	
	public int getY()
	{
		return this.posY;
	}
	
	/**
	 * Restarts from frame 0 even when the id is unchanged.
	 */
	public void setAnimId(int animId)
	{
		this.animId = animId;

		this.reset();
	}
	
	/**
	 * Runs when the sprite is not both removed and finished, is active and lacks flag bit
	 * 134217728, and always for the player. With delay 3, frames 1 to 3 raise delayTimer to 3.
	 * Frame 4 applies the deferred rule and keyframes and clears both counters. A single keyframe
	 * is replayed only if it is not already showing. Frames advance only outside manager state 6
	 * and when autoAdvance is true.
	 */
	public void drawActor(Graphics g, boolean autoAdvance)
	{
		if ((!this.removed || !this.isAnimEnd()) && this.active && !this.hasFlag(134217728) || this.world != null && this == this.world.player)
		{
			if (this.alive)
			{
				this.updateTriggers();
			}
			// Types 65 and 60 are not drawn but still animate.
			if (this.type != 65 && this.type != 60)
			{
				this.spriteSet.drawEntry(g, this.type, this.frameId, this.posX, this.posY, this.mirror, this.flipped);
			}
			if (this.phase == 1)
			{
				if (this.delay > 0 && this.delay > this.delayTimer)
				{
					++this.delayTimer;
				}
				else
				{
					if (this.delay > 0 && this.delayTimer > 0 && this.delayTimer >= this.delay)
					{
						if (this.deferredRule != null && this.deferredRule.deferred[this.deferredIndex])
						{
							this.world.logic.applyRuleEntry(this.deferredSource, this.deferredTarget, this.deferredSubject, this.deferredRule, this.deferredIndex, 1);
						}
						if (this.keyFrames != null && this.keyFrames.length > 0)
						{
							if (this.keyFrames.length > 1)
							{
								this.playSequence(this.keyFrames, this.keyFrames[this.keyFrames.length - 1]);
							}
							else if (this.animId != this.keyFrames[0])
							{
								this.playSequence(this.keyFrames, -1);
							}
						}
					}
					this.delay = (short)0;
					this.delayTimer = (short)0;
				}
				if (this.world.manager.state != 6 && autoAdvance)
				{
					if (this.movingForward)
					{
						this.stepForward();
					}
					else
					{
						this.stepBackward();
					}
				}
			}
		}
		if (this.child != null)
		{
			this.child.render(g);
		}
	}
	
	/**
	 * Monsters are drawn without advancing frames while the player shows animation 27, 28 or 29. A
	 * monster whose "hp" is below zero keeps animating.
	 */
	public void render(Graphics g)
	{
		if (this.getType() != 0 && Rules.isMonster(this) && (!Rules.isMonster(this) || this.world.player.getAnimId() == 28 || this.world.player.getAnimId() == 27 || this.world.player.getAnimId() == 29))
		{
			if (Integer.parseInt(this.getValue("hp")) < 0 && this.getType() != 0)
			{
				this.drawActor(g, true);
			}
			else
			{
				this.drawActor(g, false);
			}
		}
		else
		{
			this.drawActor(g, true);
		}
	}
	
	public void setAlive(boolean alive)
	{
		this.alive = alive;
	}
	
	public void markReady()
	{
		this.phase = 1;
	}
	
	public void markNotReady()
	{
		this.phase = 0;
		this.reset();
	}
	
	public int getFrameIndex()
	{
		return this.frameIndex;
	}
	
	/**
	 * Kind 0 asks for the body box and kind 1 for the attack box. The returned array is refilled
	 * on the next call.
	 */
	public short[] getBounds()
	{
		this.spriteSet.getFrameBox(this, 0, this.bodyBox);
		return this.bodyBox;
	}
	
	public short[] getAttackBox()
	{
		this.spriteSet.getFrameBox(this, 1, this.attackBox);
		return this.attackBox;
	}
	
	public short[] getArea()
	{
		return this.area;
	}
}
