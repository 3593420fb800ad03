import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Play as Game.updatePlay joins it, on a scene built here: a 230x384 px field, bricks, a paddle, a ball. */
public class PlayTest {
    static final int PX = 256, CELL = 2560;
    Vehicle paddle;
    Actor ball;

    // unitStats row: category (col 3), behaviour code (col 5), no sprite (col 8)
    static short[] stats(int category, int code) {
        short[] r = new short[16];
        r[3] = (short) category;
        r[5] = (short) code;
        r[8] = -1;
        return r;
    }

    @Before
    public void scene() throws Exception {
        Game.openArchive("sprites");
        for (int id : new int[] {3, 8, 41, 57}) {
            Game.animations[id] = new Animation();
            Game.animations[id].loadFromBytes(Game.readResource(id), 0);
        }
        Animation2.labels = new String[] {"LEVEL", "READY", "GAME OVER", "LEVEL CLEAR"};
        Game.drops = new Animation2[50];
        Arrays.setAll(Game.drops, i -> new Animation2((byte) 2));
        Game.unitTypeFlags = new short[50][2];
        Game.running = true;
        MediaEngine.initLayers(0, 0, 240, 384);
        Actor.resetStatics();
        Game.gameState = 2;
        Game.frameDelta = 30;
        Game.keysDown = Game.keysHit = Game.progressCount = Game.progressTotal = Game.renderCount = Game.pendingCount = Game.labelCount = 0;
        Game.touchX = Game.prevTouchX = -1;
        Game.mapTilesW = 23;
        Game.mapTilesH = 38;
        Game.tileGrid = new short[23][38];
        for (short[] column : Game.tileGrid) {
            Arrays.fill(column, (short) -1);
        }
        // types: 0 plain, 1 fortified (code 3), 2 diagonal (code 6); categories: 0 15 points, 1 3 points
        Game.unitStats = new short[][] {stats(0, 0), stats(1, 3), stats(0, 6)};
        Game.unitTypes = new short[][] {{0, 15, 0, 0, 0}, {0, 3, 0, 0, 0}};
        Game.levelData = new short[1][6];
        Game.units = new Unit[8];
        Game.unitCount = 0;
        Game.vehicles = new Vehicle[20];
        paddle = Game.getVehicle(0);
        paddle.side = 0;
        paddle.posX = 115 * PX;
        paddle.posY = 360 * PX;
        paddle.length = 40 * PX;
        paddle.thickness = 6 * PX;
        paddle.active = true;
        Game.actors = new Actor[] {new Actor()};
        Game.actorCount = 1;
        ball = Game.actors[0];
    }

    static int brick(int col, int row, int w, int type) {
        int id = Game.unitCount++;
        Unit u = Game.units[id] = new Unit(col, row, w, 1, type);
        u.markValue = id;
        u.markTiles(Game.tileGrid, id);
        return id;
    }

    void fly(int x, int y, int vx, int vy) {
        ball.reset(x, y, vx, vy, (byte) 0);
    }

