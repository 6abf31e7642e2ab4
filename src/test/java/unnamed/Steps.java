package unnamed;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import main.huluwa;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Paths through the start screens that the menu, save and pause tests share. */
final class Steps {
    private Steps() {
    }

    interface Cond {
        boolean ok();
    }

    /** Waits up to the given number of frames for the condition; fails with the name if it never holds. */
    static void until(String what, int frames, Cond c) {
        // The condition is checked before each frame, and once more after the loop, so a condition
        // that becomes true on the last frame still passes.
        for (int i = 0; i < frames && !c.ok(); i++) {
            Emu.waitFrames(1);
        }
        if (!c.ok()) {
            // The screenshot is written before the throw so the failing frame can be inspected.
            Emu.savePng("target/shots/timeout.png");
            throw new AssertionError("timed out waiting for: " + what + " (see target/shots/timeout.png)");
        }
    }

    /** The screen the ScreenManager shows (MainMenuScreen, LoadingScreen or Rules). */
    static BaseScreen current() {
        try {
            Field f = ScreenManager.class.getDeclaredField("currentScreen");
            // The field is private; any reflection failure becomes an AssertionError so callers
            // need no checked exceptions.
            f.setAccessible(true);
            return (BaseScreen) f.get(huluwa.manager);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The music player's state (Player.STARTED...); -1 with no player. MicroEmulator's VolumeControl keeps no level. */
    static int playerState() {
        try {
            Field f = SoundManager.class.getDeclaredField("musicPlayer");
            f.setAccessible(true);
            // The field is static, so it is read with a null target.
            Player p = (Player) f.get(null);
            return p == null ? -1 : p.getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on the touch screen: pointer down and up, then a few frames. */
    static void touch(int x, int y) {
        DisplayAccess da = MIDletBridge.getMIDletAccess(Emu.midlet()).getDisplayAccess();
        // Press and release come at the same point with no frame between, so the game sees a tap,
        // not a drag.
        da.pointerPressed(x, y);
        da.pointerReleased(x, y);
        Emu.waitFrames(3);
    }

    /** From the splash: answers the sound question with the given soft key and waits for the whole main menu. */
    static void toMenu(int softKey) {
        until("the sound question", 300, () -> SplashScreen.awaitingInput);
        Emu.tap(softKey);
        menuShown();
    }

    static void menuShown() {
        // All three must hold, so a menu at state 3 with a reset still pending, or not yet on
        // screen, does not count.
        until("the main menu", 600, () -> MainMenuScreen.state == 3 && !MainMenuScreen.resetRequested && current() instanceof MainMenuScreen);
        Emu.waitFrames(20);  // background fade and title slide
    }

    /** From the main menu on "new game": skips the story and waits until the village is playable. */
    static void newGameToVillage() {
        Emu.tap(Emu.FIRE);
        until("the story", 20, () -> MainMenuScreen.state == 2);
        Emu.tap(Emu.SOFT_RIGHT);
        levelLoaded();
    }

    static void levelLoaded() {
        // Both must hold, because the current screen can already be Rules before the engine is
        // set.
        until("a level in play", 1500, () -> current() instanceof Rules && Rules.gameEngine != null);
        Emu.waitFrames(5);
    }
}
