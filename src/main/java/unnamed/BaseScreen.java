/*
 * Gives each screen a name-keyed slot in the shared ScreenManager and empty paint and input hooks
 * for subclasses to override; since switching goes through the manager, any screen can hand
 * control to another by name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 所有界面的基类：构造时按名字登记到ScreenManager，show()/start()设为当前界面。
 */
public class BaseScreen {

    protected String name;

    protected ScreenManager manager;

    public BaseScreen(String name, ScreenManager manager) {
        this.name = name;
        this.manager = manager;
        try {
            // A failed registration is only printed, so the object is still built even if the
            // manager did not take it.
            manager.registerScreen(name, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        manager.setCurrent(this);
    }

    public void start() {
        show();
    }

    public void switchScreen(String name) {
        manager.setCurrent(manager.findScreen(name));
    }

    public void paint(Graphics g) {
    }

    public void keyChanged(int keyCode, boolean repeated) {
    }

    public void onKey(int keyCode) {
    }

    public void onInt(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int key, int repeatCount) {
    }
}
