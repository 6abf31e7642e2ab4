/*
 * Boots the game in the emulator and makes the battle screen current. It checks by pixel colour
 * that the hero and enemies are drawn, and that FIRE makes an enemy behind the hero turn and walk
 * toward him. It then checks that ending the hero's part brings up a white load screen. tearDown
 * stops the game so the next test starts fresh.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import main.huluwa;

import org.junit.After;
import org.junit.Test;

public class BattleScreenTest {

    @After
    public void tearDown() {
        Emu.stop();
    }

    /**
     * Counts pixels in the rectangle that exactly equal rgb. For example, the hero's 20 by 34 box
     * holds 680 pixels, and more than 20 must match.
     */
    private static int count(int x0, int y0, int w, int h, int rgb) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                n += Emu.pixel(x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void itsWorldDrawsEnemiesTurnOnTheHeroAndTheLoadScreenFollowsHisEnd() {
        huluwa m = Emu.start();
        Emu.waitFrames(2);
        final BattleScreen battle = m.battle;
        assertSame(battle, huluwa.manager.findScreen("battle"));
        huluwa.manager.setCurrent(battle);
        Emu.waitFrames(10);
        final Sprite hero = battle.world.player;
        Emu.savePng("target/shots/battle.png");
        assertTrue("the hero (red coat) is drawn", count(hero.getX() - 10, hero.getY() - 34, 20, 34, 0xdd3322) > 20);
        assertTrue("the enemies (green) are drawn", count(0, 200, 240, 80, 0x448855) > 100);

        // an enemy of kind 1 walking left has passed the hero's middle but still touches him: fire
        Sprite enemy = null;
        for (int i = 0; i < battle.world.entities.size(); i++) {
            Sprite s = (Sprite) battle.world.entities.elementAt(i);
            // Type 45 with the smallest x gives the leftmost enemy of that type.
            if (s.getType() == 45 && (enemy == null || s.getX() < enemy.getX())) {
                enemy = s;
            }
        }
        final Sprite e = enemy;
        assertTrue(e.layer == 1 && !e.isMirrored());
        Story.until("the enemy at the hero's back", new Story.Check() {
            public boolean ok() {
                // Passed means at least 5 pixels left of the hero's x while the bounding boxes
                // still overlap. This is polled for up to 200 frames.
                return e.getX() < hero.getX() - 4 && DataUtil.intersects(hero.getBounds(), e.getBounds());
            }
        }, 200);
        Emu.press(Emu.FIRE);
        Emu.waitFrames(2);
        Emu.release(Emu.FIRE);
        assertTrue("it turns to the hero", e.isMirrored());
        int x = e.getX();
        Emu.waitFrames(4);
        assertTrue("and goes after him: " + x + " -> " + e.getX(), e.getX() > x);

        // the hero's part is over (removed, as Rules marks units that are done) and his last action ends
        hero.setRemoved(true);
        // Removal plus a finished one-frame sequence is the state this test expects to bring up
        // the load screen.
        hero.playSequence(new int[] {10}, 0);
        Story.until("the load screen", new Story.Check() {
            public boolean ok() {
                return Emu.pixel(200, 300) == 0xffffff;
            }
        }, 100);
        Emu.waitFrames(2);
        Emu.savePng("target/shots/battle-load.png");
        // 240 by 320 is 76800 pixels. Over 70000 white pixels, yet fewer than all of them
        // non-black, means some dark text remains.
        assertTrue("white with its text", count(0, 0, 240, 320, 0xffffff) > 70000 && Emu.countNonBlack(0, 0, 240, 320) < 76800);
    }
}
