import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loads the shipped levels in the started, paused game (levels/0.txt ... 3.txt). */
public class LevelTest {

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
    }

    @Test
    public void gridHoldsTheIndexOfEachUnlinkedBrick() {
        Game.loadLevel(2);
        Game.loadLevel(0);
        assertEquals(0, Game.tileGrid[1][4]);
        assertEquals(0, Game.tileGrid[2][4]);
        assertEquals(-1, Game.tileGrid[0][4]);
        // the hollow 4x3 brick 19 marks its outline only
        assertEquals(19, Game.tileGrid[1][8]);
        assertEquals(-1, Game.tileGrid[2][9]);
        assertEquals(19, Game.tileGrid[4][10]);
        // brick 29 belongs to group 0: not in the grid
        assertEquals(-1, Game.tileGrid[2][14]);
        int marked = 0;
        for (short[] column : Game.tileGrid) {
            for (short cell : column) {
                marked += cell >= 0 ? 1 : 0;
            }
        }
        assertEquals(62, marked);
        assertEquals(2, Game.entityCount);
        assertEquals(1, Game.hazardCount);
        assertEquals(1, Game.zoneCount);
    }

    @Test
    public void membersAreLinkedAndSlotted() {
        Game.loadLevel(0);
        assertArrayEquals(new int[] {29, 30, 31, 32, 33}, Game.unitAnims[0].slots);
        assertEquals(0, Game.units[29].linkedIndex);
        assertEquals(2 * 2560, Game.units[29].tileX);
        // the kind-1 grid from cell (13, 13): cell [x][y] holds the member covering it
        assertEquals(34, Game.unitAnims[1].grid[1][0]);
        assertEquals(39, Game.unitAnims[1].grid[5][1]);
        Game.loadLevel(2);
        // kind 5: lowest bottom first, members falling; the gate holds the 6 members its record gives
        assertEquals(12, Game.unitAnims[1].slots[0]);
        assertEquals(10, Game.unitAnims[1].slots[2]);
        assertEquals(0, Game.units[10].mode);
        assertArrayEquals(new int[] {20, 21, 22, 23, 24, 25}, Game.unitAnims[4].slots);
    }

    @Test
    public void zoneStartsItsCompiledScript() {
        Game.loadLevel(0);
        Actor ball = Game.actors[0];
        ball.state = 1;
        ball.posY = 210 << 8;
        Game.zones[0].updateActions();
        // script 10 waits 500 ms in its op 111: one script runs at a time
        assertFalse(ScriptInterpreter.start(10, null));
        assertEquals(2, Game.zones[0].params[6]);
        Game.frameDelta = 600;
        ScriptInterpreter.tick();
        assertFalse(ScriptInterpreter.start(99, null));
        assertTrue(ScriptInterpreter.start(10, null));
    }

    @Test
    public void staticBricksAreDrawnInTheLayerUntilTheyBreak() {
        Image image = Image.createImage(240, 432);
        int[] pixel = new int[1];
        for (int level = 3; level >= 0; level--) {
            Game.loadLevel(level);
            GloftBB3U.gameCanvas.paint(image.getGraphics());
        }
        // brick 0 of level 0 covers cells (1..2, 4): screen (15..34, 92..101)
        image.getRGB(pixel, 0, 1, 20, 96, 1, 1);
        assertEquals(0xE04040, pixel[0] & 0xFFFFFF);
        Game.units[0].setDelay(1);
        Game.units[0].update();
        GloftBB3U.gameCanvas.paint(image.getGraphics());
        image.getRGB(pixel, 0, 1, 20, 96, 1, 1);
        assertNotEquals(0xE04040, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void bigBrickLeavesABonusDropBesideItsOwn() {
        Game.loadLevel(0);
        Game.units[19].orderBuffer[0] = 0; // no drop of its own: only the bonus can fall
        Game.damageUnit(19, null, 1000, 1);
        for (int i = 0; i < 100 && !Game.units[19].registered; i++) {
            Game.updatePlay();
        }
        int bonus = 0;
        for (int i = 0; i < Game.drops.length; i++) {
            bonus += Game.drops[i].state != 0 && Game.drops[i].params[0] == 3 ? 1 : 0;
        }
        assertEquals(1, bonus); // the hollow 4x3 brick counts 10 cells: badge 3
    }

    @Test
    public void ballHittingAMemberSetsItsGroupSwinging() {
        Game.loadLevel(0);
        Game.gameState = 2;
        // up and to the right into the bottom of brick 31 (3 hits), the middle of kind-0 group 0
        Game.actors[0].reset(70 << 8, 158 << 8, 1000, -1000, (byte) 0);
        Game.actors[0].state = 1;
        int swing = 0;
        for (int i = 0; i < 20; i++) {
            Game.updatePlay();
            swing = Math.max(swing, Game.units[33].moveOffsetX);
        }
        assertTrue(swing > 5 << 8);
    }

    @Test
    public void lurkerHuntsABallHeldNearIt() {
        Game.loadLevel(1);
        Game.gameState = 2;
        Animation2 lurker = Game.hazards[0];
        int y = lurker.params[1];
        Game.vehicles[0].posX = 170 << 8;
        for (int i = 0; i < 60 && lurker.params[7] != 3; i++) {
            Game.updatePlay();
        }
        assertEquals(3, lurker.params[7]);
        assertTrue(lurker.params[1] > y);
    }

    @Test
    public void ballOffASideWallFliesNoFlatterThanOneDownForFourAcross() {
        Game.loadLevel(3);
        Actor ball = Game.actors[0];
        ball.reset(220 << 8, 200 << 8, 2000, 20, (byte) 0);
        for (int i = 0; i < 10 && ball.velX > 0; i++) {
            Game.updatePlay();
        }
        // flatter than that, it leaves the wall at 1 in 4
        assertTrue(ball.velX < 0);
        assertEquals(-ball.velX / 4, ball.velY, 4);
    }
}
