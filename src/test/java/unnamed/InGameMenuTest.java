/*
 * Tests the in-game menu. Each test starts a fresh emulator and plays from the splash screen into
 * a new game in the village, then sends keys with tap(), which lets 3 frames pass after each one.
 * Results are read from static state in Rules, GameMenuScreen and SoundManager, from the pixels of
 * the last frame, and from menuText(). menuText() paints the menu a second time and records every
 * string it draws. openMenu() assumes the cursor starts on entry 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import main.huluwa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The in-game menu: keys go in through the emulator, the state of Rules/GameMenuScreen and the screen come out. */
public class InGameMenuTest {
    /**
     * ASCII codes of the keys '0', '2' and '8'.
     */
    static final int K0 = 48, K2 = 50, K8 = 56;

    @Before
    public void newGameInTheVillage() {
        Emu.start();
        // Both waits are bounded by wall-clock time. If the first one times out, the test just
        // carries on; only a missing engine after the second wait fails it.
        long end = System.currentTimeMillis() + 10000;
        while (!SplashScreen.awaitingInput && System.currentTimeMillis() < end) {
            Emu.waitFrames(1);
        }
        Emu.tap(Emu.SOFT_LEFT);                       // music on
        Emu.waitFrames(30);
        Emu.tap(Emu.FIRE);
        Emu.waitFrames(20);
        Emu.tap(Emu.SOFT_RIGHT);                      // skip the story
        end = System.currentTimeMillis() + 20000;
        while ((Rules.gameEngine == null || Rules.gameEngine.player == null || !GameCanvas.wasActive)
                && System.currentTimeMillis() < end) {
            Emu.waitFrames(1);
        }
        assertNotNull("the village loaded", Rules.gameEngine);
        Emu.waitFrames(10);
    }

    @After
    public void tearDown() {
        Emu.stop();
    }

    static void tap(int... keys) {
        for (int k : keys) {
            Emu.tap(k);
            Emu.waitFrames(3);
        }
    }

    static String v(String name) {
        return Rules.gameEngine.player.getValue(name);
    }

    static void set(String name, int value) {
        Rules.gameEngine.player.setValue(name, String.valueOf(value));
    }

    static void standAt(int x) {
        // Keeps the hero's current y and moves only x. The 5 frames let any trigger at the new
        // spot run.
        Rules.gameEngine.player.setPos(x, Rules.gameEngine.player.posY);
        Emu.waitFrames(5);
    }

    /** LSK, wait for the entries to slide in, move down to the entry (1..5) and open it. */
    static void openMenu(int entry) {
        tap(Emu.SOFT_LEFT);
        Emu.waitFrames(15);
        // The cursor starts on entry 1, so entry 3, for example, needs two presses of 8.
        for (int i = 1; i < entry; i++) {
            tap(K8);
        }
        tap(Emu.FIRE);
        Emu.waitFrames(12);
    }

