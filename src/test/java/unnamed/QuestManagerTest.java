/*
 * Starts talks by walking the hero right into a unit until the engine's manager reports state 4,
 * the talk state; FIRE then pages through lines, read from the talkLines field of Rules by
 * reflection. The tests check each page's text, the story variable the grandpa's talk sets, and
 * that a unit with nothing left to say lets the hero pass with no dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameplayTest.hero;
import static unnamed.GameplayTest.until;

import org.junit.AfterClass;
import org.junit.Test;

/** Issue 3: talks from /task.bin through Rules.onCollision (the hero walks into the unit). */
public class QuestManagerTest {
    @AfterClass
    public static void stop() {
        Emu.stop();
    }

    static String shown() {
        return ((String[]) GameplayTest.field(Rules.class, "talkLines"))[0];
    }

    static void walkInto(String what) {
        Emu.press(Emu.RIGHT);
        // The right key stays held until the talk opens or until gives up at 30, then is released
        // so the hero stops.
        until(what, () -> Rules.gameEngine.manager.state == 4, 30);
        Emu.release(Emu.RIGHT);
        Emu.waitFrames(2);
    }

    @Test
    public void theGrandpasTalkPagesClosesAndMovesTheStoryOn() {
        Emu.newGame();
        GameplayTest.ready(60);
        walkInto("the grandpa talks");
        assertTrue(shown().startsWith("爷爷：孩子"));
        assertEquals("the talk box", GameplayTest.TALK_BOX_EDGE, Emu.pixel(120, 260));
        String[] next = {"葫芦娃：", "爷爷：好孩子", "接到任务"};
        for (int i = 0; i < next.length; i++) {
            Emu.tap(Emu.FIRE);
            assertTrue(next[i] + ": " + shown(), Rules.gameEngine.manager.state == 4 && shown().startsWith(next[i]));
        }
        assertEquals("a notice", GameplayTest.NOTICE_FILL, Emu.pixel(28, 185));
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(3);
        assertTrue("closed", Rules.gameEngine.manager.state == 0 && !GameMenuScreen.isVisible());
        assertEquals(101, Rules.gameEngine.manager.vars.getInt("story"));

        // Back at x 40, walking right meets the grandpa again, now with story 101 and so another
        // talk.
        hero().setPos(40, 271);
        Emu.waitFrames(3);
        walkInto("the grandpa talks again");
        assertTrue(shown(), shown().startsWith("爷爷：山林就在村子外面"));
    }

    @Test
    public void aUnitWithNothingToSayShowsNoDialog() {
        GameplayTest.forest(60);  // story 101, talk 1: the entrance zone (kind 5) has had its say
        Sprite zone = GameplayTest.unit(62, 110);
        assertEquals(5, zone.layer);
        assertEquals(null, Rules.questManager.getTalk(hero(), zone));
        Emu.press(Emu.RIGHT);
        // Checked after every single frame, so even a dialog open for one frame fails the test.
        for (int i = 0; i < 16; i++) {  // through the zone, 92-128
            Emu.waitFrames(1);
            assertTrue(Rules.gameEngine.manager.state == 0 && !GameMenuScreen.isVisible());
        }
        Emu.release(Emu.RIGHT);
        assertTrue("walked through", hero().getX() > 130);
        assertEquals(0, Rules.questManager.getMode());
        assertFalse(GameMenuScreen.isVisible());
    }
}