    void framesUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Game.updatePlay();
        }
        assertTrue("within 60 frames", done.getAsBoolean());
    }

    @Test
    public void servedBallRidesThePaddleAndLeavesItOnFire() {
        fly(paddle.posX, paddle.posY, 0, 0);
        ball.attachTo(paddle);
        Game.keysDown = 1 << Canvas.RIGHT;
        Game.updatePlay();
        Game.keysDown = 0;
        Game.prevTouchX = 50 * PX;
        Game.touchX = 60 * PX;
        Game.updatePlay();
        assertTrue(paddle.posX > 125 * PX);
        assertEquals(paddle.posX, ball.posX);
        assertEquals(paddle.posY - ball.halfWidth, ball.posY);
        Game.touchX = Game.prevTouchX = -1;
        Game.keysHit = 1 << Canvas.FIRE;
        Game.updatePlay();
        Game.keysHit = 0;
        assertEquals(1, ball.state);
        int y = ball.posY;
        Game.updatePlay();
        assertTrue(ball.posY < y);
    }

    @Test
    public void ballBouncesOffTheWallAndOffThePaddleAsAimedByWhereItHits() {
        fly(8 * PX, 200 * PX, -1280, -600);
        Game.updatePlay();
        assertTrue(ball.velX > 0 && ball.velY < 0);
        int right = bounceOffPaddle(8), further = bounceOffPaddle(16), left = bounceOffPaddle(-8);
        assertTrue(0 < right && right < further);
        assertEquals(-right, left, 2);
    }

    int bounceOffPaddle(int offsetPx) {
        fly(paddle.posX + offsetPx * PX, paddle.posY - ball.halfWidth - 2 * PX, 0, 1280);
        framesUntil(() -> ball.velY < 0);
        assertTrue(ball.posY + ball.halfWidth <= paddle.posY);
        return ball.velX;
    }

    @Test
    public void ballBreaksABrickAndProgressCountsIt() {
        int id = brick(10, 10, 2, 0);
        brick(0, 0, 1, 1);
        Game.progressCount = Game.progressTotal = 1;
        fly(110 * PX, 125 * PX, 0, -1280);
        framesUntil(() -> ball.velY > 0);
        framesUntil(() -> Game.units[id].registered);
        assertEquals(-1, Game.tileGrid[10][10]);
        assertEquals(-1, Game.tileGrid[11][10]);
        assertEquals(1, Game.renderCount);
        // the breakable bricks left: none, so the level is complete
        assertEquals(0, Game.progressCount);
        assertEquals(4, Game.gameState);
        // a fortified one is not counted
        Game.units[1].setDelay(1);
        Game.units[1].update();
        assertEquals(0, Game.progressCount);
    }

    @Test
    public void fortifiedBrickTakesAPointAHitUnlessStruckWithTheStrongest() {
        fly(0, 0, 0, 0);
        int plain = brick(0, 0, 2, 0), fortified = brick(0, 1, 2, 1), other = brick(0, 2, 2, 1);
        Game.damageUnit(plain, ball, -1, 0);
        assertTrue(Game.units[plain].stunTimer != 0);
        Game.damageUnit(fortified, ball, -1, 0);
        Game.damageUnit(fortified, ball, -1, 0);
        assertEquals(0, Game.units[fortified].stunTimer);
        assertEquals(1, Game.units[fortified].range);
        Game.damageUnit(fortified, ball, -1, 0);
        assertTrue(Game.units[fortified].stunTimer != 0);
        Game.damageUnit(other, null, 1000, 4);
        assertTrue(Game.units[other].stunTimer != 0);
    }

    @Test
    public void collideTellsACornerFromAFaceAndADryRunChangesNothing() {
        int id = brick(10, 10, 2, 0);
        int bottom = 11 * CELL, left = 10 * CELL, hw = 1536;
        // only the ball's top-right corner inside the brick's bottom-left corner: both reverse
        fly(left - hw + PX, bottom + hw - PX, 1000, -1000);
        assertEquals(id, Game.collide(ball, false));
        assertTrue(ball.velX > 0 && ball.velY < 0);
        assertEquals(15, Game.units[id].range);
        assertEquals(id, Game.collide(ball, true));
        assertTrue(ball.velX < 0 && ball.velY > 0);
        Game.units[id].range = 15;
        Game.units[id].stunTimer = 0;
        // its top edge inside the brick's bottom face: only velY reverses
        fly(left + 2 * CELL - hw - 2 * PX, bottom + hw - PX, 1000, -1000);
        Game.collide(ball, true);
        assertTrue(ball.velX > 0 && ball.velY > 0);
    }

    @Test
    public void diagonalBrickTurnsTheBallByItsFaceAndLetsItThroughItsEmptyHalf() {
        brick(10, 10, 2, 2); // code 6: solid below the line from its top-left to its bottom-right
        int x = 110 * PX, hw = 1536, lineY = 10 * CELL + (x - hw - 10 * CELL) / 2;
        fly(x, lineY - hw - PX, 0, 1280);
        assertEquals(-1, Game.collide(ball, true));
        assertEquals(0, ball.velX);
        fly(x, lineY - hw + PX, 0, 1280);
        assertEquals(0, Game.collide(ball, true));
        // falling straight onto the face (normal 60 degrees up-right) it leaves up and to the right
        assertTrue(ball.velX > 0 && ball.velY < 0);
    }

    @Test
    public void lostLastBallEndsTheRound() {
        Game.actors = new Actor[] {ball, new Actor()};
        Game.actorCount = 2;
        Game.leader = ball;
        fly(100 * PX, 392 * PX, 0, 1280);
        Game.actors[1].reset(100 * PX, 200 * PX, 0, -1280, (byte) 0);
        Game.updatePlay();
        // a ball lost while another flies leaves play; the other leads
        assertEquals(1, Game.actorCount);
        assertEquals(2, Game.gameState);
        assertTrue(Game.leader == Game.actors[0] && Game.actors[0] != ball);
        Game.actors[0].reset(100 * PX, 392 * PX, 0, 1280, (byte) 0);
        Game.updatePlay();
        assertEquals(0, Game.actorCount);
        assertEquals(3, Game.gameState);
        assertEquals(2, Game.labels[Game.labelCount - 1].params[0]);
    }

    @Test
    public void ballsBounceOffEachOtherAndBothKeepTheirSpeed() {
        Actor other = new Actor();
        Game.actors = new Actor[] {ball, other};
        Game.actorCount = 2;
        fly(100 * PX, 200 * PX, 1280, 0);
        other.reset(114 * PX, 200 * PX, -1280, 0, (byte) 0);
        Game.updatePlay();
        assertTrue(ball.velX < 0 && other.velX > 0);
        assertEquals(other.speed, Game.vecLength(other.velX, other.velY), 16);
    }

    @Test
    public void vortexAimsTheBallAtTheNearestBrickWithinItsCone() {
        brick(0, 28, 1, 0); // beside the ball: outside the cone
        brick(8, 2, 2, 0); // ahead, far
        int near = brick(4, 10, 2, 0); // ahead, near: centre (50, 105) px
        fly(40 * PX, 300 * PX, 0, -1280);
        ball.snapToTrack(227);
        assertEquals(Game.angleOf(10 * PX, -195 * PX), Game.angleOf(ball.velX, ball.velY), 8);
        Game.units[near].registered = true; // broken: the far one is aimed at
        fly(40 * PX, 300 * PX, 0, -1280);
        ball.snapToTrack(227);
        assertEquals(Game.angleOf(50 * PX, -275 * PX), Game.angleOf(ball.velX, ball.velY), 8);
    }
}
