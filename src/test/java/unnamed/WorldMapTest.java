package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import main.huluwa;

import org.junit.After;
import org.junit.Test;

public class WorldMapTest {

    @After
    public void tearDown() {
        // Each test starts its own emulator, so it is stopped even after a failure.
        Emu.stop();
    }

    private static void key(int key) {
        Emu.tap(key);
        Emu.waitFrames(3);
    }

    private static void assertOnNode(int node, int x, int y) {
        assertEquals("node", node, Rules.mapNode);
        assertEquals("hero x on node " + node, x, Story.hero().getX());
        assertEquals("hero y on node " + node, y, Story.hero().getY());
    }

    @Test
    public void theForestExitLeadsToTheMapWhereKeysMoveBetweenNodesAndFireEntersOpenOnes() throws Exception {
        Story.newGame();
        // a save in the forest, just before its exit to the world map (map_num 1001), once the task is taken
        Story.continueAt(2, 101, 1, 590, 261);
        Story.hold(Emu.RIGHT, "the exit to the world map", new Story.Check() {
            public boolean ok() {
                return Rules.currentLevelId == 1000;
            }
        }, 100);
        Story.loaded(1000);
        Emu.savePng("target/shots/world-map.png");
        assertOnNode(1, 120, 280);
        // the world image instead of tiles (away from the HUD, the nodes and the hero)
        BufferedImage world = ImageIO.read(huluwa.class.getResourceAsStream("/shijie.img"));
        int same = 0;
        for (int y = 100; y < 130; y++) {
            for (int x = 100; x < 160; x++) {
                // Alpha is masked off; only RGB is compared.
                same += (world.getRGB(x, y) & 0xffffff) == Emu.pixel(x, y) ? 1 : 0;
            }
        }
        // The area is 60 × 30 = 1800 pixels, so at most 99 may differ.
        assertTrue("the world image shows: " + same + " of 1800 pixels", same > 1700);

        // Node numbers do not follow screen order: UP goes from 1 to 2, then 5, then 4.
        key(Emu.UP);
        assertOnNode(2, 56, 224);
        key(Emu.UP);
        assertOnNode(5, 56, 148);
        key(Emu.UP);
        assertOnNode(4, 56, 72);
        // the task view first (the limit text needs a rank), then fire on the closed node
        key(Emu.SOFT_RIGHT);
        key(Emu.FIRE);
        // State 0 shows fire closed the task view, so the next fire reaches the node.
        assertEquals(0, Rules.gameEngine.manager.state);
        key(Emu.FIRE);
        Emu.savePng("target/shots/world-map-limit.png");
        assertTrue("the map limit text shows", Rules.mapLimitShown);
        assertEquals(6, Rules.gameEngine.manager.state);
        // Fire on a closed node leaves the hero where he was.
        assertEquals(4, Rules.mapNode);
        key(Emu.FIRE);
        assertEquals(0, Rules.gameEngine.manager.state);

        key(Emu.DOWN);
        assertOnNode(5, 56, 148);
        key(Emu.FIRE);
        Story.loaded(4);
        assertEquals("at the lair's entry", 40, Story.hero().getX());
    }
}
