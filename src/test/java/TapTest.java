import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Modes 9 and 10 (levels/4.txt, 5.txt): taps on a drop, spawned here as Animation2's kind-2 setup takes it. */
public class TapTest {
    static final int PX = 256;
    Animation2 drop;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
        Game.frameDelta = 30;
        Game.running = true;
    }

    // type 3 falling down (1), kept while on the map, plantable again
    void spawn(int level, int x, int y) {
        Game.loadLevel(level);
        Animation2.cooldown = 0;
        drop = Game.drops[0];
        drop.setup((byte) 2, x * PX, y * PX, new int[] {3, 1, 1, 1}, 8);
    }

    // a frame with the finger on the drop (touching) or off the screen
    void frame(boolean touching) {
        Game.touchX = touching ? drop.posX : -1;
        Game.touchY = drop.posY;
        Game.tapped = touching && Game.prevTouchX == -1;
        Game.updatePlay();
        drop.update();
        Game.prevTouchX = Game.touchX;
    }

    void frames(boolean touching, BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            frame(touching);
        }
        assertTrue("within 30 frames", done.getAsBoolean());
    }

    @Test
    public void mode9DropHeldUnderAFingerOverALoadedPaddleIsReleasedToIt() {
        spawn(4, 40, 200);
        Actor ball = Game.actors[0];
        // off the paddle's span it is not released after its hold but trails the held ball
        frames(false, () -> drop.params[9] == 0);
        assertEquals(0, drop.params[11]);
        assertEquals(ball, drop.getTarget());
        Game.vehicles[0].posX = drop.posX;
        frames(true, () -> drop.params[11] == 1);
        // the taps were the drop's: the ball still waits on the paddle
        assertEquals(0, ball.state);
        int y = drop.posY;
        frame(false);
        assertTrue(drop.posY > y);
    }

    @Test
    public void mode10TapPlantsAFallingDropAgainOnceAsType8() {
        spawn(5, 115, 200);
        frames(false, () -> drop.params[11] == 1);
        frame(true);
        frame(false);
        assertEquals(8, drop.params[0]);
        assertEquals(0, drop.params[11]);
        frames(true, () -> drop.params[11] == 1);
        frame(false);
        frame(true);
        assertEquals(1, drop.params[11]);
    }
}
