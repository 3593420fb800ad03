import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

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
        waitFor(() -> GloftBB3U.gameCanvas != null && Painter.currentGraphics != null);
    }

    /** The started game with its loop paused, for tests that drive its frames themselves. */
    static void startPaused() throws Exception {
        start();
        GloftBB3U.instance.pauseApp();
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !c.holds(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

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

    @Test
    public void a_startsLoadsAndDraws() throws Exception {
        assertEquals(240, GloftBB3U.gameCanvas.getWidth());
        assertEquals(432, GloftBB3U.gameCanvas.getHeight());
        assertNotNull(Game.animations[41]);
        Painter.currentGraphics = null;
        waitFor(() -> Painter.currentGraphics != null && Game.frameDelta > 0);
    }

    /** True while a line of an audio output device plays. */
    static boolean linePlays() {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
                if (line instanceof DataLine && ((DataLine) line).isRunning()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void b_soundPlays() throws Exception {
        assertFalse(linePlays());
        Game.playSound(37);
        waitFor(() -> MediaEngine.getChannelSound(0) == 37 && linePlays());
        waitFor(() -> !linePlays());
    }

    @Test
    public void c_pauseStopsFramesAndResumeRestarts() throws Exception {
        GloftBB3U.instance.pauseApp();
        Thread.sleep(100);
        Painter.currentGraphics = null;
        Thread.sleep(200);
        assertNull(Painter.currentGraphics);
        GloftBB3U.instance.startApp();
        waitFor(() -> Painter.currentGraphics != null);
    }

    @Test
    public void d_exitEndsTheLoop() throws Exception {
        assertNotNull(loop());
        GloftBB3U.instance.destroyApp(true);
        waitFor(() -> loop() == null);
        assertFalse(Game.exitCode != -1);
    }
}