    /** The strings the menu draws on its current page (painted once more into an offscreen image). */
    static String menuText() {
        J2SEMutableImage img = new J2SEMutableImage(Emu.W, Emu.H);
        final List<String> texts = new ArrayList<String>();
        Graphics2D g2 = (Graphics2D) img.getImage().getGraphics();
        g2.setClip(0, 0, Emu.W, Emu.H);
        // The anonymous graphics records each string before drawing it. List.toString joins them
        // as "[a, b]", so checks can match the ", " between strings that are drawn one after
        // another.
        huluwa.gameView.menuScreen.paint(new J2SEDisplayGraphics(g2, img) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
                super.drawString(s, x, y, anchor);
            }
        });
        return texts.toString();
    }

    static Object menuField(String name) throws Exception {
        Field f = GameMenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) works only for static fields of GameMenuScreen.
        return f.get(null);
    }

    /** Pixels of the given colour in a rectangle of the last frame. */
    static int count(int x, int y, int w, int h, int rgb) {
        int[] px = Emu.screen();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // The frame is row-major with width Emu.W. A rectangle that reaches past the
                // screen runs off the array and throws.
                n += (px[j * Emu.W + i] & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void menuOpensOverTheFrozenGameMovesWith2And8AndClosesWithMusic() throws Exception {
        int x = Rules.gameEngine.player.posX;
        tap(Emu.SOFT_LEFT);
        Emu.waitFrames(15);
        assertTrue(GameMenuScreen.isActive());
        assertEquals(6, Rules.gameEngine.manager.state);
        assertEquals("music stops", -1, SoundManager.currentTrack);
        tap(K8, K8);
        // Starting from entry 1, two presses of 8 reach 3 and one press of 2 goes back to 2.
        assertEquals(3, menuField("menuCursor"));
        tap(K2);
        assertEquals(2, menuField("menuCursor"));
        // entry 2 is lit (G_M_1's orange), entry 1 is not
        assertTrue(count(5, 136, 64, 16, 0xe68c1e) > 300);
        assertEquals(0, count(5, 110, 64, 16, 0xe68c1e));
        Emu.press(Emu.RIGHT);
        Emu.waitFrames(10);
        Emu.release(Emu.RIGHT);
        // The game is frozen in state 6, so holding RIGHT for 10 frames must not move the hero.
        assertEquals("the hero stays while the menu is open", x, Rules.gameEngine.player.posX);
        tap(Emu.SOFT_RIGHT);
        assertFalse(GameMenuScreen.isActive());
        assertEquals(0, Rules.gameEngine.manager.state);
        assertEquals("music plays again", 2, SoundManager.currentTrack);
    }

    @Test
    public void statusPageShowsTheHeroValuesOfTheHud() throws Exception {
        set("hp", 77);
        set("exp", 20);
        set("atk", 15);
        set("def", 3);
        set("Dodge", 25);
        set("Crit", 60);
        set("money", 345);
        openMenu(1);
        assertEquals(1, GameMenuScreen.selectedTab);
        String text = menuText();
        // HUD values: hp 77/100, mp 50/50, exp 20/50, atk 15, def 3. Dodge and Crit are in
        // thousandths and shown as percents with one decimal: 25 gives 2.5% and 60 gives 6.0%.
        for (String s : new String[] {" 77/100", " 50/50", " 20/50", "15", "3", "2.5%", "6.0%"}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
        assertEquals(345, menuField("gold"));
        assertEquals(1, menuField("heroLevel"));             // the level drawn next to LV
    }

    @Test
    public void skillsPageShowsRangeAndTheMpCostAtTheHerosLevel() {
        set("PlayLevel", 9);
        set("mp", 50);
        openMenu(2);
        assertEquals(2, GameMenuScreen.selectedTab);
        String text = menuText();
        // The costs are found after the page was captured: mp is set to 50, consumeMana runs, and
        // the drop is read, with mp reset to 50 between the two skills.
        Rules.consumeMana(2);                                // what key 7 costs at this level
        int cost7 = 50 - Integer.parseInt(v("mp"));
        set("mp", 50);
        Rules.consumeMana(5);                                // key 9
        int cost9 = 50 - Integer.parseInt(v("mp"));
        assertTrue(text, text.contains("最小攻击:130%, 最大攻击:145%, 消耗法力:" + cost9
                + ", 最小攻击:120%, 最大攻击:130%, 消耗法力:" + cost7));
    }

    @Test
    public void itemsUseAPotionOrABoostAndTheListFollows() {
        set("hp", 30);
        set("Ginseng", 1);
        openMenu(3);
        // hp 30 plus one potion gives 80. A second potion caps at the MaxHP of 100, and the empty
        // stock removes the potion from the list, leaving 2 entries.
        assertEquals(3, Rules.itemList.size());
        assertTrue(menuText().contains("金创药"));
        tap(Emu.FIRE, K8, Emu.FIRE);                         // 设置/使用/取消: 使用
        assertEquals("80", v("hp"));
        assertEquals("1", v("Potion"));
        assertEquals(1, ((ItemView) Rules.itemList.elementAt(0)).getAmount());
        tap(Emu.FIRE, K8, Emu.FIRE);
        assertEquals("100", v("hp"));                        // up to the maximum
        assertEquals("0", v("Potion"));
        assertEquals("the potion leaves the list", 2, Rules.itemList.size());
        tap(K8, Emu.FIRE, Emu.FIRE);                         // 人参 (使用/取消): a permanent MaxHP +20
        assertEquals("120", v("MaxHP"));
        assertEquals("0", v("Ginseng"));
        assertEquals(1, Rules.itemList.size());
    }

    @Test
    public void autoPotionIsSetFromTheItemsPageShownInTheHudAndDrunkAtTheThreshold() {
        // A red pixel count in the HUD's left slot shows whether a potion is set there.
        assertEquals("no potion in the HUD's left slot yet", 0, count(40, 296, 30, 20, 0xdd3322));
        openMenu(3);
        tap(Emu.FIRE, Emu.FIRE);                             // 设置
        assertTrue(Rules.autoPercentOpen);
        tap(Emu.RIGHT);
        assertTrue(menuText().contains("<<60>>"));
        // The threshold is compared with hp as a percent of MaxHP: 61 of 100 is above 60 and
        // nothing is drunk, while 60 drinks a potion up to the cap of 100. Then 10 gives 60, and
        // with the stock empty the slot is cleared.
        tap(Emu.FIRE, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT);
        assertEquals("Potion", Rules.autoHealItemId);
        assertEquals(60, Rules.autoHealThreshold);
        Emu.waitFrames(3);
        assertTrue("the red potion in the HUD's left slot", count(40, 296, 30, 20, 0xdd3322) > 20);
        set("hp", 61);                                       // MaxHP 100: above 60%
        Emu.waitFrames(5);
        assertEquals("2", v("Potion"));
        set("hp", 60);
        Emu.waitFrames(5);
        assertEquals("100", v("hp"));
        assertEquals("1", v("Potion"));
        set("hp", 10);
        Emu.waitFrames(5);
        assertEquals("60", v("hp"));
        set("hp", 10);
        Emu.waitFrames(5);
        assertEquals("no potion left", "10", v("hp"));
        assertEquals("the slot is cleared with the stock", "", Rules.autoHealItemId);
        assertEquals(0, count(40, 296, 30, 20, 0xdd3322));
    }

    @Test
    public void equipmentPageEquipsAndUnequipsTheSwordFromTheChest() {
        standAt(340);
        tap(Emu.FIRE);                                       // open the chest
        Emu.waitFrames(40);
        for (int i = 0; i < Rules.gameEngine.entities.size(); i++) {
            Sprite s = (Sprite) Rules.gameEngine.entities.elementAt(i);
            // The sword is the type-105 entity with animation 4; standing on it picks it up.
            if (s.getType() == 105 && s.getAnimId() == 4) {
                standAt(s.posX);
            }
        }
        Emu.waitFrames(20);
        assertEquals("1", v("Sword"));
        openMenu(1);
        tap(Emu.RIGHT);
        assertTrue(menuText().contains("未装备, 木剑"));
        tap(Emu.FIRE);
        // Equipping takes the sword out of the stock and raises atk from 12 to 17; unequipping
        // reverses both.
        assertEquals("17", v("atk"));
        assertEquals("0", v("Sword"));
        assertEquals("Sword", Rules.equippedItems[0].getItemId());
        assertTrue(menuText().contains("已装备"));
        tap(Emu.FIRE);
        assertEquals("12", v("atk"));
        assertEquals("1", v("Sword"));
        assertEquals(null, Rules.equippedItems[0]);
    }

    /** At the shop keeper (x 232): opens the shop; 200 gold, 2 金创药, 1 回气丹 at the start. */
    static void openShop() {
        standAt(232);
        tap(Emu.FIRE);
        assertEquals(11, GameMenuScreen.selectedTab);
    }

    @Test
    public void shopBuysAndSellsWithAQuantity() {
        openShop();
        assertEquals(4, Rules.shopItemList.size());
        // Two 回气丹 cost 40 in total, so gold goes from 200 to 160 and the stock from 1 to 3. K0
        // then switches to selling, where one 金创药 brings in 10.
        tap(Emu.RIGHT, Emu.FIRE, Emu.RIGHT);                 // 回气丹 x2
        assertTrue(Rules.quantityOpen);
        assertTrue(menuText().contains("购买总金额:40"));
        tap(Emu.FIRE);
        assertEquals("160", v("money"));
        assertEquals("3", v("Ether"));
        assertFalse(Rules.quantityOpen);
        tap(K0, Emu.FIRE, Emu.FIRE);                         // sell one 金创药
        assertEquals("170", v("money"));
        assertEquals("1", v("Potion"));
        tap(Emu.SOFT_RIGHT);
        assertFalse(GameMenuScreen.isActive());
    }

    @Test
    public void shopRefusesABuyWithTooLittleGoldAndASaleOfMoreThanOwned() {
        set("money", 50);
        openShop();
        // 仙丹 costs 60 against 50 gold, so the buy is refused and the quantity box stays open.
        tap(Emu.RIGHT, Emu.RIGHT, Emu.FIRE, Emu.FIRE);       // 仙丹 at 60
        assertEquals("50", v("money"));
        assertEquals("0", v("Elixir"));
        assertTrue("the quantity box stays open", Rules.quantityOpen);
        tap(Emu.SOFT_RIGHT, K0, Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT);
        // The sale quantity stops at the stock owned, and sellItem must also refuse 3 when called
        // directly.
        assertEquals("the quantity stops at the 2 金创药 owned", 2, Rules.tradeQuantity);
        assertFalse(Rules.sellItem((ItemView) Rules.itemList.elementAt(0), 3));
        assertEquals("50", v("money"));
        assertEquals("2", v("Potion"));
    }

    @Test
    public void savePointWritesTheChosenSlot() {
        standAt(290);
        tap(Emu.FIRE);
        assertEquals(10, GameMenuScreen.selectedTab);
        assertTrue(menuText().contains("记录二：空"));
        // DOWN moves to the second slot, index 1 in saveSlots; column 0 holds the place name and
        // column 3 the level. The first slot must stay empty.
        tap(Emu.DOWN, Emu.FIRE);
        assertEquals("村庄", Rules.saveSlots[1][0]);
        assertEquals("0", Rules.saveSlots[1][3]);          // the level
        assertFalse("-:-:-".equals(Rules.formatPlayTime(1)));
        assertTrue(menuText().contains("记录二：村庄"));
        assertEquals("空", Rules.saveSlots[0][0]);
    }

    @Test
    public void systemMenuResumesLoadsDeletesSetsVolumeHelpsAndGoesBackToTheMainMenu() throws Exception {
        standAt(290);
        // Saves into the first slot at x 290, then moves away and changes gold, so a correct load
        // must bring back 200 gold and x 290.
        tap(Emu.FIRE, Emu.FIRE, Emu.SOFT_RIGHT);            // saved into 记录一 at x 290
        standAt(40);
        set("money", 7);
        openMenu(5);
        assertEquals(5, GameMenuScreen.selectedTab);
        tap(Emu.FIRE);                                       // 返回游戏
        assertFalse(GameMenuScreen.isActive());
        assertEquals(0, Rules.gameEngine.manager.state);
        openMenu(5);
        tap(Emu.DOWN, Emu.FIRE);                             // 载入
        assertEquals(6, GameMenuScreen.selectedTab);
        tap(Emu.FIRE);
        long end = System.currentTimeMillis() + 20000;
        // A load is finished once the engine is back, loadedSlotIndex has returned to -1 and the
        // canvas is active again.
        while ((Rules.gameEngine == null || Rules.loadedSlotIndex != -1 || !GameCanvas.wasActive)
                && System.currentTimeMillis() < end) {
            Emu.waitFrames(1);
        }
        Emu.waitFrames(10);
        assertEquals("200", v("money"));
        assertEquals(290, Rules.gameEngine.player.posX);
        openMenu(5);
        tap(Emu.DOWN, Emu.FIRE, K0);                         // delete 记录一
        assertEquals("空", Rules.saveSlots[0][0]);
        assertTrue(menuText().contains("记录一：空"));
        tap(Emu.SOFT_RIGHT, Emu.DOWN, Emu.FIRE);             // 音量
        // Five presses of LEFT take the volume to 0, and a volume of 0 must also turn the music
        // off. Two presses of RIGHT then give 2 with the music back on.
        for (int i = 0; i < 5; i++) {
            tap(Emu.LEFT);
        }
        assertEquals(0, SoundManager.volume);
        assertFalse(Rules.musicOn);
        tap(Emu.RIGHT, Emu.RIGHT, Emu.SOFT_RIGHT);
        assertEquals(2, SoundManager.volume);
        assertTrue(Rules.musicOn);
        tap(Emu.DOWN, Emu.FIRE);                             // 帮助
        assertEquals(8, GameMenuScreen.selectedTab);
        String first = menuText();
        tap(K8);
        assertFalse("the help pages on", first.equals(menuText()));
        tap(Emu.SOFT_RIGHT, Emu.DOWN, Emu.FIRE);             // 回到主菜单?
        assertTrue(menuText().contains("是否回到主菜单"));
        tap(Emu.SOFT_RIGHT);
        assertEquals("no: back to the system menu", 5, GameMenuScreen.selectedTab);
        // SOFT_RIGHT answers no and leaves the system menu open. FIRE followed by SOFT_LEFT
        // confirms, and then ScreenManager's private currentScreen is polled until it is the main
        // menu.
        tap(Emu.FIRE, Emu.SOFT_LEFT);
        Field f = ScreenManager.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        end = System.currentTimeMillis() + 15000;
        while (f.get(huluwa.manager) != huluwa.mainMenu && System.currentTimeMillis() < end) {
            Emu.waitFrames(1);
        }
        assertEquals(null, Rules.gameEngine);
        assertTrue("the main menu", f.get(huluwa.manager) == huluwa.mainMenu);
    }
}
