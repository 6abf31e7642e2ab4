/*
 * Checks what survives a restart or an interruption. Emu.start(false) restarts the MIDlet on the
 * same record store, so a game saved at the save point must come back through the continue list
 * with its position, facing, values, opened triggers and settings. Pauses come either from the
 * display showing another screen or from pauseApp; both must give the same black prompt with the
 * music stopped, and the left soft key resumes. Other tests follow the music through the sound
 * answer, the in-game volume and a phone with no player, and treat bottom-corner taps as soft
 * keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

import main.huluwa;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Saved games across restarts, pause and resume, music, touch soft keys. */
public class SaveResumeTest {

    @After
    public void tearDown() {
        Emu.stop();
    }

    private static Sprite hero() {
        return Rules.gameEngine.player;
    }

    /**
     * Linear search of Rules.itemIds; an unknown id fails the test at once rather than giving a
     * bad index.
     */
    private static int itemIndex(String id) {
        for (int i = 0; i < Rules.itemIds.length; i++) {
            if (Rules.itemIds[i].equals(id)) {
                return i;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void aGameSavedAtTheSavePointLoadsBackAfterARestart() {
        Emu.start();  // a new phone: no record store yet
        assertEquals("空", Rules.saveSlots[1][0]);
        Steps.toMenu(Emu.SOFT_RIGHT);
        Steps.newGameToVillage();
        int y = hero().getY();
        hero().setPos(340, y);  // at the chest (the villager's talk stands in the way on foot)
        Emu.waitFrames(3);
        Emu.tap(Emu.FIRE);
        Steps.until("the chest opened", 100, () -> Rules.openedTriggers.contains("0,1"));
        // Each change lands in a different store the save must carry: hero values and facing, the
        // opened-door list, the auto-heal setting, an equipped item and the GameWorld stat
        // defaults.
        hero().setValue("money", "345");
        hero().setValue("hp", "60");
        hero().setMirrored(true);
        Rules.openedDoorLevels.addElement("2");  // a stone door opened on level 2
        Rules.autoHealSetting = "Potion,50";
        Rules.equippedItems[1] = new ItemView(Rules.statBlocks[itemIndex("Ether")], 1, "Ether", "x");
        GameWorld.statDefaults.put("atk", "9");
        // Read after the chest is opened and before the save, so the loaded count must equal the
        // count at saving time.
        int ginseng = Integer.parseInt(hero().getValue("Ginseng"));
        hero().setPos(290, y);  // at the save point
        Emu.waitFrames(3);
        Emu.tap(Emu.FIRE);
        Steps.until("the save screen", 20, () -> GameMenuScreen.isActive());
        // DOWN picks the second record, slot index 1, which the next line checks.
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        assertEquals(Rules.mapNames[0], Rules.saveSlots[1][0]);
        Emu.tap(Emu.SOFT_RIGHT);

        Emu.start(false);  // the MIDlet closed and started again on the same record store
        assertEquals(Rules.mapNames[0], Rules.saveSlots[1][0]);
        assertEquals("空", Rules.saveSlots[0][0]);
        Steps.toMenu(Emu.SOFT_RIGHT);
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);  // continue
        Steps.until("the record list", 20, () -> MainMenuScreen.state == 4);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        Steps.levelLoaded();
        Emu.waitFrames(10);
        Emu.savePng("target/shots/save-loaded.png");

        assertEquals(0, Rules.currentLevelId);
        assertEquals(290, hero().getX());
        assertTrue("facing left", hero().isMirrored());
        assertEquals("345", hero().getValue("money"));
        assertEquals("60", hero().getValue("hp"));
        assertEquals(String.valueOf(ginseng), hero().getValue("Ginseng"));
        assertTrue(Rules.openedTriggers.contains("0,1") && Rules.openedDoorLevels.contains("2"));
        // Every unit of type 14 must still show animation 2 after the load.
        for (int i = 0; i < Rules.gameEngine.entities.size(); i++) {
            Sprite s = (Sprite) Rules.gameEngine.entities.elementAt(i);
            if (s.getType() == 14) {
                assertEquals("the chest stays open", 2, s.getAnimId());
            }
        }
        // Saved as "Potion,50"; after loading, the auto-heal item id is the part before the comma.
        assertEquals("Potion", Rules.autoHealItemId);
        assertEquals("Ether", Rules.equippedItems[1].getItemId());
        assertEquals("9", GameWorld.statDefaults.get("atk"));
        assertEquals(0, Rules.gameEngine.manager.state);
    }

    /** The phone hides the game (another screen comes up) and shows it again. */
    private static void hideAndShow() {
        // Making a Form current hides the canvas; the stage is put back only once menuMode has
        // turned on, so the show never comes before the hide.
        Display d = Display.getDisplay(Emu.midlet());
        d.setCurrent(new Form("call"));
        Steps.until("hideNotify", 50, () -> GameCanvas.menuMode);
        d.setCurrent(huluwa.stage);
        Emu.waitFrames(3);
    }

    private static void assertPausePrompt() {
        Emu.waitFrames(2);
        assertTrue(GameCanvas.menuMode);
        assertTrue("the music stops", SoundManager.isSilent());
        assertEquals("black above the prompt", 0, Emu.countNonBlack(0, 0, 240, 140));
        assertTrue("按左软键继续游戏", Emu.countNonBlack(40, 150, 160, 20) > 0);
    }

    @Test
    public void aPauseBeforeAnyLevelIsLoadedFreezesAndLeftSoftKeyResumes() {
        Emu.start();
        Steps.until("the sound question", 300, () -> SplashScreen.awaitingInput);
        hideAndShow();
        assertPausePrompt();
        // The first left soft key only closes the pause prompt; the sound question stays open and
        // the second tap answers it.
        Emu.tap(Emu.SOFT_LEFT);
        assertFalse(GameCanvas.menuMode);
        assertTrue("the resume key does not answer the question", SplashScreen.awaitingInput);
        Emu.tap(Emu.SOFT_LEFT);
        Steps.menuShown();
        MIDletBridge.getMIDletAccess(Emu.midlet()).pauseApp();  // the phone pauses the MIDlet on the main menu
        assertPausePrompt();
        try {
            // startApp declares a checked MIDletStateChangeException; it is rethrown as an
            // AssertionError so the test fails with it.
            MIDletBridge.getMIDletAccess(Emu.midlet()).startApp();
        } catch (MIDletStateChangeException e) {
            throw new AssertionError(e);
        }
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitFrames(3);
        assertTrue("the menu paints again", Emu.countNonBlack(0, 0, 240, 140) > 20000);
        assertFalse("and its music plays", SoundManager.isSilent());
    }

    @Test
    public void aPauseInPlayFreezesTheGameAndLeftSoftKeyResumesItsMusicAndPlay() {
        Emu.start();
        Steps.toMenu(Emu.SOFT_LEFT);
        Steps.newGameToVillage();
        assertFalse(SoundManager.isSilent());
        int x = hero().getX();
        Emu.press(Emu.RIGHT);
        hideAndShow();
        assertPausePrompt();
        Emu.waitFrames(5);
        // With the right key still held, the hero may drift by at most 8 over these frames.
        assertEquals("frozen", x, hero().getX(), 8);
        Emu.release(Emu.RIGHT);
        Emu.tap(Emu.SOFT_LEFT);
        assertEquals(0, huluwa.manager.state);
        assertEquals(2, SoundManager.currentTrack);
        x = hero().getX();
        Emu.press(Emu.RIGHT);
        Emu.waitFrames(8);
        Emu.release(Emu.RIGHT);
        assertTrue("the hero walks again", hero().getX() > x);
    }

    @Test
    public void theMusicFollowsTheAnswerAndTheInGameVolume() {
        Emu.start();
        Steps.toMenu(Emu.SOFT_RIGHT);
        Steps.newGameToVillage();
        assertTrue("no music in the level after 'no'", SoundManager.isSilent());
        Emu.tap(Emu.SOFT_LEFT);  // in-game menu, system, volume
        Emu.waitFrames(5);
        for (int i = 0; i < 4; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        // RIGHT and keypad 6 each raise the volume one step, from 0 to 2, which turns the music on
        // while the open menu keeps it silent.
        Emu.tap(Emu.RIGHT);
        Emu.tap('6');
        assertEquals(2, SoundManager.volume);
        assertTrue(Rules.musicOn);
        assertTrue("silent while the menu is open", SoundManager.isSilent());
        // Each right soft key closes one menu level; only after the third is the engine back in
        // state 0 and the player started.
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.tap(Emu.SOFT_RIGHT);
        Emu.tap(Emu.SOFT_RIGHT);  // the menu closes
        assertEquals(0, Rules.gameEngine.manager.state);
        assertEquals("the music comes back", Player.STARTED, Steps.playerState());
        assertEquals(2, SoundManager.volume);
    }

    @Test
    public void withNoMusicPlayerTheMenuStillComes() {
        Emu.start();
        // Set after the start but before the menu, so the left soft key turns the music on and yet
        // no player exists to play it.
        SoundManager.enabled = false;  // a phone that makes no player: playMusic leaves none
        Steps.toMenu(Emu.SOFT_LEFT);
        assertTrue(Rules.musicOn && SoundManager.isSilent());
        assertTrue("the entry name", Emu.countNonBlack(80, 291, 70, 9) > 100);
    }

    @Test
    public void tapsOnTheBottomCornersActAsSoftKeys() {
        Emu.start();
        Steps.until("the sound question", 300, () -> SplashScreen.awaitingInput);
        Steps.touch(10, 310);
        Steps.menuShown();
        assertTrue("bottom left is 'yes'", Rules.musicOn);
        // In the menu a bottom-left tap works as the left soft key and opens the first entry's
        // story (state 2); bottom-right then skips it.
        Steps.touch(20, 300);
        Steps.until("the story", 10, () -> MainMenuScreen.state == 2);
        Steps.touch(230, 310);
        Steps.until("bottom right skips the story", 10, () -> Steps.current() instanceof LoadingScreen);
    }
}
