package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import main.huluwa;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs main.huluwa inside MicroEmulator in the test JVM, without a window.
 *
 * <pre>
 *   huluwa m = Emu.start();        // fresh game: statics reset, saves wiped, splash showing
 *   Emu.waitFrames(10);            // one frame = one repaint of the GameCanvas (~60 ms)
 *   Emu.tap(Emu.SOFT_LEFT);        // or press()/release()
 *   int[] px = Emu.screen();       // 240x320 ARGB of the last painted frame
 * </pre>
 *
 * What a second start in the same JVM needs (all done by {@link #start()}):
 * <ul>
 * <li>The old game thread must stop: {@code huluwa.stage.stopped = true}; GameCanvas.run only checks it once per
 *     loop. Do not call the MIDlet's destroyApp: its notifyDestroyed makes MicroEmulator start its launcher.</li>
 * <li>{@code huluwa.stage} must be null again, or the constructor keeps the old GameCanvas, which is bound to the
 *     old ScreenManager (it never sees the new screens).</li>
 * <li>The game keeps almost everything in statics (about 300 fields: huluwa.instance/stage/manager/mainMenu/
 *     gameView, MainMenuScreen.state/resetRequested/pendingState, SplashScreen.introActive/awaitingInput/playLogoAnim/
 *     transitionDone/frameIndex/state, GameCanvas keys/menuMode/wasActive, all of Rules, GameWorld, GameMenuScreen,
 *     ScreenManager.enabled, ...). A new splash needs at least the SplashScreen ones reset, or it skips straight to
 *     the sound question or the menu. Rather than list them, the first start initialises every class of
 *     target/classes/{main,unnamed} and snapshots its non-final statics (arrays, Vectors and Hashtables deep-copied);
 *     every later start writes the snapshot back. Static final arrays are restored in place.</li>
 * <li>Saves: the "--rms memory" store is one per JVM, so records survive; {@link #start()} deletes them,
 *     {@link #start(boolean) start(false)} keeps them (to test continue/load).</li>
 * <li>Emulator side: a fresh MIDletContext per MIDlet, the old Display's event thread and timer cancelled
 *     (DisplayAccess.clean(), which also calls the old canvas's hideNotify) and the old context destroyed (closes
 *     its media players). MIDletAccess.startApp makes the new MIDlet the one other threads see. clean() runs
 *     GameCanvas.hideNotify, which sets GameCanvas.menuMode (the "press left soft key" pause screen): one more
 *     reason the statics must be reset after it.</li>
 * <li>Display.setCurrent is queued for the event thread, so getCurrent() is null right after the constructor;
 *     start() waits for it.</li>
 * </ul>
 *
 * Note: in this JVM the game classes are not rewritten the way MicroEmulator's own launcher rewrites them, so
 * {@code "".getClass().getResourceAsStream(path)} (String's class, as Rules/DataUtil/GameWorld/... use) answers
 * null on Java 9+; only lookups through a game class or Image.createImage find src/main/resources.
 */
public final class Emu {
    public static final int W = 240, H = 320;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static final Object lock = new Object();
    private static NoUiDisplayComponent display;
    private static int frames;                       // repaints so far, guarded by lock
    /**
     * Written by the repaint listener on the event thread; read only while holding lock.
     */
    private static final int[] lastFrame = new int[W * H];
    private static Map<Field, Object> pristine;      // statics of the game classes before any MIDlet ran
    private static huluwa midlet;
    private static MIDletContext context;
    public static String lastPlatformRequest;

    private Emu() {
    }

    /** Boots MicroEmulator once per JVM. */
    public static synchronized void boot() {
        // Only the first call builds the emulator; synchronized so two tests cannot build it
        // twice.
        if (display != null) {
            return;
        }
        final NoUiDisplayComponent dc = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // Resources resolve through the game's class, which finds src/main/resources.
            public InputStream getResourceAsStream(String name) { return huluwa.class.getResourceAsStream(name); }
            // Returning false tells the MIDlet it need not exit before the request; tests read the
            // URL here.
            public boolean platformRequest(String url) { lastPlatformRequest = url; return false; }
        };
        Common emulator = new Common(ctx);
        // The device size must stay 240x320: the listener copies exactly W x H pixels into
        // lastFrame.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        dc.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {  // on the emulator's event thread, after each paint
                synchronized (lock) {
                    ((J2SEMutableImage) image).getRGB(lastFrame, 0, W, 0, 0, W, H);
                    frames++;
                    lock.notifyAll();
                }
            }
        });
        display = dc;
    }

    /** Starts a fresh game with no saves. */
    public static huluwa start() {
        return start(true);
    }

    /** Stops the running game (if any), resets the game's statics, constructs main.huluwa and calls startApp. */
    public static synchronized huluwa start(boolean clearSaves) {
        boot();
        // stop() comes before the statics reset, because clean() runs hideNotify, which sets
        // GameCanvas.menuMode again.
        stop();
        if (pristine == null) {
            // The first start only records the statics; they are still untouched since no MIDlet
            // has run.
            pristine = snapshotStatics();
        } else {
            restoreStatics();
        }
        if (clearSaves) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        context = new MIDletContext();
        // Must precede the constructor, which registers the MIDlet with this context.
        MIDletBridge.setThreadMIDletContext(context);  // the MIDlet constructor registers itself here
        try {
            midlet = new huluwa();
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Throwable t) {
            // Any failure, class initialisation included, becomes an assertion with a hint about
            // missing resources.
            throw new AssertionError("main.huluwa did not start: " + t + resourceHint(), t);
        }
        // Display.setCurrent only queues the switch for the emulator's event thread
        long end = System.currentTimeMillis() + 5000;
        while (current() == null && System.currentTimeMillis() < end) {
            sleep(5);
        }
        return midlet;
    }

    /** Stops the game thread and the MIDlet's display; the next start() begins from scratch. */
    public static synchronized void stop() {
        if (huluwa.stage != null) {
            // The run loop reads this flag once per pass, so the thread stops at the end of its
            // current pass.
            huluwa.stage.stopped = true;
        }
        long end = System.currentTimeMillis() + 3000;
        // Waits at most 3 s, polling every 10 ms.
        while (gameThreadRunning() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        if (midlet == null) {
            return;
        }
        // After notifyDestroyed there is no display to clean and no context to destroy.
        if (ended()) {  // notifyDestroyed: the emulator has already dropped the MIDlet and its display
            midlet = null;
            return;
        }
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (da != null) {
            // Cancels the old event thread and timer and calls the old canvas's hideNotify.
            da.clean();
        }
        // Closes the old context's media players.
        MIDletBridge.destroyMIDletContext(context);
        midlet = null;
    }

    /**
     * Starts a fresh game and plays the new-game keys (sound: yes, New game, skip the story) until the village
     * (level 0) is loaded and Rules is the current screen.
     */
    public static void newGame() {
        start();
        waitUntil("the sound question", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return SplashScreen.awaitingInput; } }, 400);
        tap(SOFT_LEFT);
        // Frames between the keys give each screen time to appear before the next key.
        waitFrames(40);
        tap(FIRE);
        waitFrames(30);
        tap(SOFT_RIGHT);
        waitUntilPlaying(0);
    }

    /** Waits until level {@code level} is loaded and playing (Rules current, its world and hero in place). */
    public static void waitUntilPlaying(final int level) {
        waitUntil("level " + level + " playing", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // All four must hold: the screen can be current before the engine, the level or
                // the hero is set.
                return currentScreen() == huluwa.gameView && Rules.gameEngine != null && Rules.currentLevelId == level
                        && Rules.gameEngine.player != null;
            } }, 600);
        // Three more frames so the level has been painted at least once.
        waitFrames(3);
    }

    /** ScreenManager's current screen (a private field). */
    public static Object currentScreen() {
        try {
            Field f = ScreenManager.class.getDeclaredField("currentScreen");
            f.setAccessible(true);
            return f.get(huluwa.manager);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits frame by frame, at most maxFrames, until the condition holds; fails naming what never happened. */
    public static void waitUntil(String what, java.util.concurrent.Callable<Boolean> condition, int maxFrames) {
        // Uses <= so the condition is checked maxFrames + 1 times: once before any wait, then
        // after each frame. maxFrames 0 checks once without waiting.
        for (int i = 0; i <= maxFrames; i++) {
            try {
                if (condition.call().booleanValue()) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            waitFrames(1);
        }
        throw new AssertionError("never: " + what + " (within " + maxFrames + " frames)");
    }

    /** True once the MIDlet has ended itself (notifyDestroyed); it takes no keys after that. */
    public static boolean ended() {
        // Relies on a null context marking an ended MIDlet. Requires a started MIDlet.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    public static huluwa midlet() {
        return midlet;
    }

    /** The MIDlet's current Displayable (start() waits until the constructor's setCurrent has taken effect). */
    public static Displayable current() {
        // Valid only while a MIDlet is set.
        return Display.getDisplay(midlet).getCurrent();
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Press, 2 frames, release, 3 frames. The game counts a second press of the same key within 4 frames
     * as a double press (GameCanvas.keysRepeat); two taps in a row are 5 frames apart, so they are not one.
     */
    public static void tap(int keyCode) {
        // Second tap starts 5 frames after the first (2 + 3), one more than the 4-frame
        // double-press window.
        press(keyCode);
        waitFrames(2);
        release(keyCode);
        waitFrames(3);
    }

    /** Repaints (= game frames) since boot. */
    public static int frames() {
        synchronized (lock) {
            return frames;
        }
    }

    /** Waits until the canvas has been painted n more times; fails if the game stops painting. */
    public static void waitFrames(int n) {
        synchronized (lock) {
            // Counts from the frame count at the time of the call, so repaints before it do not
            // count.
            int target = frames + n;
            // Allows 5 s plus 1 s per frame, e.g. 15 s for n = 10.
            long end = System.currentTimeMillis() + 5000L + 1000L * n;
            while (frames < target) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // frames - target + n is the number of repaints seen since the call.
                    throw new AssertionError("the game painted " + (frames - target + n) + " of " + n
                            + " frames in time; is the game thread or the event thread stuck?");
                }
                try {
                    // wait releases lock so the repaint listener can add frames.
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** A copy of the last painted frame, 240x320 ARGB, row by row. */
    public static int[] screen() {
        synchronized (lock) {
            // A copy, so later repaints do not change what the caller holds.
            return lastFrame.clone();
        }
    }

    /** RGB (no alpha) of one pixel of the last painted frame. */
    public static int pixel(int x, int y) {
        synchronized (lock) {
            // x must be below 240, or the index runs into the next row.
            return lastFrame[y * W + x] & 0xffffff;
        }
    }

    /** Number of pixels in the rectangle of the last frame that are not black. */
    public static int countNonBlack(int x, int y, int w, int h) {
        int[] px = screen();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((px[j * W + i] & 0xffffff) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Writes the last frame to a PNG (for looking at a failure), e.g. target/shots/name.png. */
    public static void savePng(String path) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(W, H, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, W, H, screen(), 0, W);
        try {
            File f = new File(path);
            // getAbsoluteFile gives a bare file name a parent, so mkdirs has a directory to
            // create.
            f.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(img, "png", f);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ internals

    private static boolean gameThreadRunning() {
        // The game thread is found by GameCanvas.run on any stack; no Thread reference is kept.
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                if (e.getClassName().equals(GameCanvas.class.getName()) && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String resourceHint() {
        // The file is only a probe that tells a missing resource from a String-based lookup that
        // fails.
        String p = "/LodingTalk.bin";
        if (huluwa.class.getResourceAsStream(p) == null) {
            return " (resource " + p + " is missing from src/main/resources)";
        }
        if ("".getClass().getResourceAsStream(p) == null) {
            return " (" + p + " exists, but the game reads it through String.class.getResourceAsStream,"
                    + " which finds nothing outside MicroEmulator's class rewriting on Java 9+)";
        }
        return "";
    }

    private static Map<Field, Object> snapshotStatics() {
        Map<Field, Object> m = new LinkedHashMap<Field, Object>();
        File root;
        try {
            // Scans the directory the game classes load from. The null check below skips a package
            // with no directory.
            root = new File(huluwa.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (String pkg : new String[] {"main", "unnamed"}) {
            File[] files = new File(root, pkg).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                if (!name.endsWith(".class")) {
                    continue;
                }
                Class<?> c;
                try {
                    // initialize = true runs each static initializer, so the snapshot holds values
                    // as initialised.
                    c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), true, huluwa.class.getClassLoader());
                } catch (Throwable t) {
                    throw new AssertionError("cannot initialise " + name + ": " + t, t);
                }
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Skips instance and synthetic fields and final non-arrays, which cannot be
                    // set back. Final arrays are kept so their contents can be restored.
                    if (!Modifier.isStatic(mod) || f.isSynthetic()
                            || (Modifier.isFinal(mod) && !f.getType().isArray())) {
                        continue;
                    }
                    f.setAccessible(true);
                    try {
                        // Copied, so changes the game makes later to these arrays, Vectors or
                        // Hashtables leave the snapshot as it was.
                        m.put(f, copy(f.get(null)));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return m;
    }

    private static void restoreStatics() {
        for (Map.Entry<Field, Object> e : pristine.entrySet()) {
            Field f = e.getKey();
            try {
                // A final field cannot be set, so the snapshot is copied into the existing array.
                // It is the same array, so the lengths match.
                if (Modifier.isFinal(f.getModifiers())) {
                    Object a = f.get(null);
                    if (a != null && e.getValue() != null) {
                        System.arraycopy(copy(e.getValue()), 0, a, 0, Array.getLength(a));
                    }
                } else {
                    // Copied again, so this run cannot alter the snapshot the next start needs.
                    f.set(null, copy(e.getValue()));
                }
            } catch (IllegalAccessException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    private static Object copy(Object v) {
        // Object arrays are copied recursively, so nested arrays are fresh too. Other elements are
        // shared.
        if (v instanceof Object[]) {
            Object[] a = ((Object[]) v).clone();
            for (int i = 0; i < a.length; i++) {
                a[i] = copy(a[i]);
            }
            return a;
        }
        // Primitive arrays, copied through reflection whatever their component type.
        if (v != null && v.getClass().isArray()) {
            int n = Array.getLength(v);
            Object a = Array.newInstance(v.getClass().getComponentType(), n);
            System.arraycopy(v, 0, a, 0, n);
            return a;
        }
        if (v instanceof Vector) {
            // Vector and Hashtable clones are shallow: the new container shares its elements.
            return ((Vector<?>) v).clone();
        }
        if (v instanceof Hashtable) {
            return ((Hashtable<?, ?>) v).clone();
        }
        // Everything else, including mutable objects, is shared as is.
        return v;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
