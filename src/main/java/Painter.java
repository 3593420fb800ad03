// The static graphics helper Animation draws through: shape wrappers, alpha fills, gradients and oriented pixel blits.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Painter
{
    /** Effect bits: 0x80 colour adjust, 0x1de0 routes bitmaps through applyEffects. */
    static int renderFlags;
    /** Target of the shape types that ignore the passed graphics; set in Game.paint. */
    static Graphics currentGraphics;
    /** When false, applyEffects is never called. */
    static boolean effectsEnabled;
    /** Outputs of applyEffects. */
    static boolean effectAlpha;
    static int effectWidth, effectHeight;
    /** Size in percent that frames and their offsets take while the scale effect (0x800) is set. */
    static int scalePercent = 100;
    private static int alphaColor;
    private static int[] alphaRow;

    static int adjustColor(int argb)
    {
        return argb;
    }

    static void setAlphaColor(int argb)
    {
        alphaColor = argb;
    }

    /** Blends the latched colour over the box, one row at a time. */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h)
    {
        if(w <= 0 || h <= 0)
        {
            return;
        }
        // The row buffer only grows and is reused by later calls, so it may be longer than w.
        if(alphaRow == null || alphaRow.length < w)
        {
            alphaRow = new int[w];
        }
        for(int i = 0; i < w; i++)
        {
            alphaRow[i] = alphaColor;
        }
        for(int row = 0; row < h; row++)
        {
            // Each row reads the same one-row buffer with scan w and a height of 1.
            g.drawRGB(alphaRow, 0, w, x, y + row, w, 1, true);
        }
    }

    /** Outline like Graphics.drawRect: w and h are one less than the covered size. */
    static void drawAlphaRect(Graphics g, int x, int y, int w, int h, int argb)
    {
        setAlphaColor(argb);
        // The top and bottom rows span w + 1 pixels. The sides start at y + 1 and are h - 1 tall,
        // so no corner is blended twice. For example, w 4 and h 3 cover 5 by 4 pixels.
        fillAlphaRect(g, x, y, w + 1, 1);
        fillAlphaRect(g, x, y + h, w + 1, 1);
        fillAlphaRect(g, x, y + 1, 1, h - 1);
        fillAlphaRect(g, x + w, y + 1, 1, h - 1);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x0, int y0, int x1, int y1)
    {
        g.drawLine(x0, y0, x1, y1);
    }

    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int extent)
    {
        g.drawArc(x, y, w, h, start, extent);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int extent)
    {
        g.fillArc(x, y, w, h, start, extent);
    }

    /**
     * Fills the box on currentGraphics with a gradient, one line at a time. argb0 starts at the
     * edge given by anchor (4 left, 8 right, 16 top, 32 bottom) and argb1 ends at the opposite one.
     */
    static void fillGradient(int x, int y, int w, int h, int argb0, int argb1, int anchor)
    {
        Graphics g = currentGraphics;
        // An anchor other than 4 or 8 fills top to bottom, as 16 does.
        boolean across = anchor == 4 || anchor == 8;
        int n = across ? w : h;
        for(int i = 0; i < n; i++)
        {
            int t = n > 1 ? (i << 8) / (n - 1) : 0;
            int c = 0;
            for(int shift = 0; shift < 32; shift += 8)
            {
                int c0 = argb0 >>> shift & 0xff;
                // The shift is arithmetic, so a negative difference rounds down and each channel
                // stays between its two end values, never spilling into the next byte.
                c |= (c0 + (((argb1 >>> shift & 0xff) - c0) * t >> 8)) << shift;
            }
            // Anchors 8 and 32 mirror the index so that argb0 lands on the right or bottom edge.
            int p = anchor == 8 || anchor == 32 ? n - 1 - i : i;
            int lx = across ? x + p : x;
            int ly = across ? y : y + p;
            int lw = across ? 1 : w;
            int lh = across ? h : 1;
            // As in Animation's fills, alpha 0 and 0xff draw opaque; only partial alpha blends.
            if((c >>> 24) == 0xff || (c >>> 24) == 0)
            {
                g.setColor(c);
                g.fillRect(lx, ly, lw, lh);
            } else
            {
                setAlphaColor(c);
                fillAlphaRect(g, lx, ly, lw, lh);
            }
        }
    }

    static void getRGB(Image image, int rgb[], int off, int scan, int x, int y, int w, int h)
    {
        image.getRGB(rgb, off, scan, x, y, w, h);
    }

    /**
     * Returns rgb (w by h, unrotated) turned by orientation code orient & 7, with its size in
     * effectWidth and effectHeight, or null to skip the frame. Only orientation is applied: the
     * colour adjust is the identity and the alpha and scale effects (0x400, 0x800) are never set.
     */
    static int[] applyEffects(Graphics g, int rgb[], int x, int y, int w, int h, int orient, boolean alpha, boolean partial)
    {
        // Null tells the caller to skip the frame.
        if(!effectsEnabled)
        {
            return null;
        }
        // Bit 4 of the orientation means a quarter turn, so the output is h wide and w high.
        effectWidth = (orient & 4) != 0 ? h : w;
        effectHeight = (orient & 4) != 0 ? w : h;
        effectAlpha = alpha;
        return Animation.rotateImage(rgb, effectWidth, effectHeight, orient & 7, null);
    }

    /**
     * Draws rgb (w by h, unrotated) at (x, y) turned by orientation code orient & 7; with rotation
     * the drawn box is h by w. rotateImage takes the output size and ignores off and scan, which
     * callers pass as 0 and w.
     */
    static void drawRGB(Graphics g, int rgb[], int off, int scan, int x, int y, int w, int h, boolean alpha, boolean b2, int orient, int i12, boolean b13)
    {
        // Orientation 0 needs no turn, so the pixels go straight to the device.
        if((orient & 7) == 0)
        {
            g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
            return;
        }
        if((orient & 4) != 0)
        {
            // From here w and h are the drawn size, which rotateImage takes as the output size.
            int tmp = w;
            w = h;
            h = tmp;
        }
        // The turned buffer starts at 0 with rows of the output width, so off and scan no longer
        // apply.
        g.drawRGB(Animation.rotateImage(rgb, w, h, orient & 7, null), 0, w, x, y, w, h, alpha);
    }
}
