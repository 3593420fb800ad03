import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Modes 9 and 10 (levels/4.txt, 5.txt): a finger on a drop through the canvas, in the game's frames. */
public class TapTest {
    Animation2 drop;
    Actor ball;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
        Game.frameDelta = 30;
    }

    // level n with the ball waiting on the paddle; brick i breaks (struck as by a crusher) and
    // leaves its drop, of type 3
    void breakBrick(int level, int i) {
        Game.loadLevel(level);
        Game.gameState = 2;
        Game.units[i].orderBuffer[0] = 0;
        Game.units[i].queueOrder(3, 1);
        Game.damageUnit(i, null, 1000, 4);
        drop = Game.drops[0];
        ball = Game.actors[0];
        // Frames until the drop leaves state 0, so the tests start with the drop in play.
        frames(() -> drop.state != 0);
    }

    // the finger pressed on the drop where it is now (screen px), or lifted
    void finger(boolean down) {
        // Fixed-point position minus the camera, shifted to px, plus 5 and 48. A drop at posX 100
        // * 256 with cameraX 0 gives x = 105.
        int x = (drop.posX - Game.cameraX >> 8) + 5, y = (drop.posY - Game.cameraY >> 8) + 48;
        if (down) {
            GloftBB3U.gameCanvas.pointerPressed(x, y);
        } else {
            GloftBB3U.gameCanvas.pointerReleased(x, y);
        }
    }

    static void frames(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Game.update();
        }
        assertTrue("within 100 frames", done.getAsBoolean());
    }

    // frames until the drop, trailing the held ball, comes to rest above it, over the paddle
    void restAboveBall() {
        // Ends when one update leaves posY unchanged. y = -1 forces the first update.
        for (int i = 0, y = -1; drop.posY != y; i++) {
            assertTrue("within 100 frames", i < 100);
            y = drop.posY;
            Game.update();
        }
    }

    @Test
    public void mode9DropTappedOverALoadedPaddleIsReleasedToIt() {
        // brick 0 lies off the paddle's span: its drop is not released after its hold
        breakBrick(4, 0);
        // params[11] stays 0 while the drop only trails the ball. A tap turns it to 1.
        frames(() -> drop.params[9] == 0);
        assertEquals(0, drop.params[11]);
        assertEquals(ball, drop.getTarget());
        restAboveBall();
        assertEquals(0, drop.params[11]);
        finger(true);
        frames(() -> drop.params[11] == 1);
        // the tap was the drop's: the ball still waits on the paddle; the drop falls onto it
        assertEquals(0, ball.state);
        // In mode 9 the type stays 3.
        assertEquals(3, drop.params[0]);
        finger(false);
        frames(() -> drop.state == 0);
        assertEquals(0, Game.pendingCount);
    }

    @Test
    public void mode10TapPlantsAFallingDropAgainOnceAsType8() {
        // brick 4 lies over the paddle: its drop falls after its hold; a tap plants it as type 8
        breakBrick(5, 4);
        frames(() -> drop.params[11] == 1);
        finger(true);
        Game.update();
        finger(false);
        // In mode 10 the tap changes the type to 8 and resets params[11] to 0.
        assertEquals(8, drop.params[0]);
        assertEquals(0, drop.params[11]);
        // over the loaded paddle a tap releases it again; falling, a tap plants it no more
        restAboveBall();
        finger(true);
        frames(() -> drop.params[11] == 1);
        finger(false);
        Game.update();
        finger(true);
        Game.update();
        // A tap on the falling drop leaves params[11] at 1.
        assertEquals(1, drop.params[11]);
    }
}
