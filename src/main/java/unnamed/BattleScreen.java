package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Title: 战斗场景
 * <p/>
 */

public class BattleScreen extends BaseScreen implements Drawable {

    public GameWorld map = null;

    public Sprite hero = null;

    public QuestManager questManager = null;

    private short chapter = 0;

    private String[] hintText = null;

    public BattleScreen(String name, ScreenManager screenManager) {
        super(name, screenManager);

        map = new GameWorld(screenManager);
        questManager = new QuestManager(screenManager);

        map.showDialog("/a.bin");

        map.loadActor(0, "/hero_hlw.img");
        // 描述文件ID与某个资源文件对应
        map.loadActor(45, "/enemy_wugong.img");
        map.addOverlay("/xuanfengditukuai3.img", 96, 48);
        map.addOverlay("/xuanfengditukuai1.img", 128, 256);
        map.addOverlay("/xuanfengditukuai2.img", 128, 224);
        map.addOverlay("/xuanfengditukuai2.img", 128, 224);
        map.addOverlay("/wuli_16x16.img", 256, 32);

        map.loadAll("/p0.bin", "/c.bin", 0);
        map.loadLogic("/aa.bin");
        map.selectPlayerById(0);


        // 本关英雄出生的传送门ID
        map.setPortalId(1);
        map.setPortalX(0);
        map.setPortalY(10);
        map.player.setAnimId(0);
        map.player.markReady();

        map.loadStrings("/s.bin");

        map.sendMessage("/shandongbeijing1-0.png");
        map.setListener(new SpriteListener() {
            public void onCollision(Sprite hero, Sprite heroIntersection) {
                BattleScreen.this.onHeroCollide(hero, heroIntersection);
            }

            public void onCollisionEnd(Sprite enemyBullets, Sprite enemyIntersection, int badType) {
                BattleScreen.this.onSpriteHit(enemyBullets, enemyIntersection, badType);
            }

            public void onObjectUpdate(Sprite sprite) {
                BattleScreen.this.onSpriteUpdate(sprite);
            }
        });
    }

    public void onHeroCollide(Sprite hero, Sprite heroIntersection) {
        if (heroIntersection.layer == 1
                && (map.getCameraDepth() == 1 << 20 || map.getCameraDepth() == 512)) {
            heroIntersection.markNotReady();
            heroIntersection.faceActor(hero);
            heroIntersection.setAction((short) -1);
        }
    }

    public void onSpriteHit(Sprite enemyBullets, Sprite enemyIntersection, int badType) {
    }

    public void onSpriteUpdate(Sprite sprite) {
        if (sprite == map.player) {//英雄行动结束
            if(map.player.isPaused() && map.player.isAnimEnd() && !map.player.playing)
                switchScreen("load");
        }
        if (sprite.layer == 1) {
            if (sprite.parent == null) {
                sprite.restoreAction();
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 240, 320);
        map.render(g);
        /** 加入自己的自定义绘图 */
        if ((questManager.getMode() == 1) || (questManager.getMode() == 3)) {
            if (hintText != null) {
                g.setColor(0x00ff00);
                g.fillRect(0, 0, 100, 20);
                g.setColor(0);
                g.drawString(hintText[0], 2, 2, Graphics.LEFT | Graphics.TOP);
            }
        }

    }


    public void pointerDragged(int x, int y) {
        SkillTrigger.handleKey(map.player, x, y);
    }

    public void onKey(int keyCode) {
        System.out.println("db");
    }
}
