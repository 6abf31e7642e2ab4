/*
 * Drives the running game through the emulator and checks the splash, the main menu and each entry
 * by two kinds of evidence: static state (MainMenuScreen.state, SoundManager, Rules) and pixels of
 * the last frame. Emu.tap, press and waitFrames move the game on, countNonBlack tells whether a
 * rectangle is drawn, and sig hashes a rectangle so two frames can be compared; entry() uses it on
 * the entry name to tell entries apart. Every test starts its own game and reaches the menu with
 * Steps.toMenu, whose soft key answers the sound question (right leaves the music off, as the
 * settings test asserts).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The splash, its sound question and the seven main menu entries. */
public class MenuTest {
    /**
     * The address that both the more-games entry and the last logo must hand to the platform
     * before the MIDlet ends.
     */
    private static final String PORTAL = "http://portal.example/gamecms/go/jpgd";

    @After
    public void tearDown() {
        Emu.stop();
    }

    /** Pixels of a rectangle of the last frame. */
    private static int sig(int x, int y, int w, int h) {
        // Copies the rectangle row by row out of the frame array, whose rows are Emu.W pixels
        // long, into a packed w*h array and hashes it. For sig(80, 291, 70, 9) that is 9 rows of
        // 70, the first starting at 291 * Emu.W + 80. The rectangle must lie inside the screen or
        // arraycopy throws.
        int[] px = Emu.screen();
        int[] r = new int[w * h];
        for (int j = 0; j < h; j++) {
            System.arraycopy(px, (y + j) * Emu.W + x, r, j * w, w);
        }
        return Arrays.hashCode(r);
    }

    /** The entry name under the main menu (between its two moving arrows). */
    private static int entry() {
        Emu.waitFrames(2);
        return sig(80, 291, 70, 9);
    }

    @Test
    public void theSplashAsksAboutSoundAndLeftSoftKeyTurnsTheMusicOn() {
        Emu.start();
        Emu.waitFrames(5);
        assertTrue("the logo", Emu.countNonBlack(0, 60, 240, 150) > 0);
        assertEquals("no question yet", 0, Emu.countNonBlack(0, 270, 240, 50));
        Steps.until("the sound question", 300, () -> SplashScreen.awaitingInput);
        Emu.waitFrames(2);
        assertTrue("the question at the bottom", Emu.countNonBlack(0, 270, 240, 50) > 1000);
        Emu.tap(Emu.SOFT_LEFT);
        Steps.menuShown();
        Emu.savePng("target/shots/menu.png");
        assertTrue(Rules.musicOn);
        assertEquals("the menu music plays", 2, SoundManager.currentTrack);
        assertFalse(SoundManager.isSilent());
        assertTrue("the menu background", Emu.countNonBlack(0, 0, 240, 200) > 40000);
        assertTrue("the entry name", Emu.countNonBlack(80, 291, 70, 9) > 100);
    }

    @Test
    public void leftAndRightOr4And6MoveOverTheSevenEntriesAndOkOpensOne() {
        Emu.start();
        Steps.toMenu(Emu.SOFT_RIGHT);
        int[] seen = new int[8];
        seen[0] = entry();
        for (int i = 1; i < 8; i++) {
            // seen[i] is the entry after i steps right; odd steps use keypad 6 and even ones the
            // right arrow, so both keys are checked on one walk.
            Emu.tap(i % 2 == 0 ? Emu.RIGHT : '6');
            seen[i] = entry();
        }
        Set<Integer> names = new HashSet<Integer>();
        // Only the first seven go into the set: seven distinct hashes mean seven distinct entries,
        // and the eighth must match the first because the cursor wraps.
        for (int i = 0; i < 7; i++) {
            names.add(seen[i]);
        }
        assertEquals("seven different entries", 7, names.size());
        assertEquals("the eighth step is the first again", seen[0], seen[7]);
        Emu.tap(Emu.LEFT);
        assertEquals("left goes back to the last entry", seen[6], entry());
        Emu.tap('4');
        assertEquals(seen[5], entry());
        Emu.tap('5');  // about
        // The entries open, in order, states 2 (a new game's story), 4 (continue), an end of the
        // MIDlet (more games), 5 (settings), 6 (help), 7 (about) and 8 (the exit question); 3 is
        // the menu itself. Keypad 5 here and the left soft key below both act as OK.
        assertEquals(7, MainMenuScreen.state);
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.tap(Emu.SOFT_LEFT);  // about again
        assertEquals(7, MainMenuScreen.state);
    }

