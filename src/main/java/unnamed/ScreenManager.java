/*
 * Holds named screens in a Hashtable, tracks the current screen, and forwards paint and input to
 * it only when it implements Drawable. It also holds the canvas, world, sprite set, value table
 * and state byte used by the screens. Remembering the last painted screen lets it clear key state
 * once after each switch.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ScreenManager {

    private BaseScreen currentScreen = null;

    private Hashtable screens = null;

    private BaseScreen lastScreen = null;

    public GameCanvas canvas = null;

    public SpriteSet config = null;

    public GameWorld world = null;

    public byte state = 0;

    public ValueTable vars = null;

    public static boolean enabled = true;

    public GameMenuScreen gameMenu = new GameMenuScreen();

    public ScreenManager() {
        screens = new Hashtable();
        vars = new ValueTable();
    }

    public void setCurrent(BaseScreen screen) {
        this.currentScreen = screen;
    }

    public void setCanvas(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public void setWorld(GameWorld gameWorld) {
        world = gameWorld;
    }

    /**
     * On the first paint after the current screen changes, key state is reset once, when a canvas
     * is set, before the new screen paints.
     */
    public void render(Graphics graphics) {
        if(currentScreen != null && currentScreen instanceof Drawable) {
            if(lastScreen != currentScreen) {
                if(canvas != null) {
                    GameCanvas.resetKeys();
                }
                lastScreen = currentScreen;
            }
            currentScreen.paint(graphics);
        }
    }


    public void keyEvent(int keyCode, boolean repeated) {
        // While the static enabled flag is false, key change events are dropped.
        if( !enabled){
            return;
        }
        if(currentScreen != null && currentScreen instanceof Drawable) {
            currentScreen.keyChanged(keyCode, repeated);
        }
    }

    /**
     * World input runs only when a world exists, the current screen is Rules, state is 0, and the
     * game menu is neither active nor visible.
     */
    public void dispatchAction(int keyCode) {
        if(world != null)
            if((currentScreen instanceof Rules) && (state == 0)
                    && (!GameMenuScreen.isActive())
                    && (!GameMenuScreen.isVisible()))
                world.handleInput(keyCode);
    }

    public void dispatchKey(int keyCode) {
        if( currentScreen != null && currentScreen instanceof Drawable)
            currentScreen.onKey(keyCode);
    }

    public void dispatchPointerPressed(int x, int y) {
        if( currentScreen != null && currentScreen instanceof Drawable)
            currentScreen.pointerPressed(x, y);
    }

    public void dispatchRepeatedKey(int key, int repeatCount) {
        if( currentScreen != null && currentScreen instanceof Drawable){
            currentScreen.pointerDragged(key, repeatCount);
        }
    }


    /**
     * contains checks values, so the same screen object under a second name is rejected. A
     * different screen under an existing name replaces the old one.
     */
    public void registerScreen(String name, BaseScreen screen ) throws Exception {
        if(this.screens.contains(screen)){
            throw new Exception("find the same screen.");
        }
        screens.put(name, screen);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public BaseScreen findScreen(String name) {
        return (BaseScreen)screens.get(name);
    }

    /**
     * Key releases are passed to onInt on the current screen.
     */
    public void dispatchKeyUp(int keyCode) {
        if( currentScreen != null && currentScreen instanceof Drawable)
            currentScreen.onInt(keyCode);

    }
}
