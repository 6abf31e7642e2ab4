package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Saved games across restarts, pause and resume, music, touch soft keys (jobs.md J41-J44). */
public class SaveResumeTest {

    @After
    public void tearDown() {
        Emu.stop();
    }

    private static Sprite hero() {
        return Rules.gameEngine.player;
    }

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
        Steps.until("the chest opened", 100, () -> Rules.unlockedTalks.contains("0,1"));
        hero().setValue("money", "345");
        hero().setValue("hp", "60");
        hero().setMirrored(true);
        Rules.unlockedItemIds.addElement("2");  // a stone door opened on level 2
        Rules.pendingAutoItems = "Potion,50";
        Rules.equippedItems[1] = new ItemView(Rules.statBlocks[itemIndex("Ether")], 1, "Ether", "x");
        GameWorld.statDefaults.put("atk", "9");
        int ginseng = Integer.parseInt(hero().getValue("Ginseng"));
        hero().setPos(290, y);  // at the save point
        Emu.waitFrames(3);
        Emu.tap(Emu.FIRE);
        Steps.until("the save screen", 20, () -> GameMenuScreen.isActive());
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
        Steps.until("the record list", 20, () -> GameScreen2.state == 4);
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
        assertTrue(Rules.unlockedTalks.contains("0,1") && Rules.unlockedItemIds.contains("2"));
        for (int i = 0; i < Rules.gameEngine.entities.size(); i++) {
            Sprite s = (Sprite) Rules.gameEngine.entities.elementAt(i);
            if (s.getAnimState() == 14) {
                assertEquals("the chest stays open", 2, s.getAnimId());
            }
        }
        assertEquals("Potion", Rules.autoHealItemId);
        assertEquals("Ether", Rules.equippedItems[1].getTitle());
        assertEquals("9", GameWorld.statDefaults.get("atk"));
        assertEquals(0, Rules.gameEngine.control.state);
    }
}