    @Test
    public void newGameTypesThreeChaptersThenLoadsThePlayableVillage() {
        Emu.start();
        Steps.toMenu(Emu.SOFT_RIGHT);
        Emu.tap(Emu.FIRE);
        assertEquals(2, MainMenuScreen.state);
        Emu.waitFrames(3);
        // The lit pixel count of the text band at frame 3 is compared with the count 30 frames
        // later; a rise shows the text appears over time.
        int early = Emu.countNonBlack(0, 140, 240, 100);
        Emu.waitFrames(30);
        assertTrue("the text types out", Emu.countNonBlack(0, 140, 240, 100) > early);
        assertTrue("left label 继续", Emu.countNonBlack(0, 300, 40, 20) > 0);
        assertTrue("right label 跳过", Emu.countNonBlack(200, 300, 40, 20) > 0);
        int picture1 = sig(0, 10, 240, 120);
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(3);
        assertNotEquals("the second chapter", picture1, sig(0, 10, 240, 120));
        Emu.tap(Emu.SOFT_RIGHT);  // skip
        Steps.levelLoaded();
        int x = Rules.gameEngine.player.getX();
        Emu.press(Emu.RIGHT);
        Emu.waitFrames(8);
        Emu.release(Emu.RIGHT);
        assertTrue("the hero walks", Rules.gameEngine.player.getX() > x);

        Emu.tap(Emu.SOFT_LEFT);  // in-game menu, system, back to the main menu, yes
        Emu.waitFrames(5);
        for (int i = 0; i < 4; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
        for (int i = 0; i < 4; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.SOFT_LEFT);
        Steps.menuShown();
        // Taken before the second new game, so levelStartTime >= secondGame below proves the start
        // time was set again and not kept from the first game.
        long secondGame = System.currentTimeMillis();
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(3);
        assertEquals("the next new game starts at chapter one", picture1, sig(0, 10, 240, 120));
        // Two presses reach the third and last chapter, where no skip label is drawn and FIRE goes
        // on to the loading screen.
        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(5);
        assertEquals("no skip on the last chapter", 0, Emu.countNonBlack(200, 300, 40, 20));
        Emu.tap(Emu.FIRE);
        Steps.until("the loading screen", 10, () -> Steps.current() instanceof LoadingScreen);
        Emu.waitFrames(15);
        Emu.savePng("target/shots/loading.png");
        assertTrue("the tip", Emu.countNonBlack(20, 60, 200, 60) > 0);
        Steps.levelLoaded();
        Emu.savePng("target/shots/village.png");
        assertEquals(0, Rules.currentLevelId);
        assertEquals("200", Rules.gameEngine.player.getValue("money"));
        assertEquals(0, Rules.gameEngine.manager.state);
        assertTrue("the play time starts again", Rules.totalPlayTime == 0 && Rules.levelStartTime >= secondGame);
    }

    @Test
    public void continueListsTheRecordsAnEmptySlotLoadsNothingAnd0DeletesForGood() {
        Emu.start();
        Rules.saveSlots[2] = new String[] {"森林", "3", "3725", "2", "100", "0", "60", "271", "1", "0", "0", "0",
            "null,null,null,null,", "", "", "0", "0"};
        SaveStore.saveMap();
        // Restarting without clearing the record store makes the slot table come back from
        // storage, so the assertion checks what saveMap wrote.
        Emu.start(false);
        assertEquals("森林", Rules.saveSlots[2][0]);
        Steps.toMenu(Emu.SOFT_RIGHT);
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);
        assertEquals(4, MainMenuScreen.state);
        Emu.waitFrames(3);
        Emu.savePng("target/shots/continue.png");
        int list = sig(27, 67, 185, 180);
        Emu.tap(Emu.FIRE);  // record one is empty
        Emu.waitFrames(5);
        assertEquals(4, MainMenuScreen.state);
        assertTrue(Steps.current() instanceof MainMenuScreen);
        Emu.tap(Emu.UP);  // up from the first wraps to record three
        assertNotEquals("the cursor moved", list, sig(27, 67, 185, 180));
        // Keypad 0 deletes the selected record; its name becomes the marker that an empty slot on
        // a new phone also shows.
        Emu.tap('0');
        assertEquals("空", Rules.saveSlots[2][0]);
        Emu.tap(Emu.SOFT_RIGHT);
        assertEquals(3, MainMenuScreen.state);
        // A second restart reads the store again, so the deletion must have been written, not only
        // made in memory.
        Emu.start(false);
        assertEquals("deleted after a restart too", "空", Rules.saveSlots[2][0]);
    }

