/*
 * Turns key presses into player actions: ground and air jumps, a ground combo chain, an air
 * attack, two mana skills, a one-shot anger skill, and node-to-node moves on the world map (level
 * 1000). State lives in the sprite's flag bits, its current animation id and the static flags
 * below, which persist between calls.
 */
package unnamed;

public class SkillTrigger {
	
	public static boolean reservedFlag = false;
	public static boolean spareFlag = false;
	public static boolean extraFlag = false;
	/**
	 * Set when a combo sequence starts and cleared by either jump.
	 */
	public static boolean comboLock = false;
	public static boolean inputBlocked = false;
	/**
	 * Once set, pressing key 2048 returns at once.
	 */
	public static boolean airSkillUsed = false;
	/**
	 * Once set, pressing key 8192 returns at once.
	 */
	public static boolean airSpecialUsed = false;

	/**
	 * Guards run in order: a dead sprite, a nonzero manager state, level 0 or 38, inputBlocked,
	 * the world map (diverted), animation 13, any of flags 8192, 32768 or 65536 (the last two are
	 * set by the mana skills below), and a repeat count of 2 or more.
	 */
	public static void handleKey(Sprite sprite, int key, int repeatCount) {
		if (Integer.parseInt(sprite.getValue("hp")) <= 0)
			return;
		
		if ((sprite.world.manager.state != 0) || (Rules.currentLevelId == 0)
				|| (Rules.currentLevelId == 38))
			return;
		
		if (inputBlocked)
			return;
		
		if (Rules.currentLevelId == 1000) {
			handleWorldMapKey(sprite, key, repeatCount);
			return;
		}
		if (sprite.getAnimId() == 13)
			return;
		
		if ((sprite.hasFlag(8192)) || (sprite.hasFlag(32768))
				|| (sprite.hasFlag(65536)))
			return;
		
		if (repeatCount >= 2) {
			return;
		}
		
		// A jump starts only without flags 64, 128 and 32; the air jump needs flag 64 without 128
		// or 32.
		if ((key == 64) || (key == 1)) {
			if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32)))
				startJump(sprite);
			else if ((sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				startAirJump(sprite);
			}
		}

		// The direction keys also set facing and add flag 131072.
		if (key == 128) {
			if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setMirrored(false);

				startJump(sprite);
				sprite.addFlag(131072);
			} else if ((sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setMirrored(false);
				startAirJump(sprite);
				sprite.addFlag(131072);
			}
		}

		if (key == 32) {
			if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setMirrored(true);
				startJump(sprite);
				sprite.addFlag(131072);
			} else if ((sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setMirrored(true);
				startAirJump(sprite);
				sprite.addFlag(131072);
			}
		}

		// Flag 4096 limits this to one air attack, and only startJump and startAirJump clear it.
		if (((sprite.hasFlag(64)) || (sprite.hasFlag(128)))
				&& ((key == 1048576) || (key == 512))
				&& (!sprite.hasFlag(4096))
				&& (!sprite.hasFlag(8192))) {
			sprite.playSequence(new int[] { 26, 5 }, 6);
			sprite.addFlag(4096);
			sprite.addFlag(16384);
		}

		// The next stage depends on the playing animation: 0 or 1 starts 17-19, 19 leads to 20-22,
		// 22 to 23-25, and 25 to 49. A press during any other frame does nothing.
		if (((key == 1048576) || (key == 512))
				&& (!sprite.hasFlag(64))
				&& (!sprite.hasFlag(128))) {
			System.out.println(new StringBuffer().append("#")
					.append(sprite.getAnimId()).toString());
			if ((sprite.getAnimId() == 0) || (sprite.getAnimId() == 1)) {
				sprite.playSequence(new int[] { 17, 18, 19 }, 0);
				comboLock = true;
				System.out.println("1连击");
			} else if (sprite.getAnimId() == 19) {
				sprite.playSequence(new int[] { 20, 21, 22 }, 0);
				comboLock = true;
				System.out.println("2连击");
			} else if (sprite.getAnimId() == 22) {
				sprite.playSequence(new int[] { 23, 24, 25 }, 0);
				comboLock = true;
				System.out.println("3连击");
			} else if (sprite.getAnimId() == 25) {
				sprite.playSequence(new int[] { 49 }, 0);
				comboLock = true;
				System.out.println("4连击");
			}
		}

		// Costs 2 mana. Using it in the air sets airSkillUsed, and the return also skips the later
		// checks.
		if (key == 2048) {
			if (airSkillUsed)
				return;
			if (Rules.consumeMana(2)) {
				if ((sprite.hasFlag(64)) || (sprite.hasFlag(128))) {
					airSkillUsed = true;
				}
				sprite.playSequence(new int[] { 27, 28, 29 }, 0);
				sprite.addFlag(32768);
			}
		}

		// Costs 5 mana; the second argument is 0 on the ground and 6 in the air.
		if (key == 8192) {
			if (airSpecialUsed)
				return;
			if (Rules.consumeMana(5)) {
				int[] animSequence = { 32, 33, 34, 35 };
				if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))) {
					sprite.playSequence(animSequence, 0);
				} else {
					airSpecialUsed = true;
					sprite.playSequence(animSequence, 6);
				}
				sprite.addFlag(65536);
			}
		}
		// The anger skill below is reachable only from animation 0.
		if (sprite.getAnimId() != 0)
			return;
		
		// On a safe level the count is treated as 1, so the skill always fires and the stored
		// count is written as 0. Flag 268435456 blocks a second use.
		if ((key == 16) && (!sprite.hasFlag(268435456))) {
			int angerUsage = Integer.parseInt(Rules.gameEngine.player
					.getValue("AngerCount"));

			if (Rules.isSafeLevel(Rules.currentLevelId)) {
				angerUsage = 1;
			}

			if (angerUsage > 0) {
				sprite.playSequence(new int[] { 36 }, 54);
				Rules.gameEngine.player.setValue("AngerCount",
						new StringBuffer()
								.append(--angerUsage).toString());
				sprite.resetAndSetFlag(268435456);

				Rules.cloneCount = 0;
				GameWorld.resetFade();
			}
		}
	}

	// Key handling on level 1000: each map node maps keys to a marker of sprite 103.
	private static void handleWorldMapKey(Sprite sprite, int key, int repeatCount) {
		// Keys come in pairs such as 1/64 and 8/1024; a key that has no branch for the current
		// node is ignored.
		if (Rules.mapNode == 1) {
			if ((key == 1) || (key == 64)) {
				Rules.placeAtMarker(sprite, 103, 2);
			} else if ((key == 4) || (key == 256)) {
				Rules.placeAtMarker(sprite, 103, 2);
			} else if ((key == 8) || (key == 1024)) {
				Rules.placeAtMarker(sprite, 103, 3);
			}
		} else if (Rules.mapNode == 2) {
			if ((key == 1) || (key == 64)) {
				Rules.placeAtMarker(sprite, 103, 5);
			} else if ((key == 2) || (key == 4096)) {
				Rules.placeAtMarker(sprite, 103, 1);
			} else if ((key == 8) || (key == 1024)) {
				Rules.placeAtMarker(sprite, 103, 3);
			}
		} else if (Rules.mapNode == 5) {
			if ((key == 1) || (key == 64)) {
				Rules.placeAtMarker(sprite, 103, 4);
			} else if ((key == 2) || (key == 4096)) {
				Rules.placeAtMarker(sprite, 103, 2);
			} else if ((key == 8) || (key == 1024)) {
				Rules.placeAtMarker(sprite, 103, 3);
			}
		} else if (Rules.mapNode == 4) {
			if (key == 1) {
				return;
			}
			if ((key == 2) || (key == 4096)) {
				Rules.placeAtMarker(sprite, 103, 5);
			} else if ((key == 8) || (key == 1024)) {
				Rules.placeAtMarker(sprite, 103, 6);
			}
		} else if (Rules.mapNode == 6) {
			if (key == 1) {
				return;
			}
			if ((key == 2) || (key == 4096)) {
				Rules.placeAtMarker(sprite, 103, 3);
			} else if ((key == 4) || (key == 256)) {
				Rules.placeAtMarker(sprite, 103, 4);
			}
		} else if (Rules.mapNode == 3) {
			if ((key == 1) || (key == 64)) {
				Rules.placeAtMarker(sprite, 103, 6);
			} else if ((key == 2) || (key == 4096)) {
				Rules.placeAtMarker(sprite, 103, 1);
			} else if ((key == 4) || (key == 256))
				Rules.placeAtMarker(sprite, 103, 5);
		}
	}

	/**
	 * Besides the jump animation, it spawns an effect sprite of type 101, frame 3, at the player's
	 * position, turns gravity off for type 101, and clears flag 4096 to allow a fresh air attack.
	 */
	private static void startJump(Sprite sprite) {
		sprite.playSequence(new int[] { 2, 3, 4, 5 }, 6);
		sprite.solid = false;

		sprite.addFlag(32);
		sprite.clearFlag(4096);
		comboLock = false;

		Sprite effect = new Sprite(Rules.gameEngine, 101,
				3, sprite.getX(), sprite.getY());

		Rules.gameEngine.addSprite(effect);

		Rules.gameEngine.setGravity(101, false);
		effect.playSequence(new int[] { 3 }, -1);
	}

	/**
	 * Adds flag 128, which blocks any further jump until it is cleared.
	 */
	private static void startAirJump(Sprite sprite) {
		sprite.playSequence(new int[] { 8, 9, 5 }, 6);

		sprite.solid = false;

		sprite.addFlag(128);
		sprite.clearFlag(4096);
		comboLock = false;
	}
}
