package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BossLevelTest {

    @After
    public void tearDown() {
        Emu.stop();
    }

    @Test
    public void theStoryDefeatMovesTheHeroOnAndTheBossLevelFightOpensLevel20() {
        Story.newGame();

        // the lair (level 5) at story 101: the demon king speaks (story 169) and strikes from behind his wall
        Story.continueAt(4, 101, 0, 40, 261);
        assertEquals(169, Story.talk());
        Story.until("the story defeat", new Story.Check() {
            public boolean ok() {
                return Rules.currentLevelId == 3;
            }
        }, 1500);
        Story.loaded(3);
        Emu.savePng("target/shots/boss-after-defeat.png");
        // After the story defeat the hero's HP is back at his MaxHP value.
        assertEquals("revived", Story.hp(Story.hero()), Integer.parseInt(Story.hero().getValue("MaxHP")));
        assertEquals("at the cave's entry 1", 40, Story.hero().getX());
        assertEquals(169, Story.story());

        // the king's hall, level 29 (in Rules.bossLevelIds) at story 200: no fighting
        Story.continueAt(28, 200, 0, 40, 261);
        assertTrue(Rules.bossLevelFlag);
        final Sprite king = Story.find(70);
        Story.hold(Emu.RIGHT, "the king", new Story.Check() {
            public boolean ok() {
                return Story.hero().getX() >= king.getX() - 30;
            }
        }, 200);
        // Six taps take 30 frames; none may hurt the king while the boss level flag holds.
        for (int i = 0; i < 6; i++) {
            Emu.tap(Emu.FIRE);
        }
        assertEquals("no damage before story 30000", 50, Story.hp(king));
        // behind him he speaks: story 30000 ends the boss level's truce
        assertEquals(30000, Story.talk());
        // Two frames for the game to clear the flag after the talk.
        Emu.waitFrames(2);
        assertFalse(Rules.bossLevelFlag);
        Story.until("the king's projectiles", new Story.Check() {
            public boolean ok() {
                return Story.find(71) != null;
            }
        }, 200);
        Emu.savePng("target/shots/boss-projectile.png");
        assertFalse(Rules.bossDefeated);
        Story.fight(king);
        // Story.fight returns once the king's HP is 0 or below.
        assertTrue("the king is beaten: " + Story.hp(king), Story.hp(king) <= 0);
        assertTrue(Rules.bossDefeated);

        // his door (to level 20, closed while he lives) now leads on
        Emu.waitFrames(20);
        Story.hold(Emu.RIGHT, "the door to level 20", new Story.Check() {
            public boolean ok() {
                // x 296 is taken as the door's position.
                return Story.hero().getX() >= 296;
            }
        }, 200);
        Emu.tap(Emu.FIRE);
        Story.loaded(20);
        assertNotNull(Story.hero());
        // the king's defeat is not saved: from here on no door leads back to where a save can be made
        Story.hold(Emu.LEFT, "the shrine's left end", new Story.Check() {
            public boolean ok() {
                // x 22 is taken as the shrine's left end.
                return Story.hero().getX() <= 22;
            }
        }, 100);
        Emu.tap(Emu.FIRE);
        // Ten frames after FIRE the level must still be 20: the left end leads nowhere.
        Emu.waitFrames(10);
        assertEquals(20, Rules.currentLevelId);
    }
}
