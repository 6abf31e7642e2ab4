/*
 * Implementors receive contact start, contact end with a kind, and per-sprite updates.
 */
package unnamed;

/**
 * GameWorld每帧的碰撞、攻击命中与单位更新回调。
 */
public interface SpriteListener {

    void onCollision(Sprite a, Sprite b);

    void onCollisionEnd(Sprite a, Sprite b, int kind);

    void onObjectUpdate(Sprite sprite);
}
