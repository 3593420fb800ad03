import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AnimationTest {

    /** A sprite file as Animation.loadFromBytes reads it: little-endian, from byte 2. */
    static byte[] sprite(int fillW, int fillH, int partDx, int partDy) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); b.write(0);                   // ignored
        int32(b, 0);                              // flags
        int16(b, 1);                              // one module: a filled rectangle
        b.write(0xFE); int32(b, 0xFF00FF00); b.write(fillW); b.write(fillH);
        int16(b, 1);                              // one part: module 0 at (dx, dy)
        b.write(0); b.write(partDx); b.write(partDy); b.write(0);
        int16(b, 1);                              // one frame: one part from part 0
        b.write(1); int16(b, 0);
        b.write(partDx); b.write(partDy); b.write(fillW); b.write(fillH); // frame metrics
        int16(b, 1);                              // one animation frame: frame 0, 50 ms
        b.write(0); b.write(1); b.write(0); b.write(0); b.write(0);
        int16(b, 1);                              // one animation: one frame from 0
        b.write(1); int16(b, 0);
        return b.toByteArray();
    }

    static void int16(ByteArrayOutputStream b, int v) { b.write(v); b.write(v >> 8); }

    static void int32(ByteArrayOutputStream b, int v) { int16(b, v); int16(b, v >> 16); }

    @Test
    public void loadsFramesPartsAndAnimations() {
        Animation a = new Animation();
        a.loadFromBytes(sprite(7, 5, 2, 3), 0);
        assertEquals(1, a.sequenceCount());
        assertEquals(7, a.glyphWidth(0));
        assertEquals(5, a.glyphHeight(0));
        int[] box = new int[4];
        a.measureBounds(box, 0, 0, 0, 0, false);
        assertArrayEquals(new int[] {2, 3, 9, 8}, box);
        assertEquals(1, a.charCodeAt(0));
    }

    @Test
    public void truncatedFileKeepsWhatWasRead() {
        byte[] whole = sprite(7, 5, 0, 0);
        byte[] cut = new byte[whole.length - 6];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        Animation a = new Animation();
        a.loadFromBytes(cut, 0);
        assertEquals(1, a.sequenceCount());
        assertEquals(0, a.charCount());
    }

    @Test
    public void hitRegionShapes() {
        HitRegion box = new HitRegion(0, 0, 0, 10, 10, 10, 10, 0, -1, 0);
        assertEquals(true, box.contains(20, 20));
        assertEquals(false, box.contains(21, 15));
        HitRegion circle = new HitRegion(0, 1, 0, 0, 0, 20, 20, 0, -1, 0);
        assertEquals(true, circle.contains(10, 1));
        assertEquals(false, circle.contains(1, 1));
        HitRegion diamond = new HitRegion(0, 2, 0, 0, 0, 20, 20, 0, -1, 0);
        assertEquals(true, diamond.contains(10, 10));
        assertEquals(false, diamond.contains(1, 1));
        HitRegion group = new HitRegion(0, 0, 0, -1, 0);
        group.bounds = new int[] {0, 0, 100, 100};
        group.children.addElement(box);
        group.children.addElement(circle);
        assertEquals(true, group.contains(15, 15));
        assertEquals(1, HitRegion.hitIndex);
        assertEquals(true, group.contains(20, 20));
        assertEquals(0, HitRegion.hitIndex);
        assertEquals(false, group.contains(150, 15));
        assertEquals(-1, HitRegion.hitIndex);
    }
}
