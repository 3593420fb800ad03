import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a round and of a level in the started, paused game, frames run by Game.update. */
public class RoundTest {

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
        Game.frameDelta = 30;
        // An off-screen image the size of the canvas, so that frames can be painted as on the
        // device.
        screen = Image.createImage(240, 432);
    }

    static Image screen;

    // frames of 30 ms, each updated and drawn, until the state is left, at most n
    static void framesWhile(int state, int n) {
        // The loop stops at the first frame that leaves the state, or after n frames. The caller
        // then asserts which state was reached.
        for (int i = 0; i < n && Game.gameState == state; i++) {
            Game.update();
            GloftBB3U.gameCanvas.paint(screen.getGraphics());
        }
    }

    static String shown() {
        // The most recently added label is the one shown. Its first param indexes
        // Animation2.labels.
        return Animation2.labels[Game.labels[Game.labelCount - 1].params[0]];
    }

    @Test
    public void lastBrickBrokenLoadsTheNextLevel() {
        Game.loadLevel(0);
        Game.gameState = 2;
        assertTrue(Game.progressTotal > 0);
        // A freshly loaded level counts all its progress, which must fall to 0 before the level
        // ends.
        assertEquals(Game.progressTotal, Game.progressCount);
        for (int i = 0; i < Game.unitCount; i++) {
            if (Vehicle.isBreakable(Game.units[i])) {
                // Damage of 1000 breaks every breakable brick in one hit.
                Game.damageUnit(i, null, 1000, 1);
            }
        }
        // the bricks break, their drops fall or are caught, then the level is complete
        framesWhile(2, 2000);
        assertEquals(4, Game.gameState);
        assertEquals(0, Game.progressCount);
        assertEquals(0, Game.pendingCount);
        assertEquals("LEVEL CLEAR", shown());
        // 500 frames, 15 s, for LEVEL CLEAR to pass into the next level.
        framesWhile(4, 500);
        assertEquals(2, Game.gameState);
        assertEquals(1, Game.levelIndex);
        assertEquals("READY", shown());
    }

    @Test
    public void lostRoundStartsAgainFromTheFirstLevel() {
        Game.loadLevel(3);
        Game.gameState = 2;
        // At 395 px and moving down (velY +1280), the ball is lost in one update, and the round
        // ends.
        Game.actors[0].reset(100 << 8, 395 << 8, 0, 1280, (byte) 0);
        Game.update();
        assertEquals(3, Game.gameState);
        assertEquals("GAME OVER", shown());
        // a tap while GAME OVER shows serves no ball of the next round
        GloftBB3U.gameCanvas.pointerPressed(100, 200);
        GloftBB3U.gameCanvas.pointerReleased(100, 200);
        framesWhile(3, 500);
        assertEquals(2, Game.gameState);
        assertEquals(0, Game.levelIndex);
        assertEquals(1, Game.actorCount);
        Game.update();
        // One frame after the restart, the ball is still in state 0, so the earlier tap served
        // nothing.
        assertEquals(0, Game.actors[0].state);
    }

    @Test
    public void descendingGroupAtTheBottomEndsTheRound() {
        Game.loadLevel(2);
        Game.gameState = 2;
        Game.update();
        assertEquals(2, Game.gameState);
        // member 0 of group 0 (kind 3) sinks past the paddle's line
        Game.units[0].tileY = 330 << 8;
        Game.update();
        assertEquals(3, Game.gameState);
    }

    @Test
    public void dropTrailingTheBallInMode9DoesNotHoldUpTheLevelsEnd() {
        Game.loadLevel(4);
        Game.gameState = 2;
        // the ball flies to and fro at 100 px; the drop, off the paddle's span, trails it
        Game.actors[0].reset(20 << 8, 100 << 8, 1280, 0, (byte) 0);
        Game.spawnDrop(3, 200 << 8, 150 << 8, 1, 0, 1);
        for (int i = 0; i < Game.unitCount; i++) {
            Game.damageUnit(i, null, 1000, 1);
        }
        framesWhile(2, 500);
        // State 4 is reached although the drop is still pending behind the ball.
        assertEquals(4, Game.gameState);
    }

    @Test
    public void shotsInFlightEndWithTheRound() {
        // the served ball breaks brick 0 of test level 11, and the paddle catches its drop 12
        Game.loadLevel(11);
        Game.gameState = 2;
        Game.units[0].orderBuffer[0] = 0;
        Game.units[0].queueOrder(Game.SHOTS, 1);
        Game.units[1].orderBuffer[0] = 0;
        Game canvas = GloftBB3U.gameCanvas;
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        // Up to 2000 frames for the paddle to pick up SHOTS.
        for (int i = 0; i < 2000 && Game.vehicles[0].pickupType != Game.SHOTS; i++) {
            Game.update();
        }
        // With SHOTS picked up, a second FIRE puts shot 0 in flight (state 4).
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        Game.update();
        assertEquals(4, Game.shots[0].state);
        // Ending the round while the shot flies must return it to state 0 once state 3 has passed.
        Game.endRound();
        framesWhile(3, 500);
        assertEquals(0, Game.shots[0].state);
    }
}
