/*
 * Plays the emulated game from a save near the ending through the ending card, the last boss
 * fight, the epilogue and the return to the main menu. It then starts a new game from that menu
 * and checks that it begins as a fresh one would: story value 100, the village drawn, no last
 * boss, no defeat flag, and grandpa's opening talk. Each stage waits on a Story check before the
 * next input is sent. tearDown stops the emulator after the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class EndingTest {

    @After
    public void tearDown() {
        Emu.stop();
    }

    @Test
    public void cardFinalBossEpilogueMenuAndThenANewGameStartsNormally() {
        Story.newGame();
        // a save on level 55 at the story value of the ending
        Story.continueAt(54, 32270, 0, 40, 261);
        Story.until("the card", new Story.Check() {
            public boolean ok() {
                return Rules.endingTicks > 3;
            }
        }, 100);
        Emu.waitFrames(1);
        Emu.savePng("target/shots/ending-card.png");
        // The card is recognised by pixels alone: the area above its line must be entirely black,
        // while the strip holding the line must have more than 20 non-black pixels.
        assertEquals("black above the card's line", 0, Emu.countNonBlack(0, 20, 240, 110));
        assertTrue("the card's line", Emu.countNonBlack(40, 138, 160, 20) > 20);

        Story.loaded(39);
        assertEquals(500, Story.story());
        assertEquals(510, Story.talk());
        Story.hold(Emu.RIGHT, "the way to the last boss", new Story.Check() {
            public boolean ok() {
                return Rules.currentLevelId == 5;
            }
        }, 200);
        Story.loaded(5);
        Sprite boss = Story.find(72);
        Story.fight(boss);
        assertTrue("the last boss is beaten", Story.hp(boss) <= 0);
        Story.until("the epilogue", new Story.Check() {
            public boolean ok() {
                // The epilogue counts as shown once something is drawn on screen while the top 70
                // rows are still fully black.
                return Emu.countNonBlack(0, 0, 240, 320) > 0 && Emu.countNonBlack(0, 0, 240, 70) == 0;
            }
        }, 300);
        Emu.waitFrames(60);
        Emu.savePng("target/shots/ending-epilogue.png");
        assertTrue("the epilogue's text", Emu.countNonBlack(0, 71, 240, 163) > 100);
        Story.until("the main menu", new Story.Check() {
            public boolean ok() {
                // The return to the menu needs both conditions: the game engine has been released
                // and the main menu has reached state 3.
                return Rules.gameEngine == null && MainMenuScreen.state == 3;
            }
        }, 1200);

        Story.menuNewGame();
        Emu.waitFrames(30);
        Emu.savePng("target/shots/ending-new-game.png");
        // The story value was 500 before the boss fight, so 100 here shows the finished game's
        // progress did not carry into the new one.
        assertEquals(100, Story.story());
        assertTrue("the village shows", Emu.countNonBlack(0, 0, 240, 320) > 60000);
        assertNull("no final boss in the village", Story.find(72));
        assertTrue(!Rules.bossDefeated);
        QuestManagerTest.walkInto("grandpa's opening talk");
        assertTrue(QuestManagerTest.shown(), QuestManagerTest.shown().startsWith("爷爷：孩子，你可算来了"));
    }
}
