import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script ops act on the game through its hooks: scripts compiled here, run on shipped levels of the started, paused game. */
public class ScriptTest {
    static final int PX = 256;

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
        Game.frameDelta = 30;
    }

    /** Compiles script 1 of records {op, int16 args...} in place of the level's and starts it for actor. */
    static boolean run(Actor actor, int[]... records) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(100);
        b.write(1);
        b.write(new byte[5], 0, 5);
        for (int[] r : records) {
            b.write(r[0]);
            b.write(new byte[5], 0, 5);
            b.write(r.length - 1);
            for (int i = 1; i < r.length; i++) {
                b.write(r[i]);
                b.write(r[i] >> 8);
            }
        }
        b.write(0);
        byte[] code = b.toByteArray();
        int[] c = new int[3];
        ScriptInterpreter.countEntries(code, 0, c);
        ScriptInterpreter.allocate(c);
        ScriptInterpreter.compile(code, 0, c);
        ScriptInterpreter.reset();
        return ScriptInterpreter.start(1, actor);
    }

    static void frames(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Game.updatePlay();
        }
        assertTrue("within 100 frames", done.getAsBoolean());
    }

    @Test
    public void brickOpsLockUnblockHideAndBringBack() {
        Game.loadLevel(0);
        Unit broken = Game.units[3];
        Game.damageUnit(3, null, 1000, 4);
        frames(() -> broken.registered);
        // 108 locked, 112 blocks, 114 hidden: flag, brick; 116: brick, ms
        assertTrue(run(null, new int[] {108, 1, 0}, new int[] {112, 0, 1}, new int[] {114, 1, 2}, new int[] {116, 3, 90}));
        assertTrue(Game.units[0].locked);
        assertFalse(Game.units[1].blocks);
        assertTrue(Game.units[2].hidden);
        frames(() -> !broken.registered);
        assertEquals(3, Game.tileGrid[7][4]);
    }

    @Test
    public void zoneObjectRivalAndPaddleOps() {
        Game.loadLevel(2);
        Animation2 vortex = Game.objects[0], trap = Game.zones[1];
        vortex.selectAt();
        trap.clearAction();
        // 125 plays zone 5 (arms it) and field object 0 (selects it); 106 pauses zone 5: flag, id
        run(null, new int[] {125, 5}, new int[] {125, 0}, new int[] {106, 1, 5});
        assertEquals(1, trap.getKind());
        assertTrue(vortex.isSelected2());
        assertTrue(trap.isPaused());
        // 110 takes out the paddle of lastItem 0, 113 (-1: all) brings it back
        run(null, new int[] {110, 0});
        assertFalse(Game.vehicles[0].isActive());
        run(null, new int[] {113, -1});
        assertTrue(Game.vehicles[0].isActive());
        // 117 sends rival 0 along route 1, 124 stops it
        Game.loadLevel(4);
        Rival rival = Game.rivals[0];
        run(null, new int[] {117, 0, 1});
        assertEquals(1, rival.route);
        run(null, new int[] {124, 0});
        int x = rival.posX;
        Game.updatePlay();
        assertEquals(x, rival.posX);
    }

    @Test
    public void ballOpsHideFocusReleaseRouteAndWait() {
        Game.loadLevel(3);
        Actor ball = Game.actors[0];
        Game.focusActor = null;
        // 105 hides ball 0 (flag, ball), 120 focuses the script's ball, 118 launches it
        run(ball, new int[] {105, 0, 0}, new int[] {120, 1}, new int[] {118, 1});
        assertFalse(ball.isVisible());
        assertEquals(ball, Game.focusActor);
        assertEquals(1, ball.state);
        // in a taller field the view follows the focused ball
        Game.mapTilesH = 60;
        ball.posY = 300 * PX;
        Game.updatePlay();
        assertEquals(ball.posY - 192 * PX, Game.cameraY);
        int cameraY = Game.cameraY;
        // 119 sends it along route 1, 118 (0) stops the view following it
        run(ball, new int[] {119, 1}, new int[] {118, 0});
        assertEquals(4, ball.state);
        assertFalse(Game.followEnabled);
        Game.updatePlay();
        assertEquals(cameraY, Game.cameraY);
        assertTrue(ball.posY - 192 * PX < cameraY);
        Game.mapTilesH = 38;
        // 109 (1) waits for a served ball and launches it; 111 then waits 60 ms
        assertTrue(run(null, new int[] {109, 1}, new int[] {111, 60}));
        Game.updatePlay();
        assertTrue(Game.waitFlag);
        ball.attachTo(Game.vehicles[0]);
        Game.updatePlay();
        assertFalse(Game.waitFlag);
        assertEquals(1, ball.state);
        assertFalse(ScriptInterpreter.start(1, null));
        Game.updatePlay();
        Game.updatePlay();
        assertTrue(ScriptInterpreter.start(1, null));
    }

    @Test
    public void screenOpsLabelTileInputAndSound() throws Exception {
        Game.loadLevel(3);
        Image image = Image.createImage(240, 432);
        int[] before = new int[1], after = new int[1];
        GloftBB3U.gameCanvas.paint(image.getGraphics());
        image.getRGB(before, 0, 1, 7, 50, 1, 1);
        int fire = GloftBB3U.gameCanvas.getKeyCode(Canvas.FIRE);
        // 107: duration, slide, direction, label, banner; 122: cell, tile; 123: action, on; 121: sound
        run(null, new int[] {107, 90, 0, 0, 1, 1}, new int[] {122, 0, 0}, new int[] {123, Canvas.FIRE, 0}, new int[] {121, 40});
        assertEquals(3, Game.labels[0].state);
        GloftBB3U.gameCanvas.paint(image.getGraphics());
        image.getRGB(after, 0, 1, 7, 50, 1, 1);
        assertNotEquals(before[0], after[0]);
        GloftBB3U.gameCanvas.keyPressed(fire);
        assertEquals(0, Game.keysHit);
        run(null, new int[] {123, Canvas.FIRE, 1});
        GloftBB3U.gameCanvas.keyPressed(fire);
        GloftBB3U.gameCanvas.keyReleased(fire);
        assertEquals(1 << Canvas.FIRE, Game.keysHit);
        Game.keysHit = 0;
        StartTest.waitFor(() -> MediaEngine.getChannelSound(0) == 40);
        frames(() -> Game.labels[0].state == 0);
    }
}
