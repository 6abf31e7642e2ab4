package unnamed;

/**
 * 可由ScreenManager绘制和分发按键的界面。
 */
public interface Drawable {
}
