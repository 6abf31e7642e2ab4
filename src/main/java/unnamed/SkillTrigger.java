package unnamed;

public class SkillTrigger {
	
	public static boolean reservedFlag = false;
	public static boolean spareFlag = false;
	public static boolean extraFlag = false;
	public static boolean comboLock = false;
	public static boolean inputBlocked = false;
	public static boolean airSkillUsed = false;
	public static boolean airSpecialUsed = false;

	public static void handleHit(Sprite sprite, int key, int depth) {
		if (Integer.parseInt(sprite.getStringValue("hp")) <= 0)
			return;
		
		if ((sprite.map.stage.state != 0) || (GameScreen.currentLevelId == 0)
				|| (GameScreen.currentLevelId == 38))
			return;
		
		if (inputBlocked)
			return;
		
		if (GameScreen.currentLevelId == 1000) {
			handleMagic(sprite, key, depth);
			return;
		}
		if (sprite.getAnimId() == 13)
			return;
		
		if ((sprite.hasFlag(8192)) || (sprite.hasFlag(32768))
				|| (sprite.hasFlag(65536)))
			return;
		
		if (depth >= 2) {
			return;
		}
		
		if ((key == 64) || (key == 1)) {
			if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32)))
				startTargetedEffect(sprite);
			else if ((sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				startSelfEffect(sprite);
			}
		}

		if (key == 128) {
			if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setFacing(false);

				startTargetedEffect(sprite);
				sprite.setFlag(131072);
			} else if ((sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setFacing(false);
				startSelfEffect(sprite);
				sprite.setFlag(131072);
			}
		}

		if (key == 32) {
			if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setFacing(true);
				startTargetedEffect(sprite);
				sprite.setFlag(131072);
			} else if ((sprite.hasFlag(64)) && (!sprite.hasFlag(128))
					&& (!sprite.hasFlag(32))) {
				sprite.setFacing(true);
				startSelfEffect(sprite);
				sprite.setFlag(131072);
			}
		}

		if (((sprite.hasFlag(64)) || (sprite.hasFlag(128)))
				&& ((key == 1048576) || (key == 512))
				&& (!sprite.hasFlag(4096))
				&& (!sprite.hasFlag(8192))) {
			sprite.setSequence(new int[] { 26, 5 }, 6);
			sprite.setFlag(4096);
			sprite.setFlag(16384);
		}

		if (((key == 1048576) || (key == 512))
				&& (!sprite.hasFlag(64))
				&& (!sprite.hasFlag(128))) {
			System.out.println(new StringBuffer().append("#")
					.append(sprite.getAnimId()).toString());
			if ((sprite.getAnimId() == 0) || (sprite.getAnimId() == 1)) {
				sprite.setSequence(new int[] { 17, 18, 19 }, 0);
				comboLock = true;
				System.out.println("1连击");
			} else if (sprite.getAnimId() == 19) {
				sprite.setSequence(new int[] { 20, 21, 22 }, 0);
				comboLock = true;
				System.out.println("2连击");
			} else if (sprite.getAnimId() == 22) {
				sprite.setSequence(new int[] { 23, 24, 25 }, 0);
				comboLock = true;
				System.out.println("3连击");
			} else if (sprite.getAnimId() == 25) {
				sprite.setSequence(new int[] { 49 }, 0);
				comboLock = true;
				System.out.println("4连击");
			}
		}

		if (key == 2048) {
			if (airSkillUsed)
				return;
			if (GameScreen.consumeMana(2)) {
				if ((sprite.hasFlag(64)) || (sprite.hasFlag(128))) {
					airSkillUsed = true;
				}
				sprite.setSequence(new int[] { 27, 28, 29 }, 0);
				sprite.setFlag(32768);
			}
		}

		if (key == 8192) {
			if (airSpecialUsed)
				return;
			if (GameScreen.consumeMana(5)) {
				int[] animSequence = { 32, 33, 34, 35 };
				if ((!sprite.hasFlag(64)) && (!sprite.hasFlag(128))) {
					sprite.setSequence(animSequence, 0);
				} else {
					airSpecialUsed = true;
					sprite.setSequence(animSequence, 6);
				}
				sprite.setFlag(65536);
			}
		}
		if (sprite.getAnimId() != 0)
			return;
		
		if ((key == 16) && (!sprite.hasFlag(268435456))) {
			int angerUsage = Integer.parseInt(GameScreen.gameEngine.player
					.getStringValue("AngerCount"));

			if (GameScreen.isSpecialLevel(GameScreen.currentLevelId)) {
				angerUsage = 1;
			}

			if (angerUsage > 0) {
				sprite.setSequence(new int[] { 36 }, 54);
				GameScreen.gameEngine.player.setValue("AngerCount",
						new StringBuffer()
								.append(--angerUsage).toString());
				sprite.resetAndSetFlag(268435456);

				GameScreen.successCount = 0;
				GameWorld.resetFade();
			}
		}
	}

	// Key handling on level 1000: each hit mode maps keys to a record of sprite 103.
	private static void handleMagic(Sprite sprite, int key, int depth) {
		if (GameScreen.hitMode == 1) {
			if ((key == 1) || (key == 64)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 2);
			} else if ((key == 4) || (key == 256)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 2);
			} else if ((key == 8) || (key == 1024)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 3);
			}
		} else if (GameScreen.hitMode == 2) {
			if ((key == 1) || (key == 64)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 5);
			} else if ((key == 2) || (key == 4096)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 1);
			} else if ((key == 8) || (key == 1024)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 3);
			}
		} else if (GameScreen.hitMode == 5) {
			if ((key == 1) || (key == 64)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 4);
			} else if ((key == 2) || (key == 4096)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 2);
			} else if ((key == 8) || (key == 1024)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 3);
			}
		} else if (GameScreen.hitMode == 4) {
			if (key == 1) {
				return;
			}
			if ((key == 2) || (key == 4096)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 5);
			} else if ((key == 8) || (key == 1024)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 6);
			}
		} else if (GameScreen.hitMode == 6) {
			if (key == 1) {
				return;
			}
			if ((key == 2) || (key == 4096)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 3);
			} else if ((key == 4) || (key == 256)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 4);
			}
		} else if (GameScreen.hitMode == 3) {
			if ((key == 1) || (key == 64)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 6);
			} else if ((key == 2) || (key == 4096)) {
				GameScreen.loadSpriteFromRecord(sprite, 103, 1);
			} else if ((key == 4) || (key == 256))
				GameScreen.loadSpriteFromRecord(sprite, 103, 5);
		}
	}

	private static void startTargetedEffect(Sprite sprite) {
		sprite.setSequence(new int[] { 2, 3, 4, 5 }, 6);
		sprite.solid = false;

		sprite.setFlag(32);
		sprite.clearFlag(4096);
		comboLock = false;

		Sprite affectedTarget = new Sprite(GameScreen.gameEngine, 101,
				3, sprite.getPosX(), sprite.getPosY());

		GameScreen.gameEngine.addEntity(affectedTarget);

		GameScreen.gameEngine.setEntityFlag(101, false);
		affectedTarget.setSequence(new int[] { 3 }, -1);
	}

	private static void startSelfEffect(Sprite sprite) {
		sprite.setSequence(new int[] { 8, 9, 5 }, 6);

		sprite.solid = false;

		sprite.setFlag(128);
		sprite.clearFlag(4096);
		comboLock = false;
	}
}
