/*
 * Checks that sprite resource 41 from the "sprites" archive parses into an Animation's frames,
 * module sizes, bounds and animation tracks, that cut-short bytes keep the part already parsed,
 * and that HitRegion point tests behave for box, circle, diamond and grouped shapes, with the
 * static hitIndex naming the child that matched.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class AnimationTest {

    /** sprites/41.bin, the ball, as shipped: frame k shows module k (boxes 8, 12, 16 px square from
     * (-4, -4), (-6, -6), (-8, -8), then 12 px ones); 12 animation frames from byte 152, 23
     * animations from byte 214, animation 4 of two frames. */
    static byte[] ball() throws Exception {
        Game.openArchive("sprites");
        return Game.readResource(41);
    }

    @Test
    public void loadsFramesPartsAndAnimations() throws Exception {
        Animation a = new Animation();
        a.loadFromBytes(ball(), 0);
        assertEquals(10, a.sequenceCount());
        assertEquals(8, a.glyphWidth(0));
        assertEquals(12, a.glyphHeight(1));
        int[] box = new int[4];
        // Frame 2 shows the 16 px module placed at (-8, -8), so the box comes out as -8, -8, -8 +
        // 16 = 8, 8.
        a.measureBounds(box, 2, 0, 0, 0, false);
        assertArrayEquals(new int[] {-8, -8, 8, 8}, box);
        assertEquals(23, a.trackCount());
        assertEquals(2, a.trackLength(4));
    }

    @Test
    public void truncatedFileKeepsWhatWasRead() throws Exception {
        Animation a = new Animation();
        // cut in its animation frames: the frames were read, the animations were not
        a.loadFromBytes(Arrays.copyOf(ball(), 200), 0);
        assertEquals(10, a.sequenceCount());
        assertEquals(0, a.trackCount());
    }

    @Test
    public void hitRegionShapes() {
        HitRegion box = new HitRegion(0, 0, 0, 10, 10, 10, 10, 0, -1, 0);
        // A point on the far corner (20, 20) counts as inside, while 21 is one past the edge.
        assertEquals(true, box.contains(20, 20));
        assertEquals(false, box.contains(21, 15));
        HitRegion circle = new HitRegion(0, 1, 0, 0, 0, 20, 20, 0, -1, 0);
        // (10, 1) sits near the top middle of the 20 px box, which the round shape covers; the
        // corner (1, 1) lies outside it.
        assertEquals(true, circle.contains(10, 1));
        assertEquals(false, circle.contains(1, 1));
        HitRegion diamond = new HitRegion(0, 2, 0, 0, 0, 20, 20, 0, -1, 0);
        assertEquals(true, diamond.contains(10, 10));
        assertEquals(false, diamond.contains(1, 1));
        HitRegion group = new HitRegion(0, 0, 0, -1, 0);
        group.bounds = new int[] {0, 0, 100, 100};
        group.children.addElement(box);
        group.children.addElement(circle);
        // (15, 15) lies in both children, and the later-added circle, index 1, is the one
        // reported.
        assertEquals(true, group.contains(15, 15));
        assertEquals(1, HitRegion.hitIndex);
        // (20, 20) is the circle box's corner, outside the round, so only the box, index 0,
        // matches.
        assertEquals(true, group.contains(20, 20));
        assertEquals(0, HitRegion.hitIndex);
        // Outside the group's bounds, no child matches and hitIndex falls back to -1.
        assertEquals(false, group.contains(150, 15));
        assertEquals(-1, HitRegion.hitIndex);
    }
}
