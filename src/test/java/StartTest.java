import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts the MIDlet in MicroEmulator's headless host, as `exec:exec@headless` does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--resizableDevice", "240", "432", "GloftBB3U"});
        // Tests may only touch the canvas and the painter once the game has set both; until then
        // they are null.
        waitFor(() -> GloftBB3U.gameCanvas != null && Painter.currentGraphics != null);
    }

    /** The started game with its loop paused, for tests that drive its frames themselves. */
    static void startPaused() throws Exception {
        start();
        // Pausing stops the game's own loop, so tests calling Game.update are not racing it; the
        // sleep gives the loop thread time to see the pause.
        GloftBB3U.instance.pauseApp();
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) throws InterruptedException {
        // Polls every 10 ms, failing with "timed out" after 10 s instead of hanging the build.
        for (long end = System.currentTimeMillis() + 10000; !c.holds(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Finds the loop thread by looking for Game.run on any thread's stack; null means no thread is
     * inside it any more.
     */
    static Thread loop() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("Game") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    static void key(int action, boolean down) {
        // Goes through the canvas's own key code for the game action, so the test follows the
        // device's key mapping.
        int code = GloftBB3U.gameCanvas.getKeyCode(action);
        if (down) {
            GloftBB3U.gameCanvas.keyPressed(code);
        } else {
            GloftBB3U.gameCanvas.keyReleased(code);
        }
    }

    // the running loop's frames: a held RIGHT key moves paddle 0
    static void paddleMoves() throws InterruptedException {
        int x = Game.vehicles[0].posX;
        key(Canvas.RIGHT, true);
        waitFor(() -> Game.vehicles[0].posX != x);
        // Released once the paddle has moved, so the key is not still held in the next test.
        key(Canvas.RIGHT, false);
    }

    @Test
    public void a_startsLoadsAndRunsFrames() throws Exception {
        assertEquals(240, GloftBB3U.gameCanvas.getWidth());
        assertEquals(432, GloftBB3U.gameCanvas.getHeight());
        assertNotNull(Game.animations[41]);
        paddleMoves();
    }

    @Test
    public void b_playQueuesSounds() throws Exception {
        // level 19: the ball served straight up breaks a fuse brick (37) and comes back onto the paddle (48)
        GloftBB3U.instance.pauseApp();
        Thread.sleep(100);
        Game.loadLevel(19);
        // -1 means nothing is on channel 0 yet after loading the level.
        assertEquals(-1, MediaEngine.getChannelSound(0));
        key(Canvas.FIRE, true);
        key(Canvas.FIRE, false);
        // FIRE is pressed while paused, so the serve happens in the resumed loop's frames; either
        // sound shows play went on.
        GloftBB3U.instance.startApp();
        waitFor(() -> MediaEngine.getChannelSound(0) == 37 || MediaEngine.getChannelSound(0) == 48);
    }

    @Test
    public void c_pauseStopsFramesAndResumeRestarts() throws Exception {
        GloftBB3U.instance.pauseApp();
        Thread.sleep(100);
        int x = Game.vehicles[0].posX;
        key(Canvas.RIGHT, true);
        // The key is held for 200 ms while paused; the paddle must not have moved.
        Thread.sleep(200);
        key(Canvas.RIGHT, false);
        assertEquals(x, Game.vehicles[0].posX);
        GloftBB3U.instance.startApp();
        paddleMoves();
    }

    @Test
    public void d_exitEndsTheLoop() throws Exception {
        assertNotNull(loop());
        GloftBB3U.instance.destroyApp(true);
        waitFor(() -> loop() == null);
        // After destroyApp the loop has ended and the game reports an exit code of -1.
        assertEquals(-1, Game.exitCode);
    }
}
