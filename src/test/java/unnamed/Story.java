package unnamed;

import main.huluwa;

/** Steps of the story tests: a new game from the splash, a save continued elsewhere, walking, waiting. */
final class Story {
    private Story() {
    }

    interface Check {
        boolean ok();
    }

    static void until(String what, Check c, int frames) {
        // Checks before waiting, so a condition that already holds costs no frame; at most the
        // given number of frames pass.
        for (int i = 0; i < frames; i++) {
            if (c.ok()) {
                return;
            }
            Emu.waitFrames(1);
        }
        Emu.savePng("target/shots/timeout.png");
        throw new AssertionError("waited " + frames + " frames for " + what + " (see target/shots/timeout.png)");
    }

    /** Waits until the level is loaded and its screen is current. */
    static void loaded(final int level) {
        until("level " + level, new Check() {
            public boolean ok() {
                // The level id alone is not enough: the engine must exist and the loading percent
                // must pass 100.
                return Rules.currentLevelId == level && Rules.gameEngine != null && LoadingScreen.percent > 100;
            }
        }, 600);
        Emu.waitFrames(5);
    }

    /** Splash (music off), main menu "new game", the story skipped: the village. */
    static huluwa newGame() {
        huluwa m = Emu.start();
        until("the sound question", new Check() {
            public boolean ok() {
                return SplashScreen.awaitingInput;
            }
        }, 400);
        Emu.tap(Emu.SOFT_RIGHT);
        menuNewGame();
        return m;
    }

    static void menuNewGame() {
        until("the main menu", new Check() {
            public boolean ok() {
                return MainMenuScreen.state == 3;
            }
        }, 400);
        // Fire is retried every 20 frames, at most 20 times (400 frames). If state 2 never comes,
        // loaded(0) is what fails.
        for (int i = 0; i < 20 && MainMenuScreen.state != 2; i++) {   // the menu may still be loading
            Emu.waitFrames(20);
            Emu.tap(Emu.FIRE);
        }
        Emu.tap(Emu.SOFT_RIGHT);
        loaded(0);
    }

    /**
     * Saves the running game into slot 1 (as a save point does), changes what the record holds (level, story,
     * talk, hero position) and continues it (as the main menu's continue does).
     */
    static void continueAt(int level, int story, int talk, int x, int y) {
        // Saving first fills the record with a full set of fields; only fields 3 to 7 are then
        // overwritten, as strings, and the rest keep the saved values.
        Rules.saveGame(0);
        String[] slot = Rules.saveSlots[0];
        slot[3] = String.valueOf(level);
        slot[4] = String.valueOf(story);
        slot[5] = String.valueOf(talk);
        slot[6] = String.valueOf(x);
        slot[7] = String.valueOf(y);
        Rules.loadGame(0);
        loaded(level);
    }

    static Sprite hero() {
        return Rules.gameEngine.player;
    }

    static int story() {
        return Rules.gameEngine.manager.vars.getInt("story");
    }

    static int hp(Sprite s) {
        // A value that is not a number throws NumberFormatException.
        return Integer.parseInt(s.getValue("hp"));
    }

    /**
     * Returns the first match in entity order, or null when there is none.
     */
    static Sprite find(int type) {
        for (int i = 0; i < Rules.gameEngine.entities.size(); i++) {
            Sprite s = (Sprite) Rules.gameEngine.entities.elementAt(i);
            if (s.getType() == type) {
                return s;
            }
        }
        return null;
    }

    /** Holds a key until the check holds (checked every frame). */
    static void hold(int key, String what, Check c, int frames) {
        Emu.press(key);
        try {
            until(what, c, frames);
        } finally {
            // Runs even when the wait fails, so the key is never left down for the next step or
            // test.
            Emu.release(key);
            Emu.waitFrames(2);
        }
    }

    /** Walks right into the talk zone and closes the talk; returns the story value it left. */
    static int talk() {
        hold(Emu.RIGHT, "a talk", new Check() {
            public boolean ok() {
                return Rules.gameEngine.manager.state == 4;
            }
        }, 200);
        Emu.waitFrames(3);
        // Closes the talk; the story value is read only after the frames that follow.
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(3);
        return story();
    }

    /** Walks up to the boss and hits it until it is dead (or the hero is). */
    static void fight(Sprite boss) {
        // Stops after 400 rounds even if both still have hp.
        for (int i = 0; i < 400 && hp(boss) > 0 && hp(hero()) > 0; i++) {
            int d = boss.getX() - hero().getX();
            // Beyond 30 pixels on x, the hero steps toward the boss. For example, d = 45 presses
            // RIGHT; d = -10 hits.
            if (d > 30 || d < -30) {
                int key = d > 0 ? Emu.RIGHT : Emu.LEFT;
                Emu.press(key);
                Emu.waitFrames(2);
                Emu.release(key);
                Emu.waitFrames(1);
            } else {
                Emu.tap(Emu.FIRE);
            }
        }
    }
}
