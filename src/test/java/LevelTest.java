import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads the shipped levels in the started, paused game (levels/0.txt ... 3.txt), and plays the
 * group kinds of test levels 20-23 (FIRE through the canvas, Game.update frames).
 */
public class LevelTest {

    @BeforeClass
    public static void start() throws Exception {
        StartTest.startPaused();
    }

    @Before
    public void frame() {
        // Game's state is static and outlasts each test, so the frame length, held keys and play
        // state are reset before every test.
        Game.frameDelta = 30;
        Game.keysHit = 0;
        Game.gameState = 2;
    }

    @Test
    public void gridHoldsTheIndexOfEachUnlinkedBrick() {
        // Level 2 is loaded first, so level 0 must replace its grid rather than add to it.
        Game.loadLevel(2);
        Game.loadLevel(0);
        // tileGrid is indexed [x][y]: brick 0 covers cells (1..2, 4).
        assertEquals(0, Game.tileGrid[1][4]);
        assertEquals(0, Game.tileGrid[2][4]);
        // -1 marks a cell with no brick.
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
        // 62 cells are marked: outlines count, and group members do not.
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
        // 2560 is one 10 px cell in 1/256 px.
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
    public void staticBricksAreDrawnInTheLayerUntilTheyBreak() {
        Image image = Image.createImage(240, 432);
        int[] pixel = new int[1];
        // Levels are drawn from 3 down to 0, so anything the layer kept from an earlier level
        // would show.
        for (int level = 3; level >= 0; level--) {
            Game.loadLevel(level);
            GloftBB3U.gameCanvas.paint(image.getGraphics());
        }
        // brick 0 of level 0 covers cells (1..2, 4): screen (15..34, 92..101)
        image.getRGB(pixel, 0, 1, 20, 96, 1, 1);
        // The mask drops the alpha byte.
        assertEquals(0xE04040, pixel[0] & 0xFFFFFF);
        // A delay of 1 and one update let the brick break.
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
        // 1000 damage is more than the brick's hit points.
        Game.damageUnit(19, null, 1000, 1);
        // The brick breaks over later frames, not within damageUnit.
        for (int i = 0; i < 100 && !Game.units[19].broken; i++) {
            Game.updatePlay();
        }
        int bonus = 0;
        for (int i = 0; i < Game.drops.length; i++) {
            // Only drops still in play with badge 3 are counted.
            bonus += Game.drops[i].state != 0 && Game.drops[i].params[0] == 3 ? 1 : 0;
        }
        assertEquals(1, bonus); // the hollow 4x3 brick counts 10 cells: badge 3
    }

    @Test
    public void ballHittingAMemberSetsItsGroupSwinging() {
        Game.loadLevel(0);
        // up and to the right into the bottom of brick 31 (3 hits), the middle of kind-0 group 0
        Game.actors[0].reset(70 << 8, 158 << 8, 1000, -1000, (byte) 0);
        Game.actors[0].state = 1;
        int swing = 0;
        for (int i = 0; i < 20; i++) {
            Game.updatePlay();
            swing = Math.max(swing, Game.units[33].moveOffsetX);
        }
        // The swing exceeds 5 px.
        assertTrue(swing > 5 << 8);
    }

    @Test
    public void ballOffASideWallFliesNoFlatterThanOneDownForFourAcross() {
        Game.loadLevel(3);
        Actor ball = Game.actors[0];
        // 2000 across and 20 down is far flatter than 1 in 4.
        ball.reset(220 << 8, 200 << 8, 2000, 20, (byte) 0);
        for (int i = 0; i < 10 && ball.velX > 0; i++) {
            Game.updatePlay();
        }
        // flatter than that, it leaves the wall at 1 in 4
        assertTrue(ball.velX < 0);
        // velY is about -velX / 4, within 4.
        assertEquals(-ball.velX / 4, ball.velY, 4);
    }

    // FIRE through the canvas: the next frame serves the ball waiting on paddle 0
    static void fire() {
        int fire = GloftBB3U.gameCanvas.getKeyCode(Canvas.FIRE);
        GloftBB3U.gameCanvas.keyPressed(fire);
        GloftBB3U.gameCanvas.keyReleased(fire);
    }

    static void frames(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Game.update();
        }
        assertTrue("within 300 frames", done.getAsBoolean());
    }

    @Test
    public void kind0GroupWhoseLastSlotBreaksSwingsBack() {
        Game.loadLevel(20); // the ball, served left, strikes member 2 (the last slot) from its right
        Unit middle = Game.units[1], last = Game.units[2];
        fire();
        // -5 << 8 is 5 px to the left.
        frames(() -> middle.moveOffsetX < -5 << 8);
        // the broken last slot is out of the group: the live members swing back and settle at 0
        frames(() -> last.broken && middle.moveOffsetX == 0 && middle.targetOffsetX == 0);
    }

    @Test
    public void kind5MemberOnABrokenOneFallsToTheFloor() {
        Game.loadLevel(21); // floor y 260: member 1 rests on member 0, which the ball served up breaks
        Unit lower = Game.units[0], upper = Game.units[1];
        fire();
        frames(() -> lower.broken);
        // The upper member's bottom is still 250 px on the frame the lower one breaks, so it falls
        // 10 px to the floor over later frames.
        assertEquals(250 << 8, upper.pixelBottom());
        frames(() -> upper.pixelBottom() == 260 << 8);
    }

    @Test
    public void kind6MembersRiseThenFallOntoThePaddleOrOutOfTheFieldAndTheLevelCompletes() {
        Game.loadLevel(23); // group 0 at (40, 330); member 0 above paddle 0 (top 360), member 1 beside it
        Unit caught = Game.units[0], lost = Game.units[1];
        // Member 0 first rises until its bottom is above the field's top.
        frames(() -> caught.pixelBottom() < 0);
        // gameState 4 follows once the level completes.
        frames(() -> Game.gameState == 4);
        assertTrue(caught.pixelTop() < 360 << 8 && caught.pixelBottom() > 360 << 8);
        assertTrue(lost.pixelTop() > 384 << 8);
    }

    @Test
    public void gateAsTheFirstGroupLoadsAndRevealsItsMembers() {
        Game.loadLevel(22); // group 0 a gate of members 0 at (40, 60) and 1 at (60, 60)
        Image image = Image.createImage(240, 432);
        int[] pixel = new int[1];
        for (int i = 0; i < 10; i++) {
            Game.update();
            GloftBB3U.gameCanvas.paint(image.getGraphics());
        }
        // Field (60, 60), plus the view's (5, 48), plus 5 px into the cell gives (70, 113).
        image.getRGB(pixel, 0, 1, 70, 113, 1, 1);
        assertEquals(0xE04040, pixel[0] & 0xFFFFFF);
    }
}
