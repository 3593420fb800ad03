import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The trigger zones of the shipped levels fire in play (Game.updatePlay frames of the started, paused game). */
public class ZoneTest {
    static final int PX = 256;
    Actor ball;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
    }

    @Before
    public void frame() {
        Game.frameDelta = 30;
        // Tests run frames through updatePlay with keysHit cleared here, so a FIRE set by one test
        // never carries into the next.
        Game.keysHit = 0;
    }

    static void frames(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Game.updatePlay();
        }
        assertTrue("within 100 frames", done.getAsBoolean());
    }

    Animation2 level(int index) {
        Game.loadLevel(index);
        ball = Game.actors[0];
        return Game.zones[0];
    }

    // a zone spends a charge only when its script starts (params[6]: charges left)
    @Test
    public void ballEnteringAZoneStartsItsScript() {
        Animation2 zone = level(0); // sub 1: box (200, 230) 20x10, 3 charges, script 10
        ball.reset(210 * PX, 250 * PX, 0, -1280, (byte) 0);
        // One entry spends one of the 3 charges.
        frames(() -> zone.params[6] == 2);
    }

    @Test
    public void progressBelowTheThresholdArmsTheGoalWhichTakesEveryBallIn() {
        Animation2 progress = level(1), goal = Game.zones[1];
        assertEquals(0, goal.getAction());
        Game.progressCount = Game.progressTotal;
        Game.updatePlay();
        // At full progress the zone keeps its single charge. Dropping progressCount to 0 fires it
        // in the next frame.
        assertEquals(1, progress.params[6]);
        Game.progressCount = 0;
        Game.updatePlay();
        // script 20 (op 125) armed the goal (90, 100) 50x20
        assertEquals(0, progress.getAction());
        assertEquals(1, goal.getAction());
        Actor other = Game.actors[1];
        other.reset(30 * PX, 200 * PX, 0, 1280, (byte) 0);
        // actorCount 2 makes the second ball take part in the frames.
        Game.actorCount = 2;
        ball.reset(115 * PX, 130 * PX, 0, -1280, (byte) 0);
        frames(() -> ball.state == 5);
        // Taken in by the goal, the ball reaches state 5, gets the focus, and followEnabled is
        // off.
        assertFalse(Game.followEnabled);
        assertEquals(ball, Game.focusActor);
        assertEquals(3, other.state);
        other.reset(115 * PX, 110 * PX, 0, 1280, (byte) 0);
        // reset is followed by setting state 3 again, the state the other ball was left in, before
        // it enters the goal box.
        other.state = 3;
        Game.updatePlay();
        assertEquals(5, other.state);
    }

    @Test
    public void collapseZoneFiresWhenItsGroundIsGoneAndTheTrapCatchesAndLaunches() {
        Animation2 collapse = level(2), trap = Game.zones[1];
        // the groups stay still, so that no rising brick meets the launched ball
        Game.running = false;
        Game.updatePlay();
        // While its ground stands, the collapse zone keeps its charge.
        assertEquals(1, collapse.params[6]);
        // bricks 27-29 are the static ground of the box (0, 230) 230x40
        for (int i = 27; i <= 29; i++) {
            Game.damageUnit(i, null, 1000, 4);
        }
        frames(() -> collapse.params[6] == 0);
        // the trap at (60, 270) catches a ball within 12 px, starts script 31 and holds the ball
        ball.reset(60 * PX, 262 * PX, 0, 1280, (byte) 0);
        Game.updatePlay();
        assertEquals(6, ball.state);
        assertEquals(0, trap.params[6]);
        Game.updatePlay();
        // The next frame holds the ball at the trap's height, 270 px.
        assertEquals(270 * PX, ball.posY);
        // A FIRE hit launches the held ball, which rises above 250 px in state 1.
        Game.keysHit = 1 << Canvas.FIRE;
        Game.updatePlay();
        Game.keysHit = 0;
        frames(() -> ball.posY < 250 * PX);
        assertEquals(1, ball.state);
    }

    @Test
    public void zoneWhoseScriptCannotStartKeepsItsLastChargeAndStaysArmed() {
        level(2);
        Animation2 trap = Game.zones[1];
        // With script 31 already running, the trap's own start fails. The ball is still caught,
        // but the charge stays at 1 and the zone stays armed.
        assertTrue(ScriptInterpreter.start(31, null));
        ball.reset(60 * PX, 262 * PX, 0, 1280, (byte) 0);
        Game.updatePlay();
        assertEquals(6, ball.state);
        assertEquals(1, trap.params[6]);
        assertEquals(1, trap.getAction());
    }

    @Test
    public void zoneGroundTellsPlatformsRampsWallsAndGroupBricks() {
        // 2560 is 10 px in fixed point (10 * 256), so n * c is cell n of the level's grid.
        int c = 2560;
        level(0); // brick 0 plain at (1, 4), 18 a wall at (17, 6), 29 of group 0 at (2, 14)
        assertTrue(Game.overlapsPlatform(c, 4 * c, c, c));
        // A wall, a group brick or a ramp does not count as a platform.
        assertTrue(Game.overlapsWall(17 * c, 6 * c, c, c) && !Game.overlapsPlatform(17 * c, 6 * c, c, c));
        assertTrue(Game.overlapsBrick(2 * c, 14 * c, c, c) && !Game.overlapsPlatform(2 * c, 14 * c, c, c));
        level(1); // brick 0 diagonal at (1, 4)
        assertTrue(Game.overlapsRamp(c, 4 * c, c, c) && !Game.overlapsPlatform(c, 4 * c, c, c));
        Game.units[0].broken = true;
        // A broken brick no longer overlaps.
        assertFalse(Game.overlapsBrick(c, 4 * c, c, c));
    }

    // the vortex's indicator region after a frame with the ball at (x, y) and a paint
    HitRegion indicatorWithBallAt(int x, int y) {
        ball.reset(x * PX, y * PX, 0, 1280, (byte) 0);
        Game.updatePlay();
        GloftBB3U.gameCanvas.paint(Image.createImage(240, 432).getGraphics());
        // regionAt gives null when the indicator has no active region.
        return Game.regionAt(2, Game.indexOfRegion(2, Animation2.hoverIndicator));
    }

    static void tap(int x, int y) {
        GloftBB3U.gameCanvas.pointerPressed(x, y);
        GloftBB3U.gameCanvas.pointerReleased(x, y);
    }

    @Test
    public void vortexHintShowsWhileABallIsInRangeUntilItsIndicatorIsTapped() {
        level(2); // the vortex at (180, 220), range 45 px
        assertNull(indicatorWithBallAt(20, 100));
        // while a ball is in its range its indicator is active and takes taps
        assertTrue(indicatorWithBallAt(200, 220).contains(185, 268));
        assertTrue(ball.orbiting);
        tap(30, 100);
        // A tap away from the indicator does not complete the tutorial.
        assertFalse(Game.isTutorialDone());
        // a frame after the ball has left the range the indicator is gone, and its place takes no tap
        assertNull(indicatorWithBallAt(20, 100));
        // Once the ball has left the range, a tap on the indicator's old place does not count.
        tap(185, 268);
        assertFalse(Game.isTutorialDone());
        indicatorWithBallAt(200, 220);
        tap(185, 268);
        assertTrue(Game.isTutorialDone());
    }
}
