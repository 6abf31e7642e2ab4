package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ScreenManager {

    private BaseScreen currentScreen = null;

    private Hashtable screens = null;

    private BaseScreen lastScreen = null;

    public GameCanvas gameMap = null;

    public SpriteSet config = null;

    public GameWorld eventHandler = null;

    public byte state = 0;

    public ValueTable vars = null;

    public static boolean enabled = true;

    public GameMenuScreen timer = new GameMenuScreen();

    public ScreenManager() {
        screens = new Hashtable();
        vars = new ValueTable();
    }

    public void setCurrent(BaseScreen screen) {
        this.currentScreen = screen;
    }

    public void setGameMap(GameCanvas map) {
        gameMap = map;
    }

    public void setEventHandler(GameWorld handler) {
        eventHandler = handler;
    }

    public void render(Graphics graphics) {
        if(currentScreen != null && currentScreen instanceof Drawable) {
            if(lastScreen != currentScreen) {
                if(gameMap != null) {
                    GameCanvas.resetKeys();
                }
                lastScreen = currentScreen;
            }
            currentScreen.paint(graphics);
        }
    }


    public void keyEvent(int keyCode, boolean pressed) {
        if( !enabled){
            return;
        }
        if(currentScreen != null && currentScreen instanceof Drawable) {
            currentScreen.keyChanged(keyCode, pressed);
        }
    }

    public void dispatchAction(int keyCode) {
        if(eventHandler != null)
            if((currentScreen instanceof Rules) && (state == 0)
                    && (!GameMenuScreen.isActive())
                    && (!GameMenuScreen.isVisible()))
                eventHandler.handleInput(keyCode);
    }

    public void dispatchKey(int keyCode) {
        if( currentScreen != null && currentScreen instanceof Drawable)
            currentScreen.onKey(keyCode);
    }

    public void dispatchPointerPressed(int x, int y) {
        if( currentScreen != null && currentScreen instanceof Drawable)
            currentScreen.pointerPressed(x, y);
    }

    public void dispatchPointerDragged(int x, int y) {
        if( currentScreen != null && currentScreen instanceof Drawable){
            currentScreen.pointerDragged(x, y);
        }
    }


    public void registerScreen(String name, BaseScreen screen ) throws Exception {
        if(this.screens.contains(screen)){
            throw new Exception("find the same screen.");
        }
        screens.put(name, screen);
    }

    public BaseScreen findScreen(String name) {
        return (BaseScreen)screens.get(name);
    }

    public void dispatchInt(int val) {
        if( currentScreen != null && currentScreen instanceof Drawable)
            currentScreen.onInt(val);

    }
}
