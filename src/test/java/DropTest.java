import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drops and the paddle's pickups in the started, paused game: a test level (levels/10-14.txt) is
 * loaded, the served ball or a shot breaks a brick, its drop falls and the paddle catches it, all
 * in the game's frames (Game.update, 50 ms each). Paddle 0 lies at (110, 360) px, 40 px long.
 */
public class DropTest {
    /**
     * Positions are in 1/256 px, so 110 px is 110 * 256 = 28160.
     */
    static final int PX = 256;
    Vehicle paddle;
    Actor ball;
    // frames since the level loaded
    static int frame;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
    }

    // level n, brick i leaving drop types[i] (the others none), and the ball served in a frame
    void play(int n, int... types) {
        Game.loadLevel(n);
        Game.gameState = 2;
        // At 50 ms a frame there are 20 frames a second: 300 frames is 15 s and 400 frames is 20
        // s.
        Game.frameDelta = 50;
        for (int i = 0; i < Game.unitCount; i++) {
            // The brick's first order is cleared, so it leaves only the queued drop, or none for
            // type 0.
            Game.units[i].orderBuffer[0] = 0;
            Game.units[i].queueOrder(i < types.length ? types[i] : 0, 1);
        }
        paddle = Game.vehicles[0];
        ball = Game.actors[0];
        frame = 0;
        key(Canvas.FIRE, 1);
    }

    // game action a held down through n frames
    static void key(int a, int n) {
        Game canvas = GloftBB3U.gameCanvas;
        // keyPressed takes key codes, so the game action is mapped through getKeyCode first.
        canvas.keyPressed(canvas.getKeyCode(a));
        frames(n);
        canvas.keyReleased(canvas.getKeyCode(a));
    }

    // frames until c holds (within 60 s); returns the frame it holds at
    static int framesUntil(BooleanSupplier c) {
        // 1200 frames * 50 ms is 60 s.
        for (int end = frame + 1200; frame < end; ) {
            frames(1);
            if (c.getAsBoolean()) {
                return frame;
            }
        }
        fail("not within 60 s");
        // This line is never reached, because fail throws; the compiler still needs a return.
        return 0;
    }

    static void frames(int n) {
        // frame is static and keeps counting across calls until play resets it.
        for (int i = 0; i < n; i++, frame++) {
            Game.update();
        }
    }

    // the ball's middle lies over the paddle's span
    boolean over(Actor a) {
        // The comparisons are strict, so a middle exactly on an end is not over the paddle.
        return a.posX > paddle.getLeft() && a.posX < paddle.getRight();
    }

    @Test
    public void brokenBricksDropFallsAndThePaddleCatchesIt() {
        play(10, Game.LONGER);
        framesUntil(() -> Game.pendingCount == 1);
        // in the first drop slot, from the middle of the brick (cols 10-11, row 25)
        Animation2 drop = Game.drops[0];
        // Cols 10-11 are 10 px cells spanning 100..120 px, so the middle is x 110 px.
        assertEquals(110 * PX, drop.posX);
        int y = drop.posY;
        framesUntil(() -> drop.posY > y);
        framesUntil(() -> Game.pendingCount == 0);
        assertEquals(Game.LONGER, paddle.pickupType);
        // The 40 px paddle grows by 20 px.
        assertEquals(60 * PX, paddle.length);
    }

    @Test
    public void caughtPowerUpLastsItsTimeAndThePaddlesPickup15s() {
        // power-up 1 at level powerupDurations[8] = 1: 20 s
        play(10, 1, Game.SHORTER);
        int powered = framesUntil(() -> (ball.effectFlags & 1) != 0);
        int shortened = framesUntil(() -> paddle.length == 20 * PX);
        // 300 frames * 50 ms is 15 s.
        assertEquals(shortened + 300, framesUntil(() -> paddle.length != 20 * PX));
        assertEquals(40 * PX, paddle.length);
        // 400 frames * 50 ms is 20 s, the power-up's time.
        assertEquals(powered + 400, framesUntil(() -> (ball.effectFlags & 1) == 0));
    }

    @Test
    public void aNewPickupEndsTheLastAndMultiballTurnsTwoCopiesApart() {
        play(10, Game.LONGER, Game.SHORTER, Game.MULTIBALL);
        framesUntil(() -> paddle.length == 60 * PX);
        framesUntil(() -> paddle.length != 60 * PX);
        // SHORTER replaces LONGER outright, so the length is 20 px and not 60 minus the
        // shortening.
        assertEquals(20 * PX, paddle.length);
        framesUntil(() -> Game.actorCount > 1);
        assertEquals(3, Game.actorCount);
        Actor left = Game.actors[1], right = Game.actors[2];
        int heading = Game.angleOf(ball.velX, ball.velY);
        assertEquals(ball.posY, left.posY);
        // The two copies turn the same amount from the ball's heading in opposite directions,
        // within 2.
        assertEquals(512, Game.angleDelta(heading, Game.angleOf(left.velX, left.velY)), 2);
        assertEquals(-512, Game.angleDelta(heading, Game.angleOf(right.velX, right.velY)), 2);
        assertEquals(ball.speed, left.speed);
    }

    @Test
    public void armedPaddleShootsFromBothEndsOnFireAndAShotStrikesABrick() {
        play(11, Game.SHOTS);
        framesUntil(() -> paddle.pickupType == Game.SHOTS);
        key(Canvas.FIRE, 1);
        assertEquals(2, Game.shotCount);
        Animation2 left = Game.shots[0], right = Game.shots[1];
        // The shots start 18 px either side of the paddle's x 110 px, inside its 90..130 span.
        assertEquals(92 * PX, left.posX);
        assertEquals(128 * PX, right.posX);
        // brick 1, 30 points over the left end, takes a shot's 15
        Unit brick = Game.units[1];
        framesUntil(() -> brick.hitPoints < 30);
        // 30 - 15 = 15: a single shot has struck.
        assertEquals(15, brick.hitPoints);
        // The shot that struck has left play.
        assertEquals(0, left.state);
    }

    @Test
    public void magnetPaddlePullsInADropThatWouldFallPast() {
        play(14, Game.MAGNET, 1);
        framesUntil(() -> paddle.pickupType == Game.MAGNET);
        framesUntil(() -> Game.pendingCount == 1);
        Animation2 drop = Game.drops[0];
        // The drop's near edge, with params[3] << 7 being half of params[3] in px, already lies
        // right of the paddle, so only the pull can bring it in.
        assertTrue(drop.posX - (drop.params[3] << 7) > paddle.getRight());
        framesUntil(() -> Game.pendingCount == 0);
        // Bit 0 of effectFlags is power-up 1, which the second brick left.
        assertEquals(1, ball.effectFlags & 1);
    }

    @Test
    public void catchingPaddleHoldsTheBallUntilLaunch() {
        play(10, Game.CATCH);
        framesUntil(() -> paddle.pickupType == Game.CATCH);
        framesUntil(() -> ball.state == 0);
        assertTrue(paddle.isLoaded());
        frames(20);
        assertEquals(0, ball.state);
        // The ball rests on the paddle's top, half its width above posY.
        assertEquals(paddle.posY - ball.halfWidth, ball.posY);
        key(Canvas.FIRE, 1);
        assertTrue(ball.state == 1 && ball.velY < 0 && !paddle.isLoaded());
    }

    @Test
    public void turretKeepsTheBallInThePaddlesSpanWhileItMovesUntilThePickupEnds() {
        play(10, Game.TURRET);
        framesUntil(() -> paddle.pickupType == Game.TURRET);
        // the ball rises at x 110 px; the paddle goes 48 px left under it, the ball with it
        framesUntil(() -> ball.velY < 0);
        key(Canvas.LEFT, 4);
        // 110 - 48 = 62 px after four frames of LEFT.
        assertEquals(62 * PX, paddle.posX);
        assertTrue(over(ball));
        while (paddle.pickupType != 0) {
            frames(1);
            assertTrue(over(ball));
        }
        // free again: the ball leaves the span of the paddle, which stands
        framesUntil(() -> ball.posY < paddle.posY && !over(ball));
    }

    @Test
    public void beamPairsTwoBricksAndStrikesOneOfThem() {
        // bricks 2 and 3 (30 points each, cols 11-12 and 9-10 of row 10) pair under the beam
        play(12, Game.BEAM);
        framesUntil(() -> paddle.pickupType == Game.BEAM);
        key(Canvas.FIRE, 1);
        Unit a = Game.units[2], b = Game.units[3];
        Image screen = Image.createImage(240, 432);
        boolean[] bothFlash = {false};
        framesUntil(() -> {
            GloftBB3U.gameCanvas.paint(screen.getGraphics());
            // The |= records whether both flashed in the same frame at any point.
            bothFlash[0] |= white(screen, a) && white(screen, b);
            // Each brick starts with 30 points, so 30 + 30 = 60, and the sum drops below 60 at the
            // first strike.
            return a.hitPoints + b.hitPoints < 60;
        });
        assertTrue(bothFlash[0]);
        assertEquals(45, a.hitPoints + b.hitPoints);
    }

    // the middle of the brick shows white
    static boolean white(Image screen, Unit u) {
        int[] rgb = new int[1];
        // Cells are 10 px. Adding width * 5 reaches the middle, and the view adds 5 px across and
        // 48 px down. cameraY is in 1/256 px, so >> 8 gives the scroll in pixels.
        screen.getRGB(rgb, 0, 1, u.tileX * 10 + u.width * 5 + 5, u.tileY * 10 + 5 + 48 - (Game.cameraY >> 8), 1, 1);
        // The mask drops the alpha byte.
        return (rgb[0] & 0xFFFFFF) == 0xFFFFFF;
    }

    @Test
    public void barGrowsUnderThePaddleAndBouncesABallThatFallsPastIt() {
        play(10, Game.BAR);
        framesUntil(() -> paddle.pickupType == Game.BAR);
        // while the ball rises at x 110 px, the paddle goes 48 px left: the ball will miss it
        framesUntil(() -> ball.velY < 0 && ball.posY < 300 * PX);
        key(Canvas.LEFT, 4);
        key(Canvas.FIRE, 1);
        Animation2 bar = Game.shots[0];
        assertEquals(2, bar.params[0]);
        framesUntil(() -> bar.state == 0);
        // The bar reaches past twice the 54 px from the paddle's x 62 to the ball's x 110 plus 6.
        assertTrue(bar.params[3] > 2 * (110 - 62 + 6) * PX);
        // The ball is below the paddle yet rising, so the bar bounced it.
        assertTrue(ball.posY > paddle.posY && ball.velY < 0);
        framesUntil(() -> ball.posY < 200 * PX);
    }

    @Test
    public void shotsFlyOnAScrolledView() {
        play(13, Game.SHOTS);
        framesUntil(() -> paddle.pickupType == Game.SHOTS);
        // Level 13 starts with the view scrolled.
        assertTrue(Game.cameraY > 0);
        key(Canvas.FIRE, 1);
        frames(5);
        // After 5 frames the shot is still in flight.
        assertEquals(4, Game.shots[0].state);
        assertTrue(Game.shots[0].posY < 450 * PX);
    }
}
