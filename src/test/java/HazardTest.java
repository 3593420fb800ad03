import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hazards in play (Game.update frames of the started, paused game) on test level 24: crusher 0
 * above the right end of paddle 0 (top 360), the lurker 28 px from the ball waiting on it,
 * crusher 2 above no paddle. One that has caught something, or is past the field's bottom (384),
 * leaves play.
 */
public class HazardTest {

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
    }

    @Before
    public void level() {
        // At 30 ms a frame, 100 frames is 3 s.
        Game.frameDelta = 30;
        Game.gameState = 2;
        Game.loadLevel(24);
    }

    static void frames(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Game.update();
        }
        // The condition is checked once more after the loop, so running out of frames fails with
        // this message.
        assertTrue("within 100 frames", done.getAsBoolean());
    }

    static boolean inPlay(Animation2 hazard) {
        for (int i = 0; i < Game.hazardCount; i++) {
            if (Game.hazards[i] == hazard) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void crusherLeavesPlayAtThePaddleOrPastTheBottom() {
        Animation2 overPaddle = Game.hazards[0], overNothing = Game.hazards[2];
        frames(() -> !inPlay(overNothing));
        // 384 << 8 is the field's bottom in 1/256 px.
        assertTrue(overNothing.params[1] > 384 << 8);
        assertTrue(inPlay(overPaddle));
        frames(() -> !inPlay(overPaddle));
        // The crusher over the paddle leaves play above the paddle's top, so it never reaches the
        // bottom.
        assertTrue(overPaddle.params[1] < 360 << 8);
        assertEquals(0, Game.hazardCount);
    }

    @Test
    public void lurkerReachingTheHeldBallLeavesPlay() throws Exception {
        Animation2 lurker = Game.hazards[1];
        Actor ball = Game.actors[0];
        frames(() -> !inPlay(lurker));
        // At the moment it leaves, the lurker is within 10 px of the ball on both axes.
        assertTrue(Math.abs(ball.posX - lurker.params[0]) < 10 << 8 && Math.abs(ball.posY - lurker.params[1]) < 10 << 8);
        // The sound is polled until it plays, not checked once.
        StartTest.waitFor(() -> MediaEngine.getChannelSound(0) == 40);
    }
}
