import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Drops and power-ups as Game.updatePlay joins them, on PlayTest's scene (paddle 95..135 px at 360 px). */
public class DropTest {
    static final int PX = 256;
    final PlayTest scene = new PlayTest();
    Vehicle paddle;
    Actor ball;

    @Before
    public void scene() throws Exception {
        scene.scene();
        paddle = scene.paddle;
        ball = scene.ball;
        Game.frameDelta = 100;
        Game.pickupTimer = 0;
        Game.shotCount = 0;
        Game.powerupDurations = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0};
    }

    // the ball waits on the paddle, so that it is never lost
    void hold() {
        ball.reset(paddle.posX, paddle.posY, 0, 0, (byte) 0);
        ball.attachTo(paddle);
    }

    @Test
    public void brokenBricksDropFallsAndThePaddleCatchesIt() {
        hold();
        int id = PlayTest.brick(10, 33, 2, 0);
        Game.units[id].queueOrder(Game.LONGER, 1);
        Game.damageUnit(id, null, 1000, 1);
        scene.framesUntil(() -> Game.pendingCount == 1);
        Animation2 drop = Game.drops[0];
        assertEquals(110 * PX, drop.posX);
        int y = drop.posY;
        Game.updatePlay();
        assertTrue(drop.posY > y);
        scene.framesUntil(() -> Game.pendingCount == 0);
        assertEquals(Game.LONGER, paddle.pickupType);
        assertEquals(60 * PX, paddle.length);
    }

    @Test
    public void caughtDropGivesItsPowerUpUntilItsTimeIsUp() {
        hold();
        // drop 1: power-up 1 at level 1 (powerupDurations[8]), 20 s; the paddle's pickup 15 s
        Game.drawSprite(1, paddle.posX, paddle.posY, 1, 0, 1);
        Game.drawSprite(Game.SHORTER, paddle.posX, paddle.posY, 1, 0, 1);
        Game.updatePlay();
        assertEquals(1, ball.effectFlags);
        assertEquals(20 * PX, paddle.length);
        for (int t = 100; t < 15000; t += 100) {
            Game.updatePlay();
        }
        assertEquals(20 * PX, paddle.length);
        Game.updatePlay();
        assertEquals(40 * PX, paddle.length);
        for (int t = 15100; t < 20000; t += 100) {
            Game.updatePlay();
        }
        assertEquals(1, ball.effectFlags);
        Game.updatePlay();
        assertEquals(0, ball.effectFlags);
    }

    @Test
    public void aNewPickupEndsTheLastAndMultiballTurnsTwoCopiesApart() {
        Game.setPickup(paddle, Game.LONGER);
        Game.setPickup(paddle, Game.SHORTER);
        assertEquals(20 * PX, paddle.length);
        ball.reset(100 * PX, 200 * PX, 0, -1280, (byte) 0);
        Game.actors = new Actor[] {ball, new Actor(), new Actor(), new Actor()};
        Game.catchDrop(Game.MULTIBALL, paddle);
        assertEquals(3, Game.actorCount);
        Actor left = Game.actors[1], right = Game.actors[2];
        assertEquals(ball.posX, left.posX);
        assertTrue(left.velX < 0 && left.velY < 0);
        assertEquals(-left.velX, right.velX);
        assertEquals(left.velY, right.velY);
        assertEquals(ball.speed, left.speed);
    }

    @Test
    public void armedPaddleShootsFromBothEndsOnFire() {
        int id = PlayTest.brick(13, 20, 1, 0);
        ball.reset(20 * PX, 200 * PX, 0, -1280, (byte) 0);
        Game.setPickup(paddle, Game.SHOTS);
        Game.keysHit = 1 << Canvas.FIRE;
        Game.updatePlay();
        Game.keysHit = 0;
        assertEquals(2, Game.shotCount);
        assertTrue(Game.shots[0].posX < paddle.posX && Game.shots[1].posX > paddle.posX);
        scene.framesUntil(() -> Game.units[id].range < 15);
        assertEquals(0, Game.shots[1].state);
        assertEquals(14, Game.units[id].range);
        scene.framesUntil(() -> Game.shots[0].state == 0);
    }

    @Test
    public void magnetPaddlePullsInADropThatWouldFallPast() {
        hold();
        Game.drawSprite(1, 30 * PX, 300 * PX, 1, 0, 1);
        scene.framesUntil(() -> Game.drops[0].state == 0);
        assertEquals(0, Game.pendingCount);
        assertEquals(0, ball.effectFlags);
        Game.setPickup(paddle, Game.MAGNET);
        Game.drawSprite(1, 30 * PX, 300 * PX, 1, 0, 1);
        scene.framesUntil(() -> Game.drops[0].state == 0);
        assertEquals(1, ball.effectFlags);
    }

    @Test
    public void dropPulledToAPointIsGoneThere() {
        Game.drawSprite(1, 100 * PX, 100 * PX, 1, 0, 1);
        // 8 px a 100-ms frame
        Game.moveDrop(0, 100 * PX, 110 * PX);
        assertEquals(108 * PX, Game.drops[0].posY);
        Game.moveDrop(0, 100 * PX, 110 * PX);
        assertEquals(0, Game.drops[0].state);
        assertEquals(0, Game.pendingCount);
    }

    @Test
    public void catchingPaddleHoldsTheBallUntilLaunch() {
        Game.setPickup(paddle, Game.CATCH);
        ball.reset(paddle.posX + 8 * PX, paddle.posY - 20 * PX, 0, 1280, (byte) 0);
        scene.framesUntil(() -> ball.state == 0);
        assertTrue(paddle.isLoaded());
        Game.updatePlay();
        assertEquals(paddle.posY - ball.halfWidth, ball.posY);
        Game.keysHit = 1 << Canvas.FIRE;
        Game.updatePlay();
        assertTrue(ball.state == 1 && ball.velY < 0 && !paddle.isLoaded());
    }
}
