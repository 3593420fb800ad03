import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script ops act on the game: the scripts of test levels 15-18, compiled by loadLevel, run in the game's frames. */
public class ScriptTest {
    static final int PX = 256;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
        Game.frameDelta = 30;
    }

    static void load(int level) {
        Game.loadLevel(level);
        Game.gameState = 2;
    }

    static void frames(int most, BooleanSupplier done) {
        for (int i = 0; i < most && !done.getAsBoolean(); i++) {
            Game.update();
        }
        // Checking again after the loop makes a condition still false after the last frame fail,
        // instead of passing silently.
        assertTrue("within " + most + " frames", done.getAsBoolean());
    }

    static void fire() {
        int fire = GloftBB3U.gameCanvas.getKeyCode(Canvas.FIRE);
        GloftBB3U.gameCanvas.keyPressed(fire);
        GloftBB3U.gameCanvas.keyReleased(fire);
        // One update so that the serve has taken effect before the caller checks the ball.
        Game.update();
    }

    static int pixel(int x, int y) {
        // A fresh image on each call, so the pixel read reflects only this paint.
        Image image = Image.createImage(240, 432);
        GloftBB3U.gameCanvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void brickOpsLockLetThroughHideAndBringBack() {
        load(15);
        Unit hidden = Game.units[2];
        // start returns true only when the script begins. ZoneTest shows that a running script
        // keeps another from starting.
        assertTrue(ScriptInterpreter.start(1, null));
        assertTrue(Game.units[0].locked);
        // brick 2 is not drawn (brick 0, of its type, is)
        assertNotEquals(pixel(25, 73), pixel(120, 153));
        // the ball served straight up passes brick 1 (row 25) and turns at brick 2 (row 10), which
        // breaks and comes back 90 ms later
        Actor ball = Game.actors[0];
        fire();
        // velY turns positive when the ball turns back down. 200 frames allow 6 s.
        frames(200, () -> ball.velY > 0);
        assertTrue(ball.posY < 130 * PX);
        frames(10, () -> hidden.broken);
        // 90 ms is three 30 ms frames, and 4 leaves one frame spare.
        frames(4, () -> !hidden.broken);
    }

    @Test
    public void zoneObjectRivalAndPaddleOps() {
        load(16);
        Animation2 trap = Game.zones[0], vortex = Game.objects[0];
        Rival rival = Game.rivals[0];
        // 125 arms trap zone 5 and selects vortex 7, 106 pauses zone 5, 117 sends the rival along route 1
        assertTrue(ScriptInterpreter.start(1, null));
        assertEquals(1, trap.getAction());
        assertTrue(vortex.isSelected());
        assertTrue(trap.isPaused());
        assertEquals(1, rival.route);
        // paddles are numbered in record order: 110 1 takes out the second
        assertFalse(Game.vehicles[1].isActive());
        assertTrue(Game.vehicles[0].isActive());
        // 60 ms later 113 1 brings it back, 60 ms after that 124 stops the rival
        frames(3, () -> Game.vehicles[1].isActive());
        int x = rival.posX;
        frames(3, () -> rival.route == -1);
        // The rival moved along its route until it stopped, and the frame after that it must stay
        // put.
        assertNotEquals(x, rival.posX);
        x = rival.posX;
        Game.update();
        assertEquals(x, rival.posX);
    }

    @Test
    public void ballOpsLaunchFocusRouteAndWait() {
        load(17);
        Actor ball = Game.actors[0], other = Game.actors[1];
        // 109 (1) waits for a held ball and launches it; 111 then waits 60 ms before 105 hides ball 0
        assertTrue(ScriptInterpreter.start(4, null));
        // waitFlag set means the script is blocked in op 109. The next update launches the held
        // ball and frees it.
        assertTrue(Game.waitFlag);
        assertEquals(0, ball.state);
        Game.update();
        assertFalse(Game.waitFlag);
        assertEquals(1, ball.state);
        Game.update();
        assertTrue(ball.isVisible());
        Game.update();
        assertFalse(ball.isVisible());
        // 118 (1) launches the script's ball, 119 sends it along route 1
        load(17);
        assertTrue(ScriptInterpreter.start(1, ball));
        assertEquals(4, ball.state);
        // 120: the view follows the script's ball
        assertTrue(ScriptInterpreter.start(2, other));
        Game.update();
        // The view keeps the followed ball 192 px below its top: cameraY = posY - 192 * PX.
        assertEquals(other.posY - 192 * PX, Game.cameraY);
        assertTrue(ScriptInterpreter.start(2, ball));
        Game.update();
        assertEquals(ball.posY - 192 * PX, Game.cameraY);
        // 118 (0): the view stays where it is
        assertTrue(ScriptInterpreter.start(3, ball));
        int y = ball.posY, cameraY = Game.cameraY;
        Game.update();
        // The ball moves on while the camera stays.
        assertNotEquals(y, ball.posY);
        assertEquals(cameraY, Game.cameraY);
        // a script with no ops, last in the level's table, runs and leaves the interpreter free
        assertTrue(ScriptInterpreter.start(5, ball));
        // Another script starts at once only because the empty one has already ended.
        assertTrue(ScriptInterpreter.start(2, ball));
    }

    @Test
    public void screenOpsLabelTileInputAndSound() throws Exception {
        load(18);
        int before = pixel(7, 50);
        assertTrue(ScriptInterpreter.start(1, null));
        assertEquals(3, Game.labels[0].state);
        // Script 1 of level 18 changes what is drawn at (7, 50).
        assertNotEquals(before, pixel(7, 50));
        // FIRE is off: the ball stays on the paddle; on again, FIRE serves it
        fire();
        assertEquals(0, Game.actors[0].state);
        assertTrue(ScriptInterpreter.start(2, null));
        fire();
        assertEquals(1, Game.actors[0].state);
        // Polled in real time for up to 10 s, not counted in frames.
        StartTest.waitFor(() -> MediaEngine.getChannelSound(0) == 40);
        // Three frames, 90 ms, for the label to return to state 0.
        frames(3, () -> Game.labels[0].state == 0);
    }
}
