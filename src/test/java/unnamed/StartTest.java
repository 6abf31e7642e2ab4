/*
 * Tests starting the MIDlet in the emulator. The first start must make huluwa.stage the current
 * displayable and paint the splash images. A second start in the same JVM must give a new instance
 * and canvas, stop the old canvas and reset SplashScreen's static flags. tearDown stops the
 * emulator after every test.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import main.huluwa;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() {
        // Runs after each test, a failing one too, so no test inherits a running emulator.
        Emu.stop();
    }

    @Test
    public void startsOnTheGameCanvasAndPaintsTheSplash() {
        huluwa m = Emu.start();

        assertTrue("current displayable: " + Display.getDisplay(m).getCurrent(),
                Display.getDisplay(m).getCurrent() instanceof GameCanvas);
        // The current displayable must be the very canvas kept in huluwa.stage, not merely some
        // GameCanvas.
        assertSame(huluwa.stage, Display.getDisplay(m).getCurrent());

        Emu.waitFrames(5);
        Emu.savePng("target/shots/splash.png");
        // the splash draws /logo/logo.png and /logo/b.png around the middle of a black screen; without them it only
        // draws fallback text in the bottom 30 pixels
        for (String p : new String[] {"/logo/logo.png", "/logo/b.png"}) {
            assertNotNull("missing resource " + p, huluwa.class.getResourceAsStream(p));
        }
        // Rows 0 to 289 exclude the fallback text, so any lit pixel here comes from the drawn
        // images.
        assertTrue("nothing but black above y=290 (see target/shots/splash.png)", Emu.countNonBlack(0, 0, 240, 290) > 0);
    }

    @Test
    public void aSecondStartInTheSameJvmIsFresh() {
        huluwa first = Emu.start();
        GameCanvas firstCanvas = huluwa.stage;
        // after 2 s the splash asks about sound; that lives in SplashScreen's statics
        long end = System.currentTimeMillis() + 5000;
        // The question appears after a time, not a frame count, so the wait is capped by
        // wall-clock time.
        while (!SplashScreen.awaitingInput && System.currentTimeMillis() < end) {
            Emu.waitFrames(1);
        }
        assertTrue("the splash reached the sound question", SplashScreen.awaitingInput);

        huluwa second = Emu.start();
        assertTrue(second != first);
        assertSame(second, huluwa.instance);
        assertTrue("a new GameCanvas", huluwa.stage != firstCanvas);
        assertTrue("the old game thread was stopped", firstCanvas.stopped);
        assertSame(huluwa.stage, Display.getDisplay(second).getCurrent());
        // These statics outlive the first run and must be reset by the second start.
        assertTrue("the splash starts over", SplashScreen.introActive && !SplashScreen.awaitingInput);
        Emu.waitFrames(5);
        assertTrue(Emu.countNonBlack(0, 0, 240, 290) > 0);
    }
}