    @Test
    public void moreGamesAsksForThePortalAndEnds() {
        Emu.start();
        Emu.lastPlatformRequest = null;
        Steps.toMenu(Emu.SOFT_RIGHT);
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.RIGHT);
        // Two rights reach the third entry; FIRE is held rather than tapped while the test waits
        // for the MIDlet to end.
        Emu.press(Emu.FIRE);
        Steps.until("the end", 20, () -> Emu.ended());
        assertEquals(PORTAL, Emu.lastPlatformRequest);
    }

    @Test
    public void settingsSetTheVolumeAndZeroTurnsTheMusicOff() {
        Emu.start();
        Steps.toMenu(Emu.SOFT_RIGHT);
        assertFalse(Rules.musicOn);
        assertTrue(SoundManager.isSilent());
        for (int i = 0; i < 3; i++) {
            Emu.tap(Emu.RIGHT);
        }
        Emu.tap(Emu.FIRE);
        assertEquals(5, MainMenuScreen.state);
        // From volume 0, one step right sets 1, turns the music on and starts the player at once.
        Emu.tap(Emu.RIGHT);
        assertEquals(1, SoundManager.volume);
        assertTrue(Rules.musicOn);
        assertEquals("the music plays", Player.STARTED, Steps.playerState());
        for (int i = 0; i < 4; i++) {
            Emu.tap('6');
        }
        assertEquals("4 at most", 4, SoundManager.volume);
        assertEquals(Player.STARTED, Steps.playerState());
        // Left and keypad 4 alternate; five steps down from 4 stop at 0, not -1, and volume 0
        // turns the music off.
        for (int i = 0; i < 5; i++) {
            Emu.tap(i % 2 == 0 ? Emu.LEFT : '4');
        }
        assertEquals(0, SoundManager.volume);
        assertFalse(Rules.musicOn);
        assertTrue(SoundManager.isSilent());
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.waitFrames(3);
        assertEquals(3, MainMenuScreen.state);
        assertTrue(SoundManager.isSilent());
    }

    @Test
    public void helpAndAboutPageWithUpAndDownAndRightSoftKeyGoesBack() {
        Emu.start();
        Steps.toMenu(Emu.SOFT_RIGHT);
        for (int i = 0; i < 4; i++) {
            Emu.tap(Emu.RIGHT);
        }
        // Four rights put the cursor on help (state 6); the right soft key returns to the menu
        // with the cursor where it was, so one more right reaches about (state 7).
        for (int screen = 6; screen <= 7; screen++) {
            Emu.tap(Emu.FIRE);
            assertEquals(screen, MainMenuScreen.state);
            Emu.waitFrames(2);
            int page1 = sig(40, 85, 160, 160);
            Emu.tap(screen == 6 ? Emu.DOWN : '8');
            Emu.waitFrames(2);
            int page2 = sig(40, 85, 160, 160);
            assertNotEquals("the next page", page1, page2);
            Emu.tap(screen == 6 ? Emu.UP : '2');
            Emu.waitFrames(2);
            assertEquals("back to the first page", page1, sig(40, 85, 160, 160));
            Emu.tap(Emu.SOFT_RIGHT);
            assertEquals(3, MainMenuScreen.state);
            Emu.tap(Emu.RIGHT);
        }
    }

    @Test
    public void exitAsksThenShowsTheLastLogoAndEnds() {
        Emu.start();
        Emu.lastPlatformRequest = null;
        Steps.toMenu(Emu.SOFT_LEFT);
        Emu.tap(Emu.LEFT);  // from the first entry to the last
        Emu.tap(Emu.FIRE);
        assertEquals(8, MainMenuScreen.state);
        assertTrue("the music stops", SoundManager.isSilent());
        Emu.waitFrames(2);
        assertTrue("确定退出游戏？", Emu.countNonBlack(40, 155, 160, 20) > 0);
        // Color 0xFFC850 at x 1 and x 239 of row 310 shows both soft-key labels reach the screen
        // edges.
        assertEquals("the soft-key labels are whole: OK's left edge", 0xFFC850, Emu.pixel(1, 310));
        assertEquals("NO's right edge", 0xFFC850, Emu.pixel(239, 310));
        Emu.tap(Emu.SOFT_RIGHT);
        assertEquals(3, MainMenuScreen.state);
        assertFalse("and comes back", SoundManager.isSilent());
        // The cursor is still on exit, so FIRE reopens the question and the left soft key answers
        // yes, which shows the last logo in state 9.
        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.SOFT_LEFT);
        assertEquals(9, MainMenuScreen.state);
        Emu.waitFrames(2);
        Emu.savePng("target/shots/last-logo.png");
        assertTrue("the last logo", Emu.countNonBlack(60, 120, 120, 80) > 1000);
        Emu.press(Emu.SOFT_LEFT);
        Steps.until("the end", 20, () -> Emu.ended());
        assertEquals(PORTAL, Emu.lastPlatformRequest);
    }
}
