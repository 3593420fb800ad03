import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play in the started, paused game: levels loaded with Game.loadLevel (test levels 6-9), frames run by Game.update. */
public class PlayTest {
    static final int PX = 256;
    static Image screen;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
        // One screen image is shared by all tests.
        screen = Image.createImage(240, 432);
    }

    static Actor load(int level) {
        Game.loadLevel(level);
        Game.gameState = 2;
        Game.frameDelta = 30;
        return Game.actors[0];
    }

    // a game action pressed for one frame
    static void key(int action) {
        Game canvas = GloftBB3U.gameCanvas;
        canvas.keyPressed(canvas.getKeyCode(action));
        Game.update();
        canvas.keyReleased(canvas.getKeyCode(action));
    }

    // frames, each updated and drawn as the loop does (drawing spends the layer's dirty areas),
    // until done, at most 200
    static void framesUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Game.update();
            GloftBB3U.gameCanvas.paint(screen.getGraphics());
        }
        assertTrue("within 200 frames", done.getAsBoolean());
    }

    static void fly(Actor ball, int x, int y, int vx, int vy) {
        ball.reset(x, y, vx, vy, (byte) 0);
    }

    @Test
    public void servedBallRidesThePaddleAndLeavesItOnFire() {
        Actor ball = load(7);
        Vehicle paddle = Game.vehicles[0];
        int x = paddle.posX;
        key(Canvas.RIGHT);
        assertTrue(paddle.posX > x);
        // The waiting ball follows the paddle across.
        assertEquals(paddle.posX, ball.posX);
        assertEquals(paddle.posY - ball.halfWidth, ball.posY);
        key(Canvas.FIRE);
        assertEquals(1, ball.state);
        // The ball is served straight up.
        assertTrue(ball.velX == 0 && ball.velY < 0);
        // a finger on the screen drags the paddle
        x = paddle.posX;
        GloftBB3U.gameCanvas.pointerPressed(100, 400);
        // Each pointer event needs a frame before the next one for the move to take effect.
        Game.update();
        GloftBB3U.gameCanvas.pointerDragged(120, 400);
        Game.update();
        GloftBB3U.gameCanvas.pointerReleased(120, 400);
        // A 20 px drag moves the paddle 20 px.
        assertEquals(x + 20 * PX, paddle.posX);
    }

    @Test
    public void ballBouncesOffTheWallAndOffThePaddleAsAimedByWhereItHits() {
        Actor ball = load(7);
        // The ball starts 8 px from the left wall, heading left.
        fly(ball, 8 * PX, 200 * PX, -1280, -600);
        Game.update();
        assertTrue(ball.velX > 0 && ball.velY < 0);
        int right = bounceOffPaddle(ball, 8), further = bounceOffPaddle(ball, 16), left = bounceOffPaddle(ball, -8);
        assertTrue(0 < right && right < further);
        // Hits the same distance either side turn the ball the same amount, mirrored, within 4 per
        // 1000.
        assertEquals(-right, left, 4);
    }

    // the sideways share (per 1000) of the ball's velocity off the paddle, hit offsetPx from its middle
    static int bounceOffPaddle(Actor ball, int offsetPx) {
        Vehicle paddle = Game.vehicles[0];
        // The ball is placed 2 px above contact, falling at 1280.
        fly(ball, paddle.posX + offsetPx * PX, paddle.posY - ball.halfWidth - 2 * PX, 0, 1280);
        framesUntil(() -> ball.velY < 0);
        // The ball bounced before sinking into the paddle.
        assertTrue(ball.posY + ball.halfWidth <= paddle.posY);
        // velX is divided by speed, so the result is per 1000 of speed.
        return ball.velX * 1000 / ball.speed;
    }

    @Test
    public void ballServedStraightUpComesStraightDownFromEveryStrikeAndEachBrickBreaksAfterItsHits() {
        // level 6, bottom to top: types 0, 1, 2, 4 (fortified: not counted) and three round ones
        // (21), and a spare brick that keeps the level going
        int[] hits = {1, 2, 3, 3, 1, 1, 1};
        // frames of 31-35 ms: Game.updatePlay's 10 ms steps end in a short one, in which a ball
        // that has just bounced still overlaps the brick
        for (int ms = 31; ms <= 35; ms++) {
            Actor ball = load(6);
            // Frames of 31..35 ms are three 10 ms steps plus a final one of 1..5 ms.
            Game.frameDelta = ms;
            // Eight bricks, less the fortified one, gives 7.
            assertEquals(7, Game.progressTotal);
            for (int i = 0; i < Game.unitCount; i++) {
                // No brick leaves a drop, so nothing but the ball changes play.
                Game.units[i].orderBuffer[0] = 0;
            }
            key(Canvas.FIRE);
            for (int id = 0; id < hits.length; id++) {
                Unit brick = Game.units[id];
                for (int n = 1; n <= hits[id]; n++) {
                    framesUntil(() -> ball.velY > 0);
                    assertTrue("from its face", ball.posY > brick.pixelBottom());
                    assertEquals(0, ball.velX);
                    // A nonzero stunTimer marks a broken brick.
                    assertEquals("broken after " + n, n == hits[id], brick.stunTimer != 0);
                    framesUntil(() -> ball.velY < 0);
                    assertEquals(0, ball.velX);
                }
                assertEquals(-1, Game.tileGrid[brick.tileX][brick.tileY]);
                // The count goes 6, 5, 4 after bricks 0-2, and stays 4 after the uncounted brick
                // 3; the spare remains at the end.
                assertEquals(6 - id + (id < 3 ? 0 : 1), Game.progressCount);
            }
        }
    }

    @Test
    public void caughtPowerUp1MakesTheBallBreakAFortifiedBrickAtOneStrike() {
        // level 9: the plain brick leaves drop 1, which falls onto the paddle before the ball,
        // back from the paddle, reaches the fortified brick
        Actor ball = load(9);
        Game.units[0].orderBuffer[0] = 0;
        Game.units[0].queueOrder(1, 1);
        key(Canvas.FIRE);
        framesUntil(() -> ball.velY > 0);
        framesUntil(() -> ball.velY < 0);
        framesUntil(() -> ball.velY > 0);
        assertEquals(1, ball.effectFlags);
        assertTrue(Game.units[1].stunTimer != 0);
    }

    @Test
    public void collideTellsACornerFromAFaceAndADryRunChangesNothing() {
        Actor ball = load(7);
        Unit corner = Game.units[0], face = Game.units[1];
        int hw = ball.halfWidth;
        // only the ball's top-right corner inside the brick's bottom-left corner: both reverse
        fly(ball, corner.pixelLeft() - hw + PX, corner.pixelBottom() + hw - PX, 1000, -1000);
        int vx = ball.velX, vy = ball.velY;
        // A dry run returns 0 for a corner, and 1 for a face, without touching velocity or hit
        // points.
        assertEquals(0, Game.collide(ball, false));
        assertTrue(ball.velX == vx && ball.velY == vy && corner.hitPoints == 15);
        assertEquals(0, Game.collide(ball, true));
        assertTrue(ball.velX < 0 && ball.velY > 0 && corner.hitPoints == 0);
        // its top edge inside the brick's bottom face: only velY reverses
        fly(ball, face.pixelRight() - hw - 2 * PX, face.pixelBottom() + hw - PX, 1000, -1000);
        assertEquals(1, Game.collide(ball, true));
        assertTrue(ball.velX > 0 && ball.velY > 0);
    }

    @Test
    public void diagonalBrickLetsTheBallThroughItsEmptyHalfAndTurnsItByItsFace() {
        Actor ball = load(7);
        Unit diagonal = Game.units[2];
        // falling straight down into the box, onto the face (normal 60 degrees up-right) in it
        fly(ball, 110 * PX, 180 * PX, 0, 1280);
        framesUntil(() -> ball.velY < 0);
        // The ball reached more than 1 px below the box's top before turning, so it passed the
        // empty half.
        assertTrue(ball.posY + ball.halfWidth > diagonal.pixelTop() + PX);
        assertTrue(ball.velX > 0);
    }

    @Test
    public void ballsBounceOffEachOtherAndKeepTheirSpeed() {
        Actor ball = load(7), other = Game.actors[1];
        fly(ball, 100 * PX, 300 * PX, 1280, 0);
        // The balls are 14 px apart and moving head-on.
        fly(other, 114 * PX, 300 * PX, -1280, 0);
        Game.update();
        assertTrue(ball.velX < 0 && other.velX > 0);
        // Each keeps its speed within 16.
        assertEquals(ball.speed, Game.vecLength(ball.velX, ball.velY), 16);
        assertEquals(other.speed, Game.vecLength(other.velX, other.velY), 16);
    }

    @Test
    public void vortexAimsTheBallAtTheNearestStandingBrickWithinItsCone() {
        // level 8: the ball leaves the vortex's centre (40, 300) straight up
        Actor ball = load(8);
        fly(ball, 40 * PX, 300 * PX, 0, -1280);
        Game.update();
        // The aim is the offset from the vortex centre to the near brick, within 8.
        assertEquals(Game.angleOf(10, -195), Game.angleOf(ball.velX, ball.velY), 8);
        // the ball breaks the near one; then the far one is aimed at
        framesUntil(() -> Game.units[2].broken);
        fly(ball, 40 * PX, 300 * PX, 0, -1280);
        Game.update();
        assertEquals(Game.angleOf(50, -275), Game.angleOf(ball.velX, ball.velY), 8);
    }

    @Test
    public void paddleShowsItsSpriteAtItsCentre() {
        load(7);
        Game.update();
        GloftBB3U.gameCanvas.paint(screen.getGraphics());
        // sprite 27's first frame, a box of 0xE04040 (its bytes 40 40 E0 FF, little-endian ARGB),
        // over the paddle's box (0x9090FF): within 2 px of the paddle's centre on the screen
        Vehicle paddle = Game.vehicles[0];
        int[] rgb = new int[25];
        // The screen is the field plus (5, 48). Starting 2 px before the centre gives a 5x5 box
        // centred on it: 5 - 2 = 3 and 48 - 2 = 46.
        screen.getRGB(rgb, 0, 5, (paddle.getCenterX() >> 8) + 3, (paddle.getCenterY() >> 8) + 46, 5, 5);
        assertTrue(Arrays.stream(rgb).anyMatch(c -> (c & 0xFFFFFF) == 0xE04040));
    }
}
