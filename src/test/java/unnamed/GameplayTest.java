/*
 * Plays the shipped maps by sending key presses through Emu and reading the hero's Sprite, the
 * entities and the screen pixels back. village() and forest() reuse the running game only when
 * on() finds the wanted level idle on the game view; otherwise they start a new game, and forest()
 * also walks through the village's exit. ready() then waits until the hero is free of every action
 * flag, refills hp and mp, and places him at y 271. Most tests call one of these first, so they do
 * not depend on where the previous test left the hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import main.huluwa;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The play jobs, by keys on the shipped maps. Tests on the same level share the running game
 * (forest() and village() start one only when the last test left another level); each puts the hero back
 * on his feet, full, at a fixed spot first. Screenshots go to target/shots/.
 */
public class GameplayTest {
    /**
     * Bit masks tested against Sprite.flags. AIR joins three bits, and bit 64 alone is also read
     * as "up in the air" in jump() and the combo test. ready() needs every bit here to be clear.
     */
    static final int FIGHT = 0x10000000, HURT = 0x800000, AIR = 32 | 64 | 128, SKILL7 = 32768, SKILL9 = 65536;

    @AfterClass
    public static void stop() {
        Emu.stop();
    }

    /**
     * Valid only while a game is running; with Rules.gameEngine null this throws a
     * NullPointerException.
     */
    static Sprite hero() {
        return Rules.gameEngine.player;
    }

    /**
     * Sprite values are stored as strings, so a missing or non-numeric value makes parseInt throw
     * a NumberFormatException.
     */
    static int val(Sprite s, String name) {
        return Integer.parseInt(s.getValue(name));
    }

    /** The unit of this type nearest to x (a live one for goblins, 46). */
    static Sprite unit(int type, int x) {
        Sprite best = null;
        for (int i = 0; i < Rules.gameEngine.entities.size(); i++) {
            Sprite s = (Sprite) Rules.gameEngine.entities.elementAt(i);
            // Only a strictly nearer unit replaces the current best, so on a tie the earlier
            // entity wins. For type 46 a unit with hp 0 or less is skipped. Null comes back when
            // no unit matches.
            if (s.getType() == type && (type != 46 || val(s, "hp") > 0) && (best == null || Math.abs(s.getX() - x) < Math.abs(best.getX() - x))) {
                best = s;
            }
        }
        return best;
    }

    static void until(String what, Callable<Boolean> c, int frames) {
        // Wraps the Callable so tests can pass lambdas; the last argument is the bound handed on
        // to Emu.waitUntil.
        Emu.waitUntil(what, c, frames);
    }

    static void key(int code) {  // one short press
        Emu.press(code);
        Emu.waitFrames(1);
        Emu.release(code);
    }

    static void hold(int code, int frames) {
        // Holds the key for the given frames and discards the set of animations seen.
        animsWhileHeld(code, frames);
    }

    static boolean on(int level) {
        // All five conditions must hold: an emulator running, a game engine, the wanted level, the
        // game view on screen, and manager state 0 with no dialog or menu open.
        return Emu.midlet() != null && Rules.gameEngine != null && Rules.currentLevelId == level
                && Emu.currentScreen() == huluwa.gameView && Rules.gameEngine.manager.state == 0;
    }

    static void village(int x) {
        if (!on(0)) {
            Emu.newGame();
        }
        ready(x);
    }

    /** In the forest, the task taken and the entrance warning heard (nothing talks there then). */
    static void forest(int x) {
        if (!on(2)) {
            Emu.newGame();
            toForest();
        }
        // These are written on every call, even when the running game is kept, so story progress
        // left by an earlier test cannot set off a talk.
        Rules.gameEngine.manager.vars.setInt("story", 101);
        Rules.gameEngine.manager.vars.setInt("talk", 1);
        ready(x);
    }

    static void toForest() {
        hero().setPos(456, 271);  // on the village's exit door
        // The two frames let the game register the new position before FIRE is read as using the
        // door. waitUntilPlaying(2) then blocks until level 2 is in play.
        Emu.waitFrames(2);
        Emu.tap(Emu.FIRE);
        Emu.waitUntilPlaying(2);
    }

