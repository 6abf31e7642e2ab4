package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import main.huluwa;

import org.junit.After;
import org.junit.Test;

/** Every shipped map loads through the loading screen and Rules.onStateChange, as a map change does. */
public class MapsTest {

    @After
    public void tearDown() {
        Emu.stop();
    }

    @Test
    public void eachShippedMapLoadsWithItsHeroAndUnits() {
        Emu.newGame();
        int[] levels = {2, 3, 1000, 0};
        for (int i = 0; i < levels.length; i++) {
            Rules.currentLevelId = levels[i];
            // Disposing and clearing the engine before each load makes the loading screen build a
            // new one for this level, so every check below runs on this map's engine and not on
            // the previous map's.
            Rules.gameEngine.dispose();
            Rules.gameEngine = null;
            LoadingScreen loading = new LoadingScreen("loading", huluwa.manager);
            loading.setNextScreen(huluwa.gameView);
            loading.start();
            Emu.waitUntilPlaying(levels[i]);
            assertNotNull("hero on level " + levels[i], Rules.gameEngine.player);
            assertTrue("units on level " + levels[i], Rules.gameEngine.entities.size() > 1);
            // the logic rules look units up by type and id: one that the map lacks is none, not the last one looked at
            assertNotNull(Rules.gameEngine.findEntity(0, -1));
            assertNull("a hero of an id the map lacks", Rules.gameEngine.findEntity(0, 99));
            assertNull("a type the map lacks", Rules.gameEngine.findEntity(999, -1));
            Emu.savePng("target/shots/map" + levels[i] + ".png");
            // The whole 240x320 screen must show more than 1000 non-black pixels.
            assertTrue("level " + levels[i] + " draws", Emu.countNonBlack(0, 0, 240, 320) > 1000);
        }
    }

    @Test
    public void dataTextsSplitAtEachSeparator() {
        // The separator may be longer than one character. A text without it comes back whole, as a
        // single element.
        assertArrayEquals(new String[] {"20", "10", "0"}, DataUtil.splitString("20,10,0", ","));
        assertArrayEquals(new String[] {"a", "b"}, DataUtil.splitString("a::b", "::"));
        assertArrayEquals(new String[] {"ab"}, DataUtil.splitString("ab", "::"));
    }
}
