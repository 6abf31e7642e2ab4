/*
 * Runs a battle scene. The constructor builds a GameWorld and a QuestManager, loads the sprite
 * set, sprites, tilesets, map, logic, strings and background into the world, picks player 0 and
 * sets its walk, idle and land animations. It then registers a listener that routes the world's
 * collision and update callbacks into onHeroCollide, onSpriteHit and onSpriteUpdate. paint draws
 * the world, then a hint box when the quest mode is talk or notice, and drags are passed to
 * SkillTrigger with the player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Title: 战斗场景
 * <p/>
 */

public class BattleScreen extends BaseScreen implements Drawable {

    public GameWorld world = null;

    public Sprite hero = null;

    public QuestManager questManager = null;

    private short chapter = 0;

    private String[] hintText = null;

    public BattleScreen(String name, ScreenManager manager) {
        super(name, manager);

        world = new GameWorld(manager);
        questManager = new QuestManager(manager);

        world.loadSpriteSet("/a.bin");

        world.loadSprite(0, "/hero_hlw.img");
        // 描述文件ID与某个资源文件对应
        world.loadSprite(45, "/enemy_wugong.img");
        world.addTileset("/xuanfengditukuai3.img", 96, 48);
        world.addTileset("/xuanfengditukuai1.img", 128, 256);
        world.addTileset("/xuanfengditukuai2.img", 128, 224);
        world.addTileset("/xuanfengditukuai2.img", 128, 224);
        world.addTileset("/wuli_16x16.img", 256, 32);

        world.loadAll("/p0.bin", "/c.bin", 0);
        world.loadLogic("/aa.bin");
        // This runs before the animation setup below, which reads world.player.
        world.selectPlayerById(0);


        // 本关英雄行走、站立、落地的动画ID
        world.setWalkAnim(1);
        world.setIdleAnim(0);
        world.setLandAnim(10);
        world.player.setAnimId(0);
        world.player.markReady();

        world.loadStrings("/s.bin");

        world.loadBackground("/shandongbeijing1-0.png");
        // Each callback only forwards to the method of the same purpose on this screen, so game
        // reactions live in those methods.
        world.setListener(new SpriteListener() {
            public void onCollision(Sprite hero, Sprite heroIntersection) {
                BattleScreen.this.onHeroCollide(hero, heroIntersection);
            }

            public void onCollisionEnd(Sprite player, Sprite actor, int kind) {
                BattleScreen.this.onSpriteHit(player, actor, kind);
            }

            public void onObjectUpdate(Sprite sprite) {
                BattleScreen.this.onSpriteUpdate(sprite);
            }
        });
    }

    /**
     * Acts only on layer-1 sprites, and only when the newly pressed key mask equals exactly 1 <<
     * 20 (1048576) or 512. A mask with extra keys set matches neither. The touched sprite is
     * stopped, turned toward the hero and given action -1.
     */
    public void onHeroCollide(Sprite hero, Sprite heroIntersection) {
        if (heroIntersection.layer == 1
                && (world.getNewKeys() == 1 << 20 || world.getNewKeys() == 512)) {
            heroIntersection.markNotReady();
            heroIntersection.faceActor(hero);
            heroIntersection.setAction((short) -1);
        }
    }

    public void onSpriteHit(Sprite player, Sprite actor, int kind) {
    }

    public void onSpriteUpdate(Sprite sprite) {
        // Switches to the screen registered as "load" only when the player is removed, its
        // animation has ended and sequenceDone is false.
        if (sprite == world.player) {//英雄行动结束
            if(world.player.isRemoved() && world.player.isAnimEnd() && !world.player.sequenceDone)
                switchScreen("load");
        }
        // On every update, a layer-1 sprite with no parent gets its saved action back.
        if (sprite.layer == 1) {
            if (sprite.parent == null) {
                sprite.restoreAction();
            }
        }
    }

    public void paint(Graphics g) {
        // Clears the whole 240x320 screen before the world draws over it.
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 240, 320);
        world.render(g);
        /** 加入自己的自定义绘图 */
        if ((questManager.getMode() == QuestManager.MODE_TALK) || (questManager.getMode() == QuestManager.MODE_NOTICE)) {
            // The hint is a 100x20 box at the top-left with the first string in black at (2,2).
            // Later strings in the array are not drawn.
            if (hintText != null) {
                g.setColor(0x00ff00);
                g.fillRect(0, 0, 100, 20);
                g.setColor(0);
                g.drawString(hintText[0], 2, 2, Graphics.LEFT | Graphics.TOP);
            }
        }

    }


    /**
     * Key and repeat count go straight to SkillTrigger together with the player sprite.
     */
    public void pointerDragged(int key, int repeatCount) {
        SkillTrigger.handleKey(world.player, key, repeatCount);
    }

    public void onKey(int keyCode) {
        System.out.println("db");
    }
}
