/*
 * A minimal screen that paints a white 240x320 background with one black text line at (10,10) and
 * hands every input event to BaseScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WelcomeScreen extends BaseScreen implements Drawable {

    public WelcomeScreen(String name, ScreenManager manager) {
        super(name, manager);
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0,0,240,320);
        g.setColor(0);
        g.drawString("hello,我挂了...", 10, 10, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 按键响应
     * @param keyCode
     */
    public void onKey(int keyCode) {
        // Each input override below only calls the BaseScreen version, so input behaviour comes
        // entirely from there.
        super.onKey(keyCode);
    }

    public void pointerDragged(int key, int repeatCount) {
        super.pointerDragged(key,repeatCount);
    }

    public void keyChanged(int keyCode, boolean repeated) {
        super.keyChanged(keyCode, repeated);
    }

    public void pointerPressed(int x, int y) {
        super.pointerPressed( x, y );
    }


}