    static void ready(int x) {
        // Waits up to 120 frames for manager state 0, the standing animation (0) and every action
        // flag clear. Only then is the hero changed, so a swing or jump still running cannot
        // overwrite the new position.
        until("the hero stands free", () -> Rules.gameEngine.manager.state == 0 && hero().getAnimId() == 0
                && (hero().flags & (FIGHT | HURT | AIR | SKILL7 | SKILL9)) == 0, 120);
        Sprite h = hero();
        // hp and mp are copied as strings from MaxHP and MaxMP, so every test starts at full
        // values.
        h.setValue("hp", h.getValue("MaxHP"));
        h.setValue("mp", h.getValue("MaxMP"));
        h.setPos(x, 271);
        Emu.waitFrames(3);
    }

    /** Presses the keys (each further one once the hero is up), returns how high he rose before landing. */
    static int jump(int... keys) {
        // Screen y grows downward, so the rise is ground minus the smallest y seen. For example,
        // ground 271 and top 221 give a rise of 50.
        int ground = hero().getY(), top = ground;
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                // Each key after the first waits for bit 64, so jump('2', '2') is a double jump
                // with the second tap made in the air.
                until("up in the air", () -> hero().hasFlag(64), 20);
            }
            Emu.tap(keys[i]);
            top = Math.min(top, hero().getY());
        }
        // Polls for up to 60 frames until the hero stands with no AIR bit, recording the highest
        // point. The landing must then be within 1 px of the starting y.
        for (int i = 0; i < 60 && !(hero().getAnimId() == 0 && (hero().flags & AIR) == 0); i++) {
            Emu.waitFrames(1);
            top = Math.min(top, hero().getY());
        }
        assertTrue("landed", Math.abs(ground - hero().getY()) <= 1);
        return ground - top;
    }

    static int count(int rgb) {
        int n = 0;
        for (int p : Emu.screen()) {
            // The alpha byte is masked off, so only the RGB part has to equal the colour.
            n += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void walkWithTheCameraAndJump() {
        forest(200);
        int view = GameWorld.viewX;
        hold(Emu.LEFT, 10);
        Emu.waitFrames(3);
        assertTrue("walked left", hero().getX() < 170);
        assertTrue("faces left", hero().isMirrored());
        assertEquals("stands once the key is up", 0, hero().getAnimId());
        assertTrue("the camera followed", GameWorld.viewX < view);
        // After the walk the camera sits exactly 120 px left of the hero.
        assertEquals(hero().getX() - 120, GameWorld.viewX);
        Emu.savePng("target/shots/walk.png");

        int single = jump('2');
        // Each jump lands before the next one starts, because jump() waits for the landing. So
        // single, double and sideways jumps are measured one after another from the same ground
        // line.
        assertTrue("a jump: " + single, single > 40);
        assertTrue("a double jump goes higher", jump('2', '2') > single + 30);
        int x = hero().getX();
        jump('3');
        assertTrue("3 jumps to the right", hero().getX() > x + 40 && !hero().isMirrored());
        x = hero().getX();
        jump('1');
        assertTrue("1 jumps to the left", hero().getX() < x - 40 && hero().isMirrored());
    }

    @Test
    public void theHeroStopsAtTheMapsLeftEndWhereItsExitDoorStillLeads() {
        forest(60);
        hold(Emu.LEFT, 20);
        Emu.waitFrames(3);
        // With a 20-frame walk left from x 60, the hero's x less 6 must stay at 16 or more. The
        // FIRE tap then shows the left door still loads level 0 from there.
        assertTrue("stopped on the map: " + hero().getX(), hero().getX() - 6 >= 16);
        Emu.tap(Emu.FIRE);
        Emu.waitUntilPlaying(0);
    }

    /**
     * The animation id is sampled once per frame while the key is down, so the set holds every
     * animation the held key went through.
     */
    static Set<Integer> animsWhileHeld(int code, int frames) {
        Set<Integer> seen = new HashSet<Integer>();
        Emu.press(code);
        for (int i = 0; i < frames; i++) {
            Emu.waitFrames(1);
            seen.add(hero().getAnimId());
        }
        Emu.release(code);
        return seen;
    }

    @Test
    public void attackComboHeldAndInTheAir() {
        forest(200);
        key('5');
        // The next press of 5 is made only once each swing's animation (19, 22, 25) is reached.
        // Pressing earlier or later could break the chain before the fourth hit (49).
        for (final int swing : new int[] {19, 22, 25}) {  // 5 again at the end of each swing
            until("anim " + swing, () -> hero().getAnimId() == swing, 20);
            key('5');
        }
        until("the fourth hit", () -> hero().getAnimId() == 49, 5);
        until("back to standing", () -> hero().getAnimId() == 0, 20);

        Set<Integer> seen = animsWhileHeld('5', 40);
        // Holding 5 runs a different set of ids (18, 21, 24, 49) from tapping it.
        assertTrue("held 5 goes through the combo: " + seen, seen.containsAll(java.util.Arrays.asList(18, 21, 24, 49)));
        until("standing", () -> hero().getAnimId() == 0, 20);

        Emu.tap('2');
        until("in the air", () -> hero().hasFlag(64), 20);
        seen = animsWhileHeld('5', 4);
        // Pressing 5 while airborne must give animation 26 and set flag 4096.
        assertTrue("jump attack (anim 26): " + seen, seen.contains(26) && hero().hasFlag(4096));
    }

    @Test
    public void skillsCostMpAndTheSpecialMoveEnds() {
        forest(200);
        int mp = val(hero(), "mp");
        Emu.tap('7');
        // The cost is read back as the drop in mp across the single tap, and it must equal the
        // skillTable entry.
        assertEquals("八卦掌 costs Skill_level[2]", mp - Rules.skillTable[2], val(hero(), "mp"));
        assertTrue(hero().hasFlag(SKILL7) || hero().getAnimId() == 29);
        until("八卦掌 over", () -> hero().getAnimId() == 0 && !hero().hasFlag(SKILL7), 30);
        mp = val(hero(), "mp");
        Emu.tap('9');
        assertEquals("大风车 costs Skill_level[5]", mp - Rules.skillTable[5], val(hero(), "mp"));
        until("大风车 over", () -> hero().getAnimId() == 0 && !hero().hasFlag(SKILL9), 30);

        // One anger point is enough for key 0. The move must set FIGHT, spend the point, then
        // release control so a 6-frame walk moves the hero more than 10 px.
        hero().setValue("AngerCount", "1");
        Emu.tap('0');
        assertTrue("the special move runs", hero().hasFlag(FIGHT));
        assertEquals("it took the anger point", 0, val(hero(), "AngerCount"));
        until("the special move ends", () -> !hero().hasFlag(FIGHT), 60);
        until("standing", () -> hero().getAnimId() == 0, 30);
        int x = hero().getX();
        hold(Emu.RIGHT, 6);
        assertTrue("control is back", hero().getX() > x + 10);
    }

    @Test
    public void aSkillIsRefusedWithoutMp() {
        forest(200);
        // With mp at 5, both 7 and 9 must be refused: mp, the animation and both skill flags stay
        // untouched.
        hero().setValue("mp", "5");
        Emu.tap('7');
        Emu.tap('9');
        assertEquals(5, val(hero(), "mp"));
        assertEquals(0, hero().getAnimId());
        assertFalse(hero().hasFlag(SKILL7) || hero().hasFlag(SKILL9));
    }

    /** A goblin, and a hero of atk 12 who dodges all its blows (no reeling between his swings). */
    static Sprite aGoblin() {
        forest(250);
        // Dodge 1001 is above the full 1000 thousandths, so the goblin's blows cannot interrupt
        // the hero between swings.
        hero().setValue("Dodge", "1001");
        hero().setValue("atk", "12");
        Sprite goblin = unit(46, 330);
        goblin.setValue("Dodge", "0");
        return goblin;
    }

    static void before(Sprite goblin) {
        hero().setMirrored(false);
        // 14 px to the goblin's left and facing right, so the first swing of key 5 reaches it.
        hero().setPos(goblin.getX() - 14, 271);
        Emu.waitFrames(1);
    }

    @Test
    public void anEnemyWalksUpAndHitsTheHero() {
        forest(250);
        hero().setValue("Dodge", "0");
        hero().setValue("def", "2");
        final Sprite goblin = unit(46, 330);
        hero().setPos(goblin.getX() - 80, 271);  // in its sight, out of the area it keeps to
        final int hp = val(hero(), "hp"), from = goblin.getX();
        until("the goblin walks", () -> goblin.getX() != from, 60);
        short[] area = goblin.getArea();  // it strikes at a hero inside its area, within 34 px
        // Goes 20 px left of the goblin when that stays more than 8 px inside the left edge of its
        // area; otherwise goes 20 px right.
        hero().setPos(goblin.getX() - 20 > area[0] + 8 ? goblin.getX() - 20 : goblin.getX() + 20, 271);
        until("the goblin strikes", () -> val(hero(), "hp") < hp, 200);
        // Goblin atk 9 less hero def 2 gives 7 damage.
        assertEquals("goblin atk 9 - hero def 2", hp - 7, val(hero(), "hp"));
        assertEquals("the hero reels", 10, hero().getAnimId());
        Emu.waitFrames(1);
        Emu.savePng("target/shots/hit.png");
        assertTrue("the damage number shows", count(0xffe6e6) > 20);
    }

    @Test
    public void damageIsAttackLessDefenceAtLeastOneAndCritsAddHalf() {
        Sprite goblin = aGoblin();
        // Worked cases: 12 - 1 = 11; 12 - 50 is below 1, so the floor of 1 applies; a crit adds
        // half of 11, which in integers is 5, giving 16; a goblin dodge of 1001 gives 0.
        assertEquals("atk 12 - def 1", 11, swingAt(goblin, "1", "0"));
        assertEquals("at least 1", 1, swingAt(goblin, "50", "0"));
        assertEquals("a crit adds half: 11 + 5", 16, swingAt(goblin, "1", "1001"));
        assertEquals("the 'miss' of a dodge does no damage", 0, swingAt(goblin, "1", "0", "1001"));
    }

    /** One swing at the goblin with its def and the hero's Crit (in thousandths); the damage done. */
    static int swingAt(Sprite goblin, String... defCritDodge) {
        before(goblin);
        goblin.setValue("def", defCritDodge[0]);
        goblin.setValue("Dodge", defCritDodge.length > 2 ? defCritDodge[2] : "0");
        hero().setValue("Crit", defCritDodge[1]);
        // hp is reset to 99 before every swing, so 99 minus the hp after the first swing is that
        // swing's damage alone.
        goblin.setValue("hp", "99");
        key('5');
        // The damage is read as soon as animation 19 starts, so the hit must already have landed
        // by that frame.
        until("the swing", () -> hero().getAnimId() == 19, 20);
        int damage = 99 - val(goblin, "hp");
        until("standing", () -> hero().getAnimId() == 0, 20);
        return damage;
    }

    @Test
    public void aKillGivesExpAndLootAndEnoughExpRaisesTheLevel() {
        final Sprite goblin = aGoblin();
        // hp 5 is below the 11 damage of an atk-12 swing at the goblin's def, so one swing kills
        // it.
        goblin.setValue("hp", "5");
        hero().setValue("PlayLevel", "1");
        hero().setValue("exp", "45");
        before(goblin);
        int money = val(hero(), "money"), potions = val(hero(), "Potion");
        key('5');
        until("the goblin falls", () -> val(goblin, "hp") <= 0, 20);
        // 45 + 30 > EXP[1] = 50: level 2 with exp 25 and the level-2 row of txt_hero*
        until("level 2", () -> val(hero(), "PlayLevel") == 2, 20);
        assertEquals(25, val(hero(), "exp"));
        int[] row = {val(hero(), "MaxHP"), val(hero(), "MaxMP"), val(hero(), "atk"), val(hero(), "def")};
        // These are the level-2 values; they must all be in place once PlayLevel reads 2.
        assertEquals("[120, 60, 14, 3]", java.util.Arrays.toString(row));
        assertEquals("refilled", 120, val(hero(), "hp"));
        final int at = goblin.getX();
        // Type 113 is the gold and type 105 the potion; both must appear within 60 px of where the
        // goblin fell.
        until("gold and a potion dropped", () -> unit(113, at) != null && Math.abs(unit(105, at).getX() - at) < 60, 40);
        Emu.savePng("target/shots/kill.png");
        // Sweeps the hero from 30 px before to 60 px past the kill point, in 4 px steps with one
        // frame each, so he touches every drop.
        for (int x = at - 30; x <= at + 60; x += 4) {  // over the loot
            hero().setPos(x, 271);
            Emu.waitFrames(1);
        }
        Emu.waitFrames(3);
        assertTrue("gold taken", val(hero(), "money") >= money + 10);
        assertTrue("potion taken", val(hero(), "Potion") >= potions + 1);
    }

    static Object field(Class<?> c, String name) {
        try {
            // Reads a declared field reflectively with huluwa.gameView as receiver; Field.get
            // ignores the receiver for a static field. Any failure becomes an AssertionError so
            // the test fails with the cause.
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(huluwa.gameView);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static final int TALK_BOX_EDGE = 0xffd250, NOTICE_FILL = 0xff6600;  // D_bg_0's top edge, D_bg_1's panel

    @Test
    public void pickUpAnItemLyingOnTheRoad() {
        village(360);
        final Sprite elixir = unit(105, 384);
        int had = val(hero(), "Elixir");
        Emu.press(Emu.RIGHT);
        // Flag 0x8000000 on the item marks it as taken, so the key is held down only until the
        // pickup.
        until("taken", () -> elixir.hasFlag(0x8000000), 20);
        Emu.release(Emu.RIGHT);
        assertEquals("one more 仙丹", had + 1, val(hero(), "Elixir"));
        FloatingTextQueue said = huluwa.gameView.floatingTexts;
        // lastIndexOf finds the most recent slot holding the text, and that slot must still be
        // active.
        int i = java.util.Arrays.asList(said.texts).lastIndexOf("获得:仙丹!");
        assertTrue("获得:仙丹! floats up", i >= 0 && said.active[i]);
        until("its glint played out", () -> !Rules.gameEngine.entities.contains(elixir), 30);
    }

    @Test
    public void aChestOpensOnceAndStaysOpenAndASignShowsItsText() {
        // A new game is always started here: openedTriggers must hold exactly one entry after the
        // chest, so nothing from an earlier test may be left in it.
        Emu.newGame();
        ready(425);
        Emu.press(Emu.RIGHT);
        // A sign shows its text through the menu screen in state 6, and that text must be engine
        // text 105.
        until("the sign's text", () -> Rules.gameEngine.manager.state == 6 && GameMenuScreen.isVisible(), 20);
        Emu.release(Emu.RIGHT);
        Emu.waitFrames(2);
        assertEquals(Rules.gameEngine.getText(105), field(GameMenuScreen.class, "dialogText"));
        assertEquals("the talk box", TALK_BOX_EDGE, Emu.pixel(120, 260));
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(10);
        // The hero still stands at the sign after FIRE, so this also checks that the text does not
        // open again at once.
        assertTrue("closed, and it does not come back", Rules.gameEngine.manager.state == 0 && !GameMenuScreen.isVisible());

        hero().setPos(340, 271);  // on the chest
        Emu.waitFrames(2);
        Emu.tap(Emu.FIRE);
        final Sprite chest = unit(14, 340);
        until("open", () -> chest.getAnimId() == 2, 20);
        until("its coins and 人参", () -> unit(113, 340) != null && unit(105, 340).getAnimId() == 3, 10);
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(10);
        assertEquals("opened once", 1, Rules.openedTriggers.size());
        Emu.savePng("target/shots/chest.png");

        // Leaving for the forest and coming back reloads the village, and the chest must still
        // show animation 2.
        toForest();
        hero().setPos(16, 271);  // the forest's door back
        Emu.waitFrames(2);
        Emu.tap(Emu.FIRE);
        Emu.waitUntilPlaying(0);
        assertEquals("still open", 2, unit(14, 340).getAnimId());
    }

    @Test
    public void talkToAnNpcAndViewTheTask() {
        village(140);
        Emu.press(Emu.RIGHT);
        // Walking into the villager switches the manager to state 4, the talk state, and the first
        // talk line must start with the villager's prefix.
        until("the villager talks", () -> Rules.gameEngine.manager.state == 4, 20);
        Emu.release(Emu.RIGHT);
        Emu.waitFrames(2);
        assertTrue(((String[]) field(Rules.class, "talkLines"))[0].startsWith("村民："));
        assertEquals("the talk box", TALK_BOX_EDGE, Emu.pixel(120, 260));
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(5);
        assertTrue("closed", Rules.gameEngine.manager.state == 0 && !GameMenuScreen.isVisible());

        Emu.tap(Emu.SOFT_RIGHT);
        assertTrue("the task", Rules.gameEngine.manager.state == 6 && GameMenuScreen.isVisible());
        // The task text is picked by rank: engine text 106 plus Rules.computeRank().
        assertEquals(Rules.gameEngine.getText(106 + Rules.computeRank()), field(GameMenuScreen.class, "dialogText"));
        assertEquals("the notice box", NOTICE_FILL, Emu.pixel(28, 185));
        Emu.savePng("target/shots/task.png");
        Emu.tap(Emu.FIRE);
        assertEquals("closed", 0, Rules.gameEngine.manager.state);
        int x = hero().getX();
        hold(Emu.RIGHT, 6);
        assertTrue("play goes on", hero().getX() > x + 10);
    }

    @Test
    public void anExitLoadsTheOtherMapKeepingTheHerosValues() {
        village(470);  // past the sign
        Sprite h = hero();
        String[] keep = {"hp", "77", "mp", "22", "exp", "33", "money", "250", "Potion", "5", "Elixir", "2"};
        // keep holds name/value pairs at even and odd indexes. The values are compared as strings
        // after the map change, so each must come back with the same text.
        for (int i = 0; i < keep.length; i += 2) {
            h.setValue(keep[i], keep[i + 1]);
        }
        h.setPos(456, 271);  // on the exit, facing right
        h.setMirrored(false);
        Emu.waitFrames(2);
        Emu.tap(Emu.FIRE);
        Emu.waitUntilPlaying(2);
        // The hero arrives at the x of the type-100 unit nearest x 48.
        assertEquals("at the forest's entry 1", unit(100, 48).getX(), hero().getX());
        assertFalse("facing kept (map_face 0)", hero().isMirrored());
        for (int i = 0; i < keep.length; i += 2) {
            assertEquals(keep[i], keep[i + 1], hero().getValue(keep[i]));
        }
        Emu.savePng("target/shots/forest.png");
    }

    @Test
    public void deathShowsItsDialogAndFireGoesToTheMainMenu() {
        village(200);
        hero().setValue("hp", "0");
        // hp 0 alone must bring up the death dialog within 3 frames. FIRE then returns to the main
        // menu and releases the game engine.
        Emu.waitFrames(3);
        assertTrue(Rules.gameEngine.manager.state == 6 && huluwa.gameView.deathDialogShown);
        assertTrue(((String) field(GameMenuScreen.class, "dialogText")).startsWith("角色死亡"));
        assertEquals("the notice box", NOTICE_FILL, Emu.pixel(28, 185));
        Emu.savePng("target/shots/death.png");
        Emu.tap(Emu.FIRE);
        until("the main menu", () -> Emu.currentScreen() == huluwa.mainMenu, 200);
        assertTrue("the game is gone", Rules.gameEngine == null);
    }
}
