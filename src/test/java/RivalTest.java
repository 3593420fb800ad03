import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rival of levels 5 and 6 (levels/4.txt, 5.txt) in play, in the started, paused game. */
public class RivalTest {
    /**
     * Positions are stored in 1/256 px, so 30 * PX is 30 px.
     */
    static final int PX = 256;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
        Game.frameDelta = 30;
    }

    @Test
    public void slowingFieldHoldsTheBallItCoversAtAThirdOfItsSpeedAndGoesRoundItsRoute() {
        Game.loadLevel(4);
        Rival field = Game.rivals[0]; // type 4, 40x40 around (115, 300), route 0
        Actor ball = Game.actors[0];
        ball.reset(30 * PX, 200 * PX, 0, -1280, (byte) 0);
        Game.updatePlay();
        // Outside the field the ball keeps its full speed, within a tolerance of 8.
        assertEquals(ball.speed, Game.vecLength(ball.velX, ball.velY), 8);
        assertFalse(Rival.isControlled(ball));
        ball.reset(field.posX, field.posY, 0, -1280, (byte) 0);
        Game.updatePlay();
        // Inside the field the velocity drops to 3/10 of the speed. For a speed of 1280 that is
        // 384.
        assertEquals(ball.speed * 3 / 10, Game.vecLength(ball.velX, ball.velY), 8);
        assertTrue(Rival.isControlled(ball));
        // from its first point (115, 300) on to the second (20, 200)
        int x = field.posX, y = field.posY;
        Game.updatePlay();
        // Heading for (20, 200), one frame lowers both coordinates and makes velX negative.
        assertTrue(field.posX < x && field.posY < y && field.velX < 0);
    }

    @Test
    public void ballBouncesOffASolidRivalWhichAZoneScriptStops() {
        Game.loadLevel(5);
        Rival rival = Game.rivals[0]; // type 0, 20x10 around (115, 300)
        Actor ball = Game.actors[0];
        ball.reset(rival.posX, rival.posY + 12 * PX, 0, -1280, (byte) 0);
        Game.updatePlay();
        Game.updatePlay();
        assertTrue(ball.velY > 0);
        // the zone (0, 240) 30x30: its script 40 sends the ball along route 1 and stops the rival
        ball.reset(15 * PX, 280 * PX, 0, -1280, (byte) 0);
        // Bounded at 10 frames, so a zone that never fires fails the assert instead of hanging.
        for (int i = 0; i < 10 && ball.state != 4; i++) {
            Game.updatePlay();
        }
        assertEquals(4, ball.state);
        // Route -1 is the rival stopped.
        assertEquals(-1, rival.route);
    }
}
