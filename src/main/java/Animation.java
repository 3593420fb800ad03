/*
 * Loads a packed little-endian resource of frames, parts, sequences, cells and tracks, then draws
 * it: a track's cell picks a sequence, drawFrame places that sequence's parts, and drawGlyph
 * paints each part's frame either as a coloured shape or as a palette bitmap that decodeRuns
 * expands into the static sharedPixels buffer. Decoded bitmaps can become Images kept in
 * imageCache, with a static ring of slots (initCache, then resetCache, then enableCache) that
 * evicts the oldest stored image, possibly one held by another instance. The same data also serves
 * as a bitmap font: loadGlyphTable maps character codes to sequences and reads the font metrics
 * from sequence 0, wrapText builds line layouts, and the text methods draw strings with escape
 * codes for italics, underline and palette group. Much working state is static, including the
 * pixel buffers, the last-decoded key, the render mode, the text range and the layout buffer, so
 * instances share it and each call leaves it set for the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    private static byte[] pngSignature;

    private static byte[] ihdrChunkTag;

    private static byte[] plteChunkTag;

    private static byte[] trnsChunkTag;

    private static byte[] idatChunkTag;

    private static byte[] paletteHeaderTail;

    private static byte[] iendChunkTail;

    private static byte[] zlibHeader;

    private static int[] crcTable;

    public static boolean ready;

    public static boolean active;

    public static int frameCounter;

    public static int frameIndex;

    /**
     * Ring used by cacheImage; -1 keeps cacheImage from storing anything, and enableCache sets it
     * to 0, the single ring that initCache creates.
     */
    private int cacheGroup = -1;

    /**
     * Per ring, one packed key per slot: frame number in the low 10 bits and group above them,
     * with -1 marking a slot that resetCache cleared and nothing has filled yet.
     */
    private static short[][] cacheKeys;

    /**
     * Next slot to overwrite in each ring; cacheImage advances it modulo cacheSizes, so with 100
     * slots it goes from 99 back to 0.
     */
    private static int[] cacheCursors;

    private static int[] cacheSizes;

    /**
     * The animation whose imageCache each ring slot points into, so that eviction can clear an
     * image held by a different instance.
     */
    private static Animation[][] cacheOwners;

    private int pendingIndex = -1;

    private int lastFrame = -1;

    private static final boolean enabled = true;

    private static int[] pendingPixels;

    private static boolean colorKeyed;

    private static byte[] scratch;

    private boolean dirty = false;

    /**
     * Group to return to after text drawing; static, so it is shared by all instances, and written
     * by drawWrappedText and by drawTextInternal when restoreGroup is set.
     */
    private static int savedGroup;

    /**
     * Output of measureText: width of the widest line in the measured range, less one trailing
     * letter spacing.
     */
    public static int maxLineWidth;

    /**
     * Output of measureText: one scaled font height plus one line stride per newline in the range.
     */
    private static int textHeight;

    private boolean hasFrames = false;

    /**
     * Set by loadGlyphTable to ascent plus the y offset of sequence 0's second part.
     */
    private int fontHeight;

    /**
     * Gap added below each line, the difference between the y offsets of sequence 0's third and
     * second parts; drawWrappedText and measureText add it to the font height to get the row
     * stride.
     */
    int lineSpacing;

    /**
     * Added after each glyph's advance in measuring and drawing; resetMargin sets it to 0.
     */
    private int letterSpacing;

    /**
     * Advance of the glyph mapped from code 32, taken from the x offset of that sequence's first
     * part.
     */
    private int spaceWidth;

    private int baseOffset = 0;

    /**
     * Negated y offset of sequence 0's first part; drawTextInternal adds it to y, so the y passed
     * in names the top of the line.
     */
    private int ascent;

    /**
     * Text style toggled by the backslash escapes; drawWrappedText puts both flags back to their
     * earlier values when it finishes.
     */
    private boolean underlineOn = false;

    private boolean italicOn = false;

    private byte[] rawData = null;

    /**
     * One array per bucket of (code, sequence) pairs; indexes 0 and 1 hold the bucket's first pair
     * and any further pairs follow from index 2.
     */
    short[][] glyphTable;

    private short bucketCount;

    /**
     * Text scale in 1/256 units, so 256 leaves sizes unchanged and 128 halves them; a negative
     * value, the default, skips scaling.
     */
    private int scale = -1;

    private int[] boundsBuffer = new int[4];

    /**
     * Static output of wrapText, 100 shorts: a line count followed by one triple per line; one
     * buffer serves all instances, so a layout stays valid only until the next wrapText call.
     */
    private static short[] layoutBuffer;

    /**
     * Character range for measureText and drawTextInternal: rangeStart -1 means from index 0,
     * rangeEnd -1 means to the end of the text, and rangeLimit, when not -1, lowers the end
     * further.
     */
    private static int rangeStart;

    private static int rangeEnd;

    private static int rangeLimit;

    private static char[] digitBuffer;

    private static int clipState;

    private static int spareState;

    /**
     * 0 draws; measureBounds sets 1 for the length of one drawFrame call, which makes drawGlyph
     * widen the bounds fields instead of painting.
     */
    private static int renderMode;

    /**
     * 6000-entry ARGB buffer that decodeRuns fills for each bitmap frame; its contents belong to
     * whichever frame was decoded last and are overwritten by the next decode.
     */
    static int[] sharedPixels;

    /**
     * Second buffer that sharedBuffer hands out when the caller already holds sharedPixels, so
     * source and destination differ.
     */
    private static int[] sharedPixelsAlt;

    /**
     * Number of frames; the per-frame arrays below are indexed by frame number.
     */
    private int frameCount;

    /**
     * Anchor point per frame, allocated only when dataFlags has 0x20 and filled only for bitmap
     * frames.
     */
    private short[] anchorX;

    private short[] anchorY;

    /**
     * Per-frame size, read back unsigned; for shape frames it is the box the shape is painted
     * into.
     */
    private short[] frameWidths;

    private short[] frameHeights;

    /**
     * Extra values of shape frames packed end to end; shapeIndex holds (frame, start) pairs into
     * it that findShapeIndex searches.
     */
    private short[] shapeCoords;

    private short[] shapeIndex;

    /**
     * Parts per sequence; together with sequenceStarts, the first part's index in the part arrays,
     * it gives a sequence's part range.
     */
    private byte[] partCounts;

    private short[] sequenceStarts;

    /**
     * Four values per sequence: x, y, width, height. The 8-bit array is used unless dataFlags has
     * 0x400 or decodeFlags has 4, and the glyph accessors apply the same test to pick an array.
     */
    private byte[] glyphMetrics8;

    private short[] glyphMetrics16;

    /**
     * Four values per bounds entry; readFrameBounds reads the first two signed and the last two
     * unsigned.
     */
    private byte[] bounds8;

    private short[] bounds16;

    /**
     * Running totals of each sequence's bounds entry count, one longer than the sequence count, so
     * counts 2, 0, 3 give 0, 2, 2, 5 and sequence 2 owns entries 2 to 4.
     */
    private short[] frameStarts;

    /**
     * Frame number used by each part.
     */
    private byte[] partFrames;

    /**
     * Per-part flags: the low four bits are the orientation passed to drawGlyph, bit 4 swaps width
     * and height, and 0x10 excludes the part from countVisibleParts.
     */
    private byte[] partFlags;

    private short[] partOffsetX;

    private short[] partOffsetY;

    /**
     * Cell count of each track; trackStarts holds the index of the track's first cell.
     */
    private byte[] trackLengths;

    private short[] trackStarts;

    private byte[] cellIds;

    private byte[] cellDurations;

    private short[] partDx;

    private short[] partDy;

    /**
     * Per cell, two high bits that extend cellIds to a 10-bit sequence number and a low nibble of
     * orientation.
     */
    private byte[] cellInfo;

    /**
     * Optional frame remaps selected by paletteIndex; at -1 frames are used as numbered.
     * loadFromBytes allocates 16 empty slots.
     */
    private short[][] paletteMaps;

    private int paletteIndex;

    /**
     * Encoded pixel bytes per frame, in the format named by compressionMode.
     */
    private byte[][] pixelData;

    /**
     * Layout flags from the header; loadFromBytes tests single bits to choose optional sections
     * and wider fields.
     */
    private int dataFlags;

    private short[][] extraPalettes;

    /**
     * ARGB palette per group; decodeRuns indexes palettes[currentGroup].
     */
    private int[][] palettes;

    private byte[] tempBytes;

    /**
     * Number of palettes; it also sizes imageCache and bounds the group numbers that text escapes
     * and setGroup accept.
     */
    public int groupCount;

    private int paletteSize;

    /**
     * Group whose palette decodeRuns uses and whose imageCache row drawGlyph reads and fills.
     */
    private int currentGroup;

    /**
     * Set while loading palettes when any entry is not fully opaque; hasTransparency is set when
     * one has alpha strictly between 0 and 255, or by the formats with per-pixel alpha.
     */
    private boolean hasAlpha;

    private boolean hasTransparency;

    /**
     * Bit 4 makes the glyph metrics 16-bit even without 0x400 in dataFlags; loadFromBytes clears
     * it when metrics are read from the file.
     */
    private int decodeFlags;

    /**
     * Code selecting the pixel encoding that decodeRuns expands.
     */
    private short compressionMode;

    /**
     * For the packed run-token encoding: mask for the palette index in a token's low bits, and the
     * shift that leaves the repeat count.
     */
    private int paletteMask;

    private int paletteShift;

    static int screenWidth;

    private int[][][] cachedPixels;

    /**
     * Images indexed by group, then frame; filled by renderRange and by cacheImage.
     */
    private Image[][] imageCache;

    /**
     * Maps the low three bits of an orientation (1 horizontal mirror, 2 vertical mirror, 4 rotate)
     * to the transform argument of Graphics.drawRegion; 0 there means no transform, so drawImage
     * is used instead.
     */
    private static int[] transformOrderA;

    /**
     * Tables that rewrite an orientation's low three bits when the enclosing drawing is mirrored
     * horizontally, mirrored vertically or rotated; bits from 8 up are kept.
     */
    private static int[] mirrorHTable;

    private static int[] mirrorVTable;

    private static int[] rotateTable;

    /**
     * Kind of each frame: 0 is a bitmap drawn from pixel data, the others are shapes drawn with
     * frameColors, and 5 is a marker that is measured but not painted.
     */
    private byte[] frameTypes;

    private byte[] frameExtras;

    private int[] frameColors;

    private byte[] cachedBytes;

    /**
     * Running box widened by drawGlyph during measureBounds; the maximum sides are exclusive.
     */
    private static int boundsMinX;

    private static int boundsMinY;

    private static int boundsMaxX;

    private static int boundsMaxY;

    /**
     * Receives measureBounds results while loadFromBytes computes glyph metrics.
     */
    private static int[] tempInts;

    /**
     * When true, System.gc is requested around loading, pre-rendering and buffer release.
     */
    private static boolean gcHint;

    static boolean verbose;

    /**
     * group << 16 | frame of the frame last decoded into sharedPixels. drawFrame sets it to
     * 0x0fffffff, which matches no frame, at its start and end; a set high bit would disable both
     * that reset and the reuse check in drawGlyph.
     */
    private static int cacheKey;

    /**
     * Break character for wrapping that takes no width and is skipped when drawing.
     */
    static char separatorChar;

    private int spareIndex = -1;

    static 
    {
        pngSignature = (new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        });
        ihdrChunkTag = (new byte[] {
            73, 72, 68, 82
        });
        plteChunkTag = (new byte[] {
            80, 76, 84, 69
        });
        trnsChunkTag = (new byte[] {
            116, 82, 78, 83
        });
        idatChunkTag = (new byte[] {
            73, 68, 65, 84
        });
        byte iendChunkTag[] = (new byte[] {
            73, 69, 78, 68
        });
        byte ihdrHeaderTail[] = (new byte[] {
            8, 6, 0, 0, 0
        });
        paletteHeaderTail = (new byte[] {
            8, 3, 0, 0, 0
        });
        iendChunkTail = (new byte[] {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
            96, -126
        });
        zlibHeader = (new byte[] {
            120, -100, 1
        });
        crcTable = new int[256];
        ready = false;
        active = false;
        frameCounter = 0;
        frameIndex = 0;
        pendingPixels = null;
        colorKeyed = false;
        scratch = null;
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        clipState = -1;
        spareState = -1;
        renderMode = 0;
        screenWidth = 432;
        // Static tables and defaults are built once when the class loads.
        transformOrderA = (new int[] {
            0, 2, 1, 3, 5, 7, 4, 6
        });
        mirrorHTable = (new int[] {
            1, 0, 3, 2, 6, 7, 4, 5
        });
        mirrorVTable = (new int[] {
            2, 3, 0, 1, 5, 4, 7, 6
        });
        rotateTable = (new int[] {
            4, 5, 6, 7, 3, 2, 1, 0
        });
        tempInts = new int[4];
        gcHint = true;
        verbose = false;
        separatorChar = '|';
    }

    /**
     * Parses a little-endian resource in a fixed order: flags, frames, parts, an optional bounds
     * table, sequences, cells, tracks, then palettes and pixel data. Any exception, such as
     * on truncated input, ends parsing silently, leaving only the fields read so far set.
     */
    public final void loadFromBytes(byte data[], int dataOffset)
    {
        if(data == null)
        {
            return;
        }
        try
        {
            if(gcHint)
            {
                System.gc();
            }
            // reading always starts at the third byte; dataOffset is not used
            int i = 0;
            i++;
            i++;
            // Header: after two skipped bytes come a 32-bit little-endian flag word and a 16-bit
            // frame count.
            int dataFlags = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            this.dataFlags = dataFlags;
            // The cast to short makes counts above 32767 negative, and then the frame section is
            // skipped.
            frameCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if(frameCount > 0)
            {
                if((dataFlags & 0x20) != 0)
                {
                    anchorX = new short[frameCount];
                    anchorY = new short[frameCount];
                }
                frameWidths = new short[frameCount];
                frameHeights = new short[frameCount];
                int shapeCount = 0;
                int shapeDataCount = 0;
                short shapeData[][] = null;
                frameTypes = new byte[frameCount];
                frameColors = new int[frameCount];
                if((dataFlags & 4) != 0)
                {
                    frameExtras = new byte[frameCount];
                }
                // these keep their values when a frame's type byte is not recognised
                boolean readColor = false;
                boolean readAnchor = false;
                boolean readSize = false;
                // Each frame begins with a type byte: 0 is a bitmap, and 255 down to 247 select
                // the shape types set below.
                for(int frame = 0; frame < frameCount; frame++)
                {
                    boolean readArc = false;
                    boolean readTriangle = false;
                    boolean readGradient = false;
                    // A bitmap frame carries an extra byte when dataFlags has 4, then an anchor
                    // when dataFlags has 0x20, then its size, but no colour.
                    if((data[i] & 0xff) == 0)
                    {
                        i++;
                        frameTypes[frame] = 0;
                        readColor = false;
                        readAnchor = true;
                        readSize = true;
                        if((dataFlags & 4) != 0)
                        {
                            frameExtras[frame] = data[i++];
                        }
                    } else
                    if((data[i] & 0xff) == 255)
                    {
                        i++;
                        frameTypes[frame] = 1;
                        readColor = true;
                        readAnchor = false;
                        readSize = true;
                    } else
                    if((data[i] & 0xff) == 254)
                    {
                        i++;
                        frameTypes[frame] = 2;
                        readColor = true;
                        readAnchor = false;
                        readSize = true;
                    } else
                    if((data[i] & 0xff) == 253)
                    {
                        i++;
                        frameTypes[frame] = 5;
                        readColor = false;
                        readAnchor = false;
                        readSize = true;
                    } else
                    if((data[i] & 0xff) == 252)
                    {
                        i++;
                        frameTypes[frame] = 3;
                        readColor = true;
                        readAnchor = false;
                        readSize = true;
                        readArc = true;
                    } else
                    if((data[i] & 0xff) == 251)
                    {
                        i++;
                        frameTypes[frame] = 4;
                        readColor = true;
                        readAnchor = false;
                        readSize = true;
                        readArc = true;
                    } else
                    if((data[i] & 0xff) == 250)
                    {
                        i++;
                        frameTypes[frame] = 6;
                        readColor = true;
                        readAnchor = false;
                        readSize = false;
                        readTriangle = true;
                    } else
                    if((data[i] & 0xff) == 249)
                    {
                        i++;
                        frameTypes[frame] = 7;
                        readColor = true;
                        readAnchor = false;
                        readSize = false;
                        readTriangle = true;
                    } else
                    if((data[i] & 0xff) == 248)
                    {
                        i++;
                        frameTypes[frame] = 8;
                        readColor = true;
                        readAnchor = false;
                        readSize = true;
                        readTriangle = false;
                    } else
                    if((data[i] & 0xff) == 247)
                    {
                        i++;
                        frameTypes[frame] = 9;
                        readColor = true;
                        readGradient = true;
                        readAnchor = false;
                        readSize = true;
                        readTriangle = false;
                    }
                    // Colour comes first, as a 32-bit little-endian ARGB word.
                    if(readColor)
                    {
                        frameColors[frame] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
                    }
                    // A gradient stores its second colour as a 32-bit word split into two shorts,
                    // then a style byte; drawGlyph joins the halves again.
                    if(readGradient)
                    {
                        if(shapeData == null)
                        {
                            shapeData = new short[frameCount][];
                        }
                        short gradient[] = new short[3];
                        int packed = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
                        // Example: packed 0x11223344 gives 0x3344 here and 0x1122 below, and
                        // drawGlyph rebuilds 0x3344 | 0x1122 << 16 = 0x11223344.
                        gradient[0] = (short)packed;
                        gradient[1] = (short)(packed >> 16);
                        gradient[2] = data[i++];
                        shapeData[frame] = gradient;
                        shapeCount++;
                        shapeDataCount += 3;
                    }
                    if(readAnchor && (dataFlags & 0x20) != 0)
                    {
                        anchorX[frame] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        anchorY[frame] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    }
                    if(readSize)
                    {
                        // Sizes are one byte each unless dataFlags has 0x10, then 16-bit
                        // little-endian.
                        if((dataFlags & 0x10) == 0)
                        {
                            frameWidths[frame] = (short)(data[i++] & 0xff);
                            frameHeights[frame] = (short)(data[i++] & 0xff);
                        } else
                        {
                            frameWidths[frame] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                            frameHeights[frame] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        }
                    }
                    // Arc frames store two 16-bit values that drawGlyph adjusts for orientation
                    // and passes to Painter's arc calls.
                    if(readArc)
                    {
                        if(shapeData == null)
                        {
                            shapeData = new short[frameCount][];
                        }
                        short arc[] = new short[2];
                        arc[0] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        arc[1] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        shapeData[frame] = arc;
                        shapeCount++;
                        shapeDataCount += 2;
                    }
                    // Triangle frames store two vertex offsets from the drawing origin, which
                    // drawGlyph uses as the third vertex; they have no size.
                    if(readTriangle)
                    {
                        if(shapeData == null)
                        {
                            shapeData = new short[frameCount][];
                        }
                        short triangle[] = new short[4];
                        triangle[0] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        triangle[1] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        triangle[2] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        triangle[3] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        shapeData[frame] = triangle;
                        shapeCount++;
                        shapeDataCount += 4;
                    }
                }

                // Packs the per-frame shape arrays into shapeCoords. Example: an arc at frame 2
                // and a triangle at frame 5 give shapeIndex 2, 0, 5, 2 and six values in
                // shapeCoords.
                if(shapeCount > 0)
                {
                    shapeCoords = new short[shapeDataCount];
                    shapeIndex = new short[shapeCount << 1];
                    int shapeGroup = 0;
                    short shapeStart = 0;
                    for(short shapeFrame = 0; shapeFrame < frameCount; shapeFrame++)
                    {
                        int shapeValues;
                        // Value counts per type must match what the reading loop stored: arcs 2,
                        // triangles 4, gradients 3.
                        if(frameTypes[shapeFrame] == 3 || frameTypes[shapeFrame] == 4)
                        {
                            shapeValues = 2;
                        } else
                        if(frameTypes[shapeFrame] == 6 || frameTypes[shapeFrame] == 7)
                        {
                            shapeValues = 4;
                        } else
                        if(frameTypes[shapeFrame] == 9)
                        {
                            shapeValues = 3;
                        } else
                        {
                            shapeValues = -1;
                        }
                        if(shapeValues > 0)
                        {
                            shapeIndex[shapeGroup << 1] = shapeFrame;
                            shapeIndex[(shapeGroup << 1) + 1] = shapeStart;
                            for(int value = 0; value < shapeValues; value++)
                            {
                                shapeCoords[shapeStart] = shapeData[shapeFrame][value];
                                shapeStart++;
                            }
    
                            // The per-frame array is no longer needed once its values are copied.
                            shapeData[shapeFrame] = null;
                            shapeGroup++;
                        }
                    }
    
                }
            }
            short indexCount = 0;
            short cellCount = 0;
            short dataSize = 0;
            // Part table: per part a frame byte, an x and y offset and a flags byte.
            indexCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if(indexCount > 0)
            {
                partFrames = new byte[indexCount];
                partOffsetX = new short[indexCount];
                partOffsetY = new short[indexCount];
                partFlags = new byte[indexCount];
                for(int part = 0; part < indexCount; part++)
                {
                    partFrames[part] = data[i++];
                    // Offsets are one signed byte each unless dataFlags has 0x400; the 16-bit form
                    // is cast to short, so both forms are signed.
                    if((dataFlags & 0x400) == 0)
                    {
                        partOffsetX[part] = data[i++];
                        partOffsetY[part] = data[i++];
                    } else
                    {
                        partOffsetX[part] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        partOffsetY[part] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    }
                    partFlags[part] = data[i++];
                }
            }
            // Optional bounds table of dataSize entries of four values, 8-bit or 16-bit like the
            // part offsets.
            if((dataFlags & 0x8000) != 0)
            {
                dataSize = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                if((dataFlags & 0x400) == 0)
                {
                    bounds8 = new byte[dataSize << 2];
                    System.arraycopy(data, i, bounds8, 0, dataSize << 2);
                    i += dataSize << 2;
                } else
                {
                    bounds16 = new short[dataSize << 2];
                    // readShorts returns the position just after the values it read.
                    i = readShorts(data, i, bounds16, 0, dataSize << 2, false);
                }
            }
            // Sequence table: per sequence a part count byte and the 16-bit index of its first
            // part.
            cellCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if(cellCount > 0)
            {
                partCounts = new byte[cellCount];
                sequenceStarts = new short[cellCount];
                if((dataFlags & 0x8000) != 0)
                {
                    frameStarts = new short[cellCount + 1];
                }
                short shapeDataPos = 0;
                for(int sequence = 0; sequence < cellCount; sequence++)
                {
                    partCounts[sequence] = data[i++];
                    sequenceStarts[sequence] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    // With 0x8000, each sequence also carries a count of bounds entries, which
                    // frameStarts accumulates.
                    if((dataFlags & 0x8000) != 0 && (dataFlags & 0x8000) != 0)
                    {
                        frameStarts[sequence] = shapeDataPos;
                        shapeDataPos += data[i++] & 0xff;
                    }
                }

                if((dataFlags & 0x8000) != 0)
                {
                    // The final slot lets frameLength and readFrameBounds take the next entry
                    // minus this one for the last sequence too.
                    frameStarts[frameStarts.length - 1] = shapeDataPos;
                }
                // Metrics are read here unless dataFlags has 0x1000, in which case they are
                // computed from the parts after loading.
                if((dataFlags & 0x1000) == 0)
                {
                    int metricCount = cellCount << 2;
                    if((dataFlags & 0x400) == 0)
                    {
                        glyphMetrics8 = new byte[metricCount];
                        for(int metric = 0; metric < metricCount; metric++)
                        {
                            glyphMetrics8[metric] = data[i++];
                        }

                    } else
                    {
                        glyphMetrics16 = new short[metricCount];
                        for(int metric = 0; metric < metricCount; metric++)
                        {
                            glyphMetrics16[metric] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        }

                    }
                }
            }
            // Cell table; cellCount is reused as the count of each following section.
            cellCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if(cellCount > 0)
            {
                cellIds = new byte[cellCount];
                cellDurations = new byte[cellCount];
                partDx = new short[cellCount];
                partDy = new short[cellCount];
                cellInfo = new byte[cellCount];
                for(int cell = 0; cell < cellCount; cell++)
                {
                    // Each cell holds an id byte, a duration byte, a signed offset (16-bit with
                    // 0x40000) and an info byte. The top two info bits extend the id to 10 bits;
                    // the low four are its orientation.
                    cellIds[cell] = data[i++];
                    cellDurations[cell] = data[i++];
                    if((dataFlags & 0x40000) == 0)
                    {
                        partDx[cell] = data[i++];
                        partDy[cell] = data[i++];
                    } else
                    {
                        partDx[cell] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        partDy[cell] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    }
                    cellInfo[cell] = data[i++];
                }

            }
            // Track table, indexed by trackStarts and trackLengths.
            cellCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if(cellCount > 0)
            {
                trackLengths = new byte[cellCount];
                trackStarts = new short[cellCount];
                for(int entry = 0; entry < cellCount; entry++)
                {
                    // Each track holds its cell count and the index of its first cell.
                    trackLengths[entry] = data[i++];
                    trackStarts[entry] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

            }
            // Without frames there is nothing to decode, so palettes, pixels and computed metrics
            // are skipped.
            if(frameCount <= 0)
            {
                if(gcHint)
                {
                    System.gc();
                }
                return;
            }
            // The palette and pixel section is read only when flagged and bytes remain.
            if((dataFlags & 0x1000000) != 0 && i < data.length)
            {
                // Palette header: a 16-bit format code, a group count byte and a size byte, where
                // 0 means 256 entries.
                short paletteType = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                groupCount = data[i++] & 0xff;
                paletteSize = data[i++] & 0xff;
                if(paletteSize == 0)
                {
                    paletteSize = 256;
                }
                if(palettes == null)
                {
                    palettes = new int[33][];
                }
                for(int group = 0; group < groupCount; group++)
                {
                    palettes[group] = new int[paletteSize];
                    // Format -30584: 32-bit ARGB entries taken as they are; hasAlpha marks any
                    // entry below full alpha and hasTransparency one whose alpha is not 0 either.
                    if(paletteType == -30584)
                    {
                        for(int entry = 0; entry < paletteSize; entry++)
                        {
                            int colorVal = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
                            if((colorVal & 0xff000000) != 0xff000000)
                            {
                                hasAlpha = true;
                                if((colorVal & 0xff000000) != 0)
                                {
                                    hasTransparency = true;
                                }
                            }
                            palettes[group][entry] = colorVal;
                        }

                    } else
                    if(paletteType == 17476)
                    {
                        // Format 17476: 16-bit entries of four 4-bit fields, each widened by
                        // copying it into both halves of its byte; 0xF80F becomes 0xFF8800FF.
                        for(int entry = 0; entry < paletteSize; entry++)
                        {
                            short bits16 = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                            if((bits16 & 0xf000) != 61440)
                            {
                                hasAlpha = true;
                                if((bits16 & 0xf000) != 0)
                                {
                                    hasTransparency = true;
                                }
                            }
                            palettes[group][entry] = ((bits16 & 0xf000) << 16 | (bits16 & 0xf000) << 12 | (bits16 & 0xf00) << 12 | (bits16 & 0xf00) << 8 | (bits16 & 0xf0) << 8 | (bits16 & 0xf0) << 4 | (bits16 & 0xf) << 4 | bits16 & 0xf);
                        }

                    } else
                    if(paletteType == 21781)
                    {
                        // Format 21781: bit 15 set means opaque, and the three 5-bit fields are
                        // shifted left by 3; 0xFC00 becomes 0xFFF80000.
                        for(int entry = 0; entry < paletteSize; entry++)
                        {
                            short bits16 = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                            int c = 0xff000000;
                            if((bits16 & 0x8000) != 32768)
                            {
                                c = 0;
                                hasAlpha = true;
                            }
                            c |= (bits16 & 0x7c00) << 9 | (bits16 & 0x3e0) << 6 | (bits16 & 0x1f) << 3;
                            // Only a transparent entry with full red and blue and no green can
                            // equal 0xf800f8; it becomes 0x00ff00ff.
                            if(c == 0xf800f8)
                            {
                                c = 0xff00ff;
                            }
                            palettes[group][entry] = c;
                        }

                    } else
                    if(paletteType == 25861)
                    {
                        // Format 25861: 5-6-5 colour fields, all opaque except the single value
                        // 63519; 0x07E0 becomes 0xFF00FC00.
                        for(int entry = 0; entry < paletteSize; entry++)
                        {
                            short bits16 = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                            int c = 0xff000000;
                            if((bits16 & 0xffff) == 63519)
                            {
                                c = 0;
                                hasAlpha = true;
                            }
                            c |= (bits16 & 0xf800) << 8 | (bits16 & 0x7e0) << 5 | (bits16 & 0x1f) << 3;
                            if(c == 0xf800f8)
                            {
                                c = 0xff00ff;
                            }
                            palettes[group][entry] = c;
                        }

                    } else
                    if(paletteType == -30712)
                    {
                        // Format -30712: 3-byte entries; 0xff00ff stays at alpha 0 and every other
                        // value is made opaque.
                        hasTransparency = false;
                        for(int entry = 0; entry < paletteSize; entry++)
                        {
                            int b1 = data[i++] & 0xff;
                            int b2 = data[i++] & 0xff;
                            int b3 = data[i++] & 0xff;
                            int pixelVal = b1 + (b2 << 8) + (b3 << 16);
                            if(pixelVal == 0xff00ff)
                            {
                                hasAlpha = true;
                            } else
                            {
                                pixelVal |= 0xff000000;
                            }
                            palettes[group][entry] = pixelVal;
                        }

                    }
                }

                // Pixel encoding code, used by decodeRuns for all frames.
                compressionMode = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                // These two encodings carry per-pixel alpha, so both alpha flags are set whatever
                // the palette held.
                if(compressionMode == -23978 || compressionMode == -23198)
                {
                    hasAlpha = true;
                    hasTransparency = true;
                }
                // Derives the index mask and repeat shift from the palette size. With 16 entries,
                // 15 is halved four times, giving shift 4 and mask 15.
                if(compressionMode == 25840 || compressionMode == -22976)
                {
                    int bitsRemaining = paletteSize - 1;
                    paletteMask = 1;
                    for(paletteShift = 0; bitsRemaining != 0; paletteShift++)
                    {
                        bitsRemaining >>= 1;
                        paletteMask <<= 1;
                    }

                    paletteMask--;
                }
                // Each frame's pixel block is preceded by its byte length, 32-bit when dataFlags
                // has 0x80 and 16-bit otherwise.
                if(frameCount > 0)
                {
                    pixelData = new byte[frameCount][];
                    for(int frame = 0; frame < frameCount; frame++)
                    {
                        int pixelLen;
                        if((dataFlags & 0x80) != 0)
                        {
                            pixelLen = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
                        } else
                        {
                            pixelLen = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        }
                        pixelData[frame] = new byte[pixelLen];
                        System.arraycopy(data, i, pixelsAt(frame), 0, pixelLen);
                        i += pixelLen;
                    }

                }
            }
            // paletteIndex must be -1 before measureBounds runs below, because drawFrame and
            // drawGlyph read paletteMaps[paletteIndex] whenever it is not negative, and the int
            // field starts at 0.
            paletteMaps = new short[16][];
            paletteIndex = -1;
            if((dataFlags & 0x1000) != 0)
            {
                int sequenceTotal;
                if((sequenceTotal = sequenceCount()) > 0)
                {
                    int glyphOffset = 0;
                    // Uses the same 8-bit or 16-bit test as the glyph accessors, so they read back
                    // what is written here.
                    if((dataFlags & 0x400) == 0 && (decodeFlags & 4) == 0)
                    {
                        glyphMetrics8 = new byte[sequenceTotal << 2];
                        for(int sequence = 0; sequence < sequenceTotal; sequence++)
                        {
                            // measureBounds returns min x, min y, max x, max y; the stored width
                            // and height are the differences.
                            measureBounds(tempInts, sequence, 0, 0, 0, false);
                            glyphMetrics8[glyphOffset++] = (byte)tempInts[0];
                            glyphMetrics8[glyphOffset++] = (byte)tempInts[1];
                            glyphMetrics8[glyphOffset++] = (byte)(tempInts[2] - tempInts[0]);
                            glyphMetrics8[glyphOffset++] = (byte)(tempInts[3] - tempInts[1]);
                        }

                    } else
                    {
                        glyphMetrics16 = new short[sequenceTotal << 2];
                        for(int sequence = 0; sequence < sequenceTotal; sequence++)
                        {
                            measureBounds(tempInts, sequence, 0, 0, 0, false);
                            glyphMetrics16[glyphOffset++] = (short)tempInts[0];
                            glyphMetrics16[glyphOffset++] = (short)tempInts[1];
                            glyphMetrics16[glyphOffset++] = (short)(tempInts[2] - tempInts[0]);
                            glyphMetrics16[glyphOffset++] = (short)(tempInts[3] - tempInts[1]);
                        }

                    }
                }
            } else
            if((decodeFlags & 4) != 0)
            {
                // -5 is ~4, so this clears decodeFlags bit 4 and the accessors then choose by
                // dataFlags alone.
                decodeFlags &= -5;
            }
            if(gcHint)
            {
                System.gc();
            }
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Drops palettes and encoded pixels; afterwards decodeRuns returns false, so bitmap frames not
     * already held as Images can no longer be decoded.
     */
    final void releaseBuffers(boolean releaseAll)
    {
        tempBytes = null;
        extraPalettes = null;
        palettes = null;
        if(pixelData != null)
        {
            for(int i = 0; i < pixelData.length; i++)
            {
                pixelData[i] = null;
            }

            pixelData = null;
        }
        cachedBytes = null;
        if(gcHint)
        {
            System.gc();
        }
    }

    /**
     * Looks up the cell at trackStarts plus the offset and reads its duration as an unsigned byte.
     */
    public final int cellDurationAt(int trackIndex, int trackOffset)
    {
        return cellDurations[trackStarts[trackIndex] + trackOffset] & 0xff;
    }

    public final int trackLength(int trackIndex)
    {
        return trackLengths[trackIndex] & 0xff;
    }

    private int partCountAt(int sequenceIndex)
    {
        return partCounts[sequenceIndex] & 0xff;
    }

    final int partDxAt(int trackIndex, int trackOffset)
    {
        int i = trackStarts[trackIndex] + trackOffset;
        return partDx[i];
    }

    final int partDyAt(int trackIndex, int trackOffset)
    {
        int i = trackStarts[trackIndex] + trackOffset;
        return partDy[i];
    }

    /**
     * frameIndex is a sequence number here; metrics are four per sequence, so the width is the
     * third value, read unsigned like the height, while x and y are signed.
     */
    final int glyphWidth(int frameIndex)
    {
        if((dataFlags & 0x400) == 0 && (decodeFlags & 4) == 0)
        {
            return glyphMetrics8[(frameIndex <<= 2) + 2] & 0xff;
        } else
        {
            return glyphMetrics16[(frameIndex <<= 2) + 2] & 0xffff;
        }
    }

    final int glyphHeight(int frameIndex)
    {
        if((dataFlags & 0x400) == 0 && (decodeFlags & 4) == 0)
        {
            return glyphMetrics8[(frameIndex <<= 2) + 3] & 0xff;
        } else
        {
            return glyphMetrics16[(frameIndex <<= 2) + 3] & 0xffff;
        }
    }

    final int glyphX(int frameIndex)
    {
        if((dataFlags & 0x400) == 0 && (decodeFlags & 4) == 0)
        {
            return glyphMetrics8[frameIndex <<= 2];
        } else
        {
            return glyphMetrics16[frameIndex <<= 2];
        }
    }

    final int glyphY(int frameIndex)
    {
        if((dataFlags & 0x400) == 0 && (decodeFlags & 4) == 0)
        {
            return glyphMetrics8[(frameIndex <<= 2) + 1];
        } else
        {
            return glyphMetrics16[(frameIndex <<= 2) + 1];
        }
    }

    private int partOffsetXAt(int sequenceIndex, int partIndex)
    {
        int i = sequenceStarts[sequenceIndex] + partIndex;
        return partOffsetX[i];
    }

    private int partOffsetYAt(int sequenceIndex, int partIndex)
    {
        int i = sequenceStarts[sequenceIndex] + partIndex;
        return partOffsetY[i];
    }

    /**
     * Example: id byte 0x10 with info 0x80 gives 0x10 | (0x80 << 2) = 528.
     */
    final int frameAt(int trackIndex, int trackOffset)
    {
        int i = trackStarts[trackIndex] + trackOffset;
        int f = cellIds[i] & 0xff;
        f |= (cellInfo[i] & 0xc0) << 2;
        return f;
    }

    /**
     * Measures a sequence by drawing it with a null Graphics in bounds mode: drawGlyph then skips
     * painting and widens the box by each part's frame. out receives min x, min y, exclusive max x
     * and max y.
     */
    public final void measureBounds(int out[], int frameIndex, int param1, int param2, int param3, boolean flag)
    {
        boundsMinX = 0x7fffffff;
        boundsMinY = 0x7fffffff;
        boundsMaxX = 0x80000000;
        boundsMaxY = 0x80000000;
        // renderMode is static, so it goes back to 0 right after the pass to keep later draws
        // painting.
        renderMode = 1;
        drawFrame(null, frameIndex, 0, 0, 0, 0, 0);
        renderMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    final int trackCount()
    {
        if(trackLengths == null)
        {
            return 0;
        } else
        {
            return trackLengths.length;
        }
    }

    final int sequenceCount()
    {
        if(partCounts == null)
        {
            return 0;
        } else
        {
            return partCounts.length;
        }
    }

    private boolean hasPixels(int frameIndex)
    {
        if(pixelData == null)
        {
            return false;
        }
        return pixelData[frameIndex] != null;
    }

    private byte[] pixelsAt(int frameIndex)
    {
        if(pixelData == null)
        {
            return null;
        } else
        {
            return pixelData[frameIndex];
        }
    }

    /**
     * Counts the sequence's parts whose frame has type 5 and whose flag 0x10 is clear; filterKind
     * other than -1 further keeps only parts using that frame number.
     */
    public final int countVisibleParts(int sequenceIndex, int filterKind)
    {
        int len = partCountAt(sequenceIndex);
        int count = 0;
        for(int i = 0; i < len; i++)
        {
            int partIndex = sequenceStarts[sequenceIndex] + i;
            int pFlags = partFlags[partIndex] & 0xff;
            int pType = partFrames[partIndex] & 0xff;
            if((pFlags & 0x10) != 0 || frameTypes[pType] != 5)
            {
                continue;
            }
            if(filterKind != -1 && filterKind != pType)
            {
                continue;
            }
            count++;
        }

        return count;
    }

    /**
     * Writes four ints per part that passes the countVisibleParts test: x offset, y offset, frame
     * number and position in the sequence. out is reused when it holds count * 4 ints, otherwise
     * replaced; null is returned when no part matches.
     */
    public final int[] collectParts(int sequenceIndex, int out[], int filterKind, int unused)
    {
        int count;
        if((count = countVisibleParts(sequenceIndex, filterKind)) > 0)
        {
            int offset = 0;
            int cap = count << 2;
            if(out == null || out.length < cap)
            {
                out = new int[cap];
            }
            int len = partCountAt(sequenceIndex);
            for(int i = 0; i < len; i++)
            {
                int partIndex = sequenceStarts[sequenceIndex] + i;
                int pFlags = partFlags[partIndex] & 0xff;
                int pType = partFrames[partIndex] & 0xff;
                if((pFlags & 0x10) != 0 || frameTypes[pType] != 5)
                {
                    continue;
                }
                if(filterKind != -1 && filterKind != pType)
                {
                    continue;
                }
                out[offset] = partOffsetXAt(sequenceIndex, i);
                out[offset + 1] = partOffsetYAt(sequenceIndex, i);
                out[offset + 2] = pType;
                out[offset + 3] = i;
                offset += 4;
            }

            return out;
        } else
        {
            return null;
        }
    }

    /**
     * Number of bounds entries owned by the sequence, or 0 without a bounds table.
     */
    final int frameLength(int sequenceIndex)
    {
        return frameStarts != null ? frameStarts[sequenceIndex + 1] - frameStarts[sequenceIndex] : 0;
    }

    /**
     * Reads bounds entry partOffset of the sequence into out as signed x and y and unsigned width
     * and height; zeros when the sequence has no such entry, and out is left as it is when the
     * matching table is absent.
     */
    final void readFrameBounds(int sequenceIndex, int partOffset, int out[], int partIndex)
    {
        if(frameStarts == null || out == null)
        {
            return;
        }
        int base = frameStarts[sequenceIndex];
        int total = frameStarts[sequenceIndex + 1] - base;
        if(total <= 0 || partOffset >= total)
        {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
            return;
        }
        base += partOffset;
        if((dataFlags & 0x400) != 0)
        {
            if(bounds16 != null)
            {
                out[0] = bounds16[base <<= 2];
                out[1] = bounds16[base + 1];
                out[2] = bounds16[base + 2] & 0xffff;
                out[3] = bounds16[base + 3] & 0xffff;
            }
        } else
        if(bounds8 != null)
        {
            out[0] = bounds8[base <<= 2];
            out[1] = bounds8[base + 1];
            out[2] = bounds8[base + 2] & 0xff;
            out[3] = bounds8[base + 3] & 0xff;
        }
        return;
    }

    /**
     * Returns a buffer that differs from the one passed in: sharedPixels unless the argument is
     * sharedPixels, in which case sharedPixelsAlt. Both are created with 6000 entries on first
     * use.
     */
    public static int[] sharedBuffer(int buffer[])
    {
        if(buffer != null && buffer == sharedPixels)
        {
            if(buffer != null && buffer == sharedPixelsAlt)
            {
                return null;
            }
            if(sharedPixelsAlt == null)
            {
                sharedPixelsAlt = new int[6000];
            }
            buffer = sharedPixelsAlt;
        } else
        {
            if(sharedPixels == null)
            {
                sharedPixels = new int[6000];
            }
            buffer = sharedPixels;
        }
        return buffer;
    }

    final void suspend(boolean reset)
    {
    }

    /**
     * Draws one cell of track trackIndex. The cell's 10-bit sequence number is cellIds plus the
     * top two bits of cellInfo, its orientation is the low four bits of cellInfo, and partDx,
     * partDy shift it from (x, y). flipFlags transform both the orientation and the shift.
     */
    public final void drawPart(Graphics g, int trackIndex, int trackOffset, int x, int y, int flipFlags, int param4, int param5)
    {
        int cellIndex = trackStarts[trackIndex] + trackOffset;
        int family = cellIds[cellIndex] & 0xff;
        family |= (cellInfo[cellIndex] & 0xc0) << 2;
        int offsetX = partDx[cellIndex];
        int offsetY = partDy[cellIndex];
        int flags = cellInfo[cellIndex] & 0xf;
        // Each flip bit rewrites the orientation through its table and moves the offset the same
        // way; rotation maps (dx, dy) to (-dy, dx), so (3, 5) becomes (-5, 3).
        if((flipFlags & 1) != 0)
        {
            flags = mirrorHTable[flags & 7] | flags & ~7;
            offsetX = -offsetX;
        }
        if((flipFlags & 2) != 0)
        {
            flags = mirrorVTable[flags & 7] | flags & ~7;
            offsetY = -offsetY;
        }
        if((flipFlags & 4) != 0)
        {
            flags = rotateTable[flags & 7] | flags & ~7;
            int tmp = offsetX;
            offsetX = -offsetY;
            offsetY = tmp;
        }
        // With render flag 0x800 the offset is scaled by Painter.scalePercent; at 150, an offset
        // of 10 becomes 15.
        if((Painter.renderFlags & 0x800) != 0)
        {
            int scaleValue;
            offsetX = (scaleValue = Painter.scalePercent) * offsetX / 100;
            offsetY = scaleValue * offsetY / 100;
        }
        drawFrame(g, family, x + offsetX, y + offsetY, flags, 0, 0);
    }

    /**
     * Draws the parts of a sequence at (x, y) through drawGlyph, applying flipFlags to each part's
     * offset and orientation. On mirroring the part's width or height is subtracted, so a part at
     * x offset 2 and 10 wide moves to -12 and spans -12 to -2, the reflection of 2 to 12.
     */
    final void drawFrame(Graphics g, int sequenceIndex, int x, int y, int flipFlags, int param4, int param5)
    {
        int partCount;
        if((partCount = partCountAt(sequenceIndex)) > 0)
        {
            // Clears the last-decoded key so drawGlyph does not reuse sharedPixels from a frame
            // decoded before this sequence.
            if((cacheKey & 0x80000000) == 0)
            {
                cacheKey = 0x0fffffff;
            }
            for(int i = 0; i < partCount; i++)
            {
                int partIndex = sequenceStarts[sequenceIndex] + i;
                int pFlags = partFlags[partIndex] & 0xff;
                int pType;
                int family = pType = partFrames[partIndex] & 0xff;
                // The remapped frame is used only for the size here; drawGlyph remaps pType
                // itself.
                if(paletteIndex >= 0)
                {
                    family = paletteMaps[paletteIndex][family];
                }
                int w = frameWidths[family] & 0xffff;
                int h2 = frameHeights[family] & 0xffff;
                int offsetX = partOffsetX[partIndex];
                int offsetY = partOffsetY[partIndex];
                // Part flag 4 swaps the size before the flips so the mirror offsets use the
                // rotated box.
                if((pFlags & 4) != 0)
                {
                    int tmp = w;
                    w = h2;
                    h2 = tmp;
                }
                if((flipFlags & 1) != 0)
                {
                    pFlags = mirrorHTable[pFlags & 7] | pFlags & ~7;
                    offsetX = -offsetX - w;
                }
                if((flipFlags & 2) != 0)
                {
                    pFlags = mirrorVTable[pFlags & 7] | pFlags & ~7;
                    offsetY = -offsetY - h2;
                }
                if((flipFlags & 4) != 0)
                {
                    pFlags = rotateTable[pFlags & 7] | pFlags & ~7;
                    int tmp = offsetX;
                    offsetX = -offsetY - h2;
                    offsetY = tmp;
                }
                if((Painter.renderFlags & 0x800) != 0)
                {
                    int scaleValue;
                    offsetX = (scaleValue = Painter.scalePercent) * offsetX / 100;
                    offsetY = scaleValue * offsetY / 100;
                }
                drawGlyph(g, pType, x + offsetX, y + offsetY, pFlags & 0xf);
            }

            if((cacheKey & 0x80000000) == 0)
            {
                cacheKey = 0x0fffffff;
            }
        }
    }

    /**
     * Builds Images ahead of drawing for bitmap frames startIndex to stopIndex of group offset,
     * with -1 as stopIndex meaning the last frame. ensureImages must find groupCount already set,
     * so palettes have to be loaded first.
     */
    public final void renderRange(int offset, int startIndex, int stopIndex, int param3)
    {
        ensureImages(offset);
        if(frameCount == 0)
        {
            return;
        }
        if(stopIndex == -1)
        {
            stopIndex = frameCount - 1;
        }
        if((dataFlags & 0x1000008) != 0)
        {
            int oldGroup = currentGroup;
            // decodeRuns reads palettes[currentGroup], so the group is switched for the loop and
            // restored afterwards.
            currentGroup = offset;
            if(gcHint)
            {
                System.gc();
            }
            for(int i = startIndex; i <= stopIndex; i++)
            {
                if(frameTypes[i] != 0)
                {
                    continue;
                }
                int w = frameWidths[i] & 0xffff;
                int h2 = frameHeights[i] & 0xffff;
                if(w > 0 && h2 > 0)
                {
                    int buffer[];
                    if((buffer = decodeFrame(i)) != null)
                    {
                        fillImage(buffer, w, h2, offset, i);
                    }
                }
            }

            if(gcHint)
            {
                System.gc();
            }
            currentGroup = oldGroup;
        }
        if(gcHint)
        {
            System.gc();
        }
    }

    /**
     * Scans for a pixel below full alpha and asks createRGBImage to keep alpha only when one is
     * found.
     */
    private void fillImage(int buffer[], int w, int h2, int offset, int startIndex)
    {
        boolean transparent = false;
        int total = w * h2;
        for(int p = 0; p < total; p++)
        {
            if((buffer[p] & 0xff000000) != 0xff000000)
            {
                transparent = true;
                break;
            }
        }

        imageCache[offset][startIndex] = Image.createRGBImage(buffer, w, h2, transparent);
    }

    /**
     * Allocates the group row array once and the frame row for offset on demand; offset must be
     * below groupCount.
     */
    private void ensureImages(int offset)
    {
        if(imageCache == null)
        {
            imageCache = new Image[groupCount][];
        }
        if(imageCache[offset] == null)
        {
            imageCache[offset] = new Image[frameCount];
        }
    }

    /**
     * cacheImage tests the owner's imageCache for null before evicting, so ring slots that point
     * at this instance are passed over afterwards.
     */
    final void releaseImages()
    {
        if(imageCache != null)
        {
            for(int i = 0; i < imageCache.length; i++)
            {
                imageCache[i] = null;
            }

        }
        imageCache = null;
    }

    /**
     * Linear search of the (frame, start) pairs; returns the start in shapeCoords, or -1 when the
     * frame stored no shape values.
     */
    private int findShapeIndex(int frameIndex)
    {
        if(shapeIndex != null)
        {
            for(int i = 0; i < shapeIndex.length; i += 2)
            {
                if(shapeIndex[i] == frameIndex)
                {
                    return shapeIndex[i + 1];
                }
            }

        }
        return -1;
    }

    /**
     * Draws one frame at (x, y) with orientation flipFlags: shape frames are painted with their
     * colour, bounds mode merges the frame's box into the bounds fields, and bitmap frames come
     * from imageCache, the last decoded buffer or a fresh decode.
     */
    public final void drawGlyph(Graphics g, int frameIndex, int x, int y, int flipFlags)
    {
        int oldX = x;
        int oldY = y;
        if(paletteIndex >= 0)
        {
            frameIndex = paletteMaps[paletteIndex][frameIndex];
        }
        if(renderMode == 3)
        {
            ((byte[]) null)[frameIndex] |= (byte)(1 << (flipFlags & 7));
            return;
        }
        int baseW = frameWidths[frameIndex] & 0xffff;
        int baseH = frameHeights[frameIndex] & 0xffff;
        int w = baseW;
        int h2 = baseH;
        // Rotation swaps the drawn width and height, while baseW and baseH keep the stored size
        // that the pixel buffer uses.
        if((flipFlags & 4) != 0)
        {
            int tmp = w;
            w = h2;
            h2 = tmp;
        }
        // Shape frames need a Graphics; with g null they fall through to the bounds code below.
        if(frameTypes[frameIndex] != 0 && g != null)
        {
            // Render flag 0x80 passes the colour through Painter.adjustColor first.
            if((Painter.renderFlags & 0x80) != 0)
            {
                g.setColor(Painter.adjustColor(frameColors[frameIndex]));
            } else
            {
                g.setColor(frameColors[frameIndex]);
            }
            if((Painter.renderFlags & 0x800) != 0)
            {
                int scaleValue = Painter.scalePercent;
                w = w * scaleValue / 100;
                h2 = h2 * scaleValue / 100;
            }
            switch(frameTypes[frameIndex])
            {
            case 1:
                w--;
                h2--;
                if((Painter.renderFlags & 0x400) != 0)
                {
                    int alpha = ((int[]) null)[1];
                    Painter.drawAlphaRect(g, x, y, w, h2, frameColors[frameIndex] & 0xffffff | alpha << 24);
                } else
                {
                    Painter.drawRect(Painter.currentGraphics, x, y, w, h2);
                }
                break;

            case 2:
                // Fully opaque and fully transparent colours use the plain fill; a colour with
                // partial alpha uses Painter's alpha fill.
                if((frameColors[frameIndex] & 0xff000000) == 0xff000000 || (frameColors[frameIndex] & 0xff000000) == 0)
                {
                    if((Painter.renderFlags & 0x400) != 0)
                    {
                        int alpha = ((int[]) null)[1];
                        Painter.setAlphaColor(frameColors[frameIndex] & 0xffffff | alpha << 24);
                        Painter.fillAlphaRect(g, x, y, w, h2);
                    } else
                    {
                        Painter.fillRect(g, x, y, w, h2);
                    }
                } else
                if((Painter.renderFlags & 0x80) != 0)
                {
                    Painter.setAlphaColor(Painter.adjustColor(frameColors[frameIndex]));
                    Painter.fillAlphaRect(g, x, y, w, h2);
                } else
                {
                    Painter.setAlphaColor(frameColors[frameIndex]);
                    Painter.fillAlphaRect(g, x, y, w, h2);
                }
                break;

            // Arcs: a horizontal mirror reflects the first value about 90 (30 becomes 60), a
            // vertical mirror negates both values, and rotation subtracts 90 from the first.
            case 3:
            case 4:
                int shapeSlot;
                if((shapeSlot = findShapeIndex(frameIndex)) != -1)
                {
                    int ofsX0 = shapeCoords[shapeSlot];
                    int ofsY0 = shapeCoords[shapeSlot + 1];
                    if((flipFlags & 1) != 0)
                    {
                        ofsX0 = 90 - ofsX0;
                    }
                    if((flipFlags & 2) != 0)
                    {
                        ofsX0 = -ofsX0;
                        ofsY0 = -ofsY0;
                    }
                    if((flipFlags & 4) != 0)
                    {
                        ofsX0 -= 90;
                    }
                    if(frameTypes[frameIndex] == 3)
                    {
                        Painter.drawArc(Painter.currentGraphics, x, y, w, h2, ofsX0, ofsY0);
                    } else
                    {
                        Painter.fillArc(Painter.currentGraphics, x, y, w, h2, ofsX0, ofsY0);
                    }
                }
                break;

            case 6:
            case 7:
                int shapeSlot2;
                if((shapeSlot2 = findShapeIndex(frameIndex)) != -1)
                {
                    int ofsX0 = shapeCoords[shapeSlot2];
                    int ofsY0 = shapeCoords[shapeSlot2 + 1];
                    int ofsX1 = shapeCoords[shapeSlot2 + 2];
                    int ofsY1 = shapeCoords[shapeSlot2 + 3];
                    // Mirroring negates the offsets and moves the origin by the larger absolute
                    // offset so the triangle stays inside its box; with x offsets 4 and 10, x
                    // moves right by 10.
                    if((flipFlags & 1) != 0)
                    {
                        ofsX0 = -ofsX0;
                        ofsX1 = -ofsX1;
                        x += Math.abs(ofsX0) <= Math.abs(ofsX1) ? Math.abs(ofsX1) : Math.abs(ofsX0);
                    }
                    if((flipFlags & 2) != 0)
                    {
                        ofsY0 = -ofsY0;
                        ofsY1 = -ofsY1;
                        y += Math.abs(ofsY0) <= Math.abs(ofsY1) ? Math.abs(ofsY1) : Math.abs(ofsY0);
                    }
                    // Rotation carries the shifts made so far into the rotated frame: the x shift
                    // becomes a y shift, x moves back by the old y shift and on by the largest y
                    // extent, and each offset (dx, dy) becomes (-dy, dx).
                    if((flipFlags & 4) != 0)
                    {
                        int limit = Math.abs(ofsY0) <= Math.abs(ofsY1) ? Math.abs(ofsY1) : Math.abs(ofsY0);
                        int outEnd = y - oldY;
                        y = oldY + (x - oldX);
                        x = oldX - outEnd + limit;
                        int tmp = ofsX0;
                        ofsX0 = -ofsY0;
                        ofsY0 = tmp;
                        tmp = ofsX1;
                        ofsX1 = -ofsY1;
                        ofsY1 = tmp;
                    }
                    // Type 6 draws the three edges; type 7 fills the triangle.
                    if(frameTypes[frameIndex] == 6)
                    {
                        g.drawLine(x, y, x + ofsX0, y + ofsY0);
                        g.drawLine(x + ofsX0, y + ofsY0, x + ofsX1, y + ofsY1);
                        g.drawLine(x, y, x + ofsX1, y + ofsY1);
                    } else
                    {
                        g.fillTriangle(x, y, x + ofsX0, y + ofsY0, x + ofsX1, y + ofsY1);
                    }
                }
                break;

            // Line from one corner of the box to the opposite one; each flip swaps the ends on its
            // axis, and rotation swaps the x ends as a horizontal mirror does.
            case 8:
                int x0 = x;
                int x1 = x + w;
                int y0 = y;
                int y1 = y + h2;
                if((flipFlags & 1) != 0)
                {
                    int tmp = x0;
                    x0 = x1;
                    x1 = tmp;
                }
                if((flipFlags & 2) != 0)
                {
                    int tmp = y0;
                    y0 = y1;
                    y1 = tmp;
                }
                if((flipFlags & 4) != 0)
                {
                    int tmp = x0;
                    x0 = x1;
                    x1 = tmp;
                }
                Painter.drawLine(g, x0, y0, x1, y1);
                break;

            // Gradient styles 0 to 3 become orientation codes 4, 8, 16, 32 for
            // Painter.fillGradient; a horizontal mirror swaps the colours for styles 0 and 1, a
            // vertical mirror for 2 and 3, and rotation maps 4 to 16, 8 to 32, 16 to 8 and 32 to
            // 4.
            case 9:
                int shapeSlot3;
                if((shapeSlot3 = findShapeIndex(frameIndex)) != -1)
                {
                    int color0 = frameColors[frameIndex];
                    int color1 = shapeCoords[shapeSlot3] & 0xffff | shapeCoords[shapeSlot3 + 1] << 16 & 0xffff0000;
                    int style = shapeCoords[shapeSlot3 + 2];
                    int rw = w;
                    int rh = h2;
                    if((flipFlags & 1) != 0 && style < 2)
                    {
                        int tmp = color0;
                        color0 = color1;
                        color1 = tmp;
                    }
                    if((flipFlags & 2) != 0 && style > 1)
                    {
                        int tmp = color0;
                        color0 = color1;
                        color1 = tmp;
                    }
                    int orientation;
                    if(style == 0)
                    {
                        orientation = 4;
                    } else
                    if(style == 1)
                    {
                        orientation = 8;
                    } else
                    if(style == 2)
                    {
                        orientation = 16;
                    } else
                    {
                        orientation = 32;
                    }
                    if((flipFlags & 4) != 0)
                    {
                        if(orientation == 4)
                        {
                            orientation = 16;
                        } else
                        if(orientation == 8)
                        {
                            orientation = 32;
                        } else
                        if(orientation == 16)
                        {
                            orientation = 8;
                        } else
                        if(orientation == 32)
                        {
                            orientation = 4;
                        }
                    }
                    Painter.fillGradient(x, y, rw, rh, color0, color1, orientation);
                }
                break;
            }
            return;
        }
        if(renderMode == 1)
        {
            int px = x;
            int py = y;
            // Type 5 frames are centred on (x, y): a 10 by 6 frame at (0, 0) spans -5 to 5 and -3
            // to 3.
            if(frameTypes[frameIndex] == 5)
            {
                px -= w >> 1;
                py -= h2 >> 1;
            }
            if(px < boundsMinX)
            {
                boundsMinX = px;
            }
            if(py < boundsMinY)
            {
                boundsMinY = py;
            }
            if(px + w > boundsMaxX)
            {
                boundsMaxX = px + w;
            }
            if(py + h2 > boundsMaxY)
            {
                boundsMaxY = py + h2;
            }
            return;
        }
        // Past this point only bitmap frames with a non-empty size are drawn.
        if(frameTypes[frameIndex] != 0)
        {
            return;
        }
        if(w <= 0 || h2 <= 0)
        {
            return;
        }
        // Skips a frame lying wholly outside the rectangle from Game's clip getters; with scaling
        // on, the scaled size is tested.
        if(g != null)
        {
            int clipX = Game.getClipX(g);
            int clipY = Game.getClipY(g);
            int clipW = Game.getClipW(g);
            int clipH = Game.getClipH(g);
            if((Painter.renderFlags & 0x800) != 0)
            {
                int scaleValue = Painter.scalePercent;
                int scaledW = w * scaleValue / 100;
                int scaledH = h2 * scaleValue / 100;
                if(x + scaledW < clipX || y + scaledH < clipY || x >= clipX + clipW || y >= clipY + clipH)
                {
                    return;
                }
            } else
            if(x + w < clipX || y + h2 < clipY || x >= clipX + clipW || y >= clipY + clipH)
            {
                return;
            }
        }
        int buffer[] = null;
        Image image = null;
        // Bitmap drawing needs dataFlags 0x8 or 0x1000000; otherwise nothing is drawn.
        if((dataFlags & 0x1000008) != 0)
        {
            if(imageCache != null && imageCache[currentGroup] != null)
            {
                image = imageCache[currentGroup][frameIndex];
            }
            if(cachedPixels != null && cachedPixels[currentGroup] != null)
            {
                buffer = cachedPixels[currentGroup][frameIndex];
            }
            // the shared buffer still holds this frame when it was the last one decoded
            if(buffer == null && image == null && (cacheKey & 0x80000000) == 0 && frameIndex == (cacheKey & 0xffff) && currentGroup == (cacheKey & 0xfff0000) >> 16)
            {
                buffer = sharedBuffer(null);
            }
            // Starts from the palette's alpha flag; effects can replace it with their own.
            boolean frameAlpha = hasAlpha;
            if(image == null)
            {
                if(buffer == null)
                {
                    buffer = decodeFrame(frameIndex);
                }
                if(buffer == null)
                {
                    return;
                }
                // Records the decoded frame so a later part of the same sequence reuses
                // sharedPixels without decoding again.
                if((cacheKey & 0x80000000) == 0)
                {
                    cacheKey = currentGroup << 16 | frameIndex;
                }
                // Effects return a new buffer and size in Painter's fields; the result is already
                // oriented, so flipFlags is cleared.
                if(Painter.effectsEnabled && (Painter.renderFlags & 0x1de0) != 0)
                {
                    buffer = Painter.applyEffects(g, buffer, x, y, baseW, baseH, flipFlags, frameAlpha, hasTransparency);
                    if(buffer == null)
                    {
                        return;
                    }
                    frameAlpha = Painter.effectAlpha;
                    w = Painter.effectWidth;
                    h2 = Painter.effectHeight;
                    flipFlags = 0;
                    baseW = w;
                    baseH = h2;
                }
                // With caching enabled the buffer becomes an Image, is stored through cacheImage
                // and is drawn with a drawRegion transform.
                if(cacheGroup >= 0)
                {
                    if(imageCache == null)
                    {
                        imageCache = new Image[groupCount][];
                        for(int group = 0; group < groupCount; group++)
                        {
                            imageCache[group] = new Image[frameCount];
                        }

                    }
                    Image newImage;
                    // w and h2 were swapped for rotation above, so passing h2, w gives the stored,
                    // unrotated size that the buffer is laid out in.
                    if((flipFlags & 4) != 0)
                    {
                        newImage = Image.createRGBImage(buffer, h2, w, hasAlpha);
                    } else
                    {
                        newImage = Image.createRGBImage(buffer, w, h2, hasAlpha);
                    }
                    cacheImage(frameIndex, newImage);
                    if(newImage != null)
                    {
                        if(transformOrderA[flipFlags & 7] == 0)
                        {
                            g.drawImage(newImage, x, y, 0);
                        } else
                        {
                            if((flipFlags & 4) != 0)
                            {
                                g.drawRegion(newImage, 0, 0, h2, w, transformOrderA[flipFlags & 7], x, y, 0);
                            } else
                            {
                                g.drawRegion(newImage, 0, 0, w, h2, transformOrderA[flipFlags & 7], x, y, 0);
                            }
                        }
                    }
                    return;
                } else
                {
                    // Without caching the buffer goes straight to Painter.drawRGB, which receives
                    // the orientation.
                    Painter.drawRGB(g, buffer, 0, baseW, x, y, baseW, baseH, frameAlpha, frameAlpha, flipFlags, -1, true);
                }
            } else
            if(Painter.effectsEnabled && (Painter.renderFlags & 0x1de0) != 0)
            {
                buffer = sharedBuffer(null);
                Painter.getRGB(image, buffer, 0, baseW, 0, 0, baseW, baseH);
                if((buffer = Painter.applyEffects(g, buffer, x, y, baseW, baseH, flipFlags, frameAlpha, hasTransparency)) == null)
                {
                    return;
                }
                frameAlpha = Painter.effectAlpha;
                w = Painter.effectWidth;
                h2 = Painter.effectHeight;
                Painter.drawRGB(g, buffer, 0, w, x, y, w, h2, frameAlpha, true, 0, -1, true);
            } else
            {
                cacheImage(frameIndex, image);
                if(image != null)
                {
                    if(transformOrderA[flipFlags & 7] == 0)
                    {
                        g.drawImage(image, x, y, 0);
                    } else
                    {
                        g.drawRegion(image, 0, 0, baseW, baseH, transformOrderA[flipFlags & 7], x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * Creates the single ring's arrays; resetCache must run next to give it slots, before
     * enableCache turns storing on.
     */
    public static void initCache(int size)
    {
        cacheKeys = new short[1][];
        cacheOwners = new Animation[1][];
        cacheCursors = new int[1];
        cacheSizes = new int[1];
    }

    /**
     * Gives ring 0 100 slots and marks every key empty with -1; cacheImage skips eviction for such
     * keys.
     */
    public static void resetCache(int size, int param2)
    {
        cacheSizes[0] = 100;
        cacheKeys[0] = new short[100];
        cacheOwners[0] = new Animation[100];
        for(int i = 0; i < cacheKeys[0].length; i++)
        {
            cacheKeys[0][i] = -1;
        }

    }

    /**
     * Turns storing on by selecting ring 0, and allocates one frame row per group if imageCache
     * does not exist yet.
     */
    public final void enableCache(int group)
    {
        cacheGroup = 0;
        if(imageCache == null)
        {
            imageCache = new Image[groupCount][];
            for(int i = 0; i < groupCount; i++)
            {
                imageCache[i] = new Image[frameCount];
            }

        }
    }

    // stores the image in a shared ring of slots, evicting the image that held the slot before
    private final void cacheImage(int frameIndex, Object imageObj)
    {
        // Stores only into an empty slot of this instance's cache for the current group.
        if(cacheGroup >= 0 && imageCache[currentGroup][frameIndex] == null)
        {
            int pos = cacheCursors[cacheGroup];
            int oldKey;
            // Unpacks the evicted key: 2055 gives group 2 and frame 7.
            int oldGroup = (oldKey = cacheKeys[cacheGroup][pos]) >> 10;
            int oldFrame = oldKey & 0x3ff;
            // Eviction clears the image in whichever animation owned the slot, which may be a
            // different instance, unless that one has released its images since.
            if(oldKey >= 0 && cacheOwners[cacheGroup][pos] != null && cacheOwners[cacheGroup][pos].imageCache != null)
            {
                cacheOwners[cacheGroup][pos].imageCache[oldGroup][oldFrame] = null;
            }
            // The frame keeps only its low 10 bits in the key and the group sits above them.
            int key = (short)((frameIndex & 0x3ff) + (currentGroup << 10));
            cacheKeys[cacheGroup][pos] = (short)key;
            cacheOwners[cacheGroup][pos] = this;
            // The cursor wraps, so the slot used longest ago is the next one overwritten.
            cacheCursors[cacheGroup] = (cacheCursors[cacheGroup] + 1) % cacheSizes[cacheGroup];
            imageCache[currentGroup][frameIndex] = (Image)imageObj;
        }
    }

    final void flushPending()
    {
    }

    /**
     * Returns sharedPixels holding the frame's ARGB pixels, row by row at its stored width, or
     * null when the frame has no pixel data or the current group has no palette; the content lasts
     * only until the next decode.
     */
    private int[] decodeFrame(int frameIndex)
    {
        if(hasPixels(frameIndex))
        {
            byte src[] = pixelsAt(frameIndex);
            int w = frameWidths[frameIndex] & 0xffff;
            int h = frameHeights[frameIndex] & 0xffff;
            if(decodeRuns(src, 0, w, h))
            {
                return sharedPixels;
            }
        }
        return null;
    }

    private boolean decodeRuns(byte src[], int srcOffset, int w, int h)
    {
        int dstIndex = 0;
        int totalPixels = w * h;
        // Created on first use with 6000 entries, the same size sharedBuffer uses.
        if(sharedPixels == null)
        {
            sharedPixels = new int[6000];
        }
        if(palettes == null)
        {
            return false;
        }
        int palette[];
        if((palette = palettes[currentGroup]) == null)
        {
            return false;
        }
        int readPos = srcOffset;
        // One byte per run: the low bits index the palette and the high bits give repeats beyond
        // the first; with mask 15 and shift 4, token 0x35 writes palette[5] four times.
        if(compressionMode == 25840)
        {
            // palette index in the low bits, repeat count in the high bits
            do
            {
                if(dstIndex >= totalPixels)
                {
                    break;
                }
                int token = src[readPos++] & 0xff;
                int color = palette[token & paletteMask];
                int repeats = token >> paletteShift;
                do
                {
                    if(repeats-- < 0)
                    {
                        break;
                    }
                    sharedPixels[dstIndex++] = color;
                } while(true);
            } while(true);
        } else
        if(compressionMode == 10225)
        {
            // Tokens above 127 repeat the next byte's colour token - 128 times, so 0x83, 0x07
            // write palette[7] three times; lower tokens are single palette indexes.
            do
            {
                if(dstIndex >= totalPixels)
                {
                    break;
                }
                int token = src[readPos++] & 0xff;
                if(token > 127)
                {
                    int color = palette[src[readPos++] & 0xff];
                    for(token -= 128; token-- > 0;)
                    {
                        sharedPixels[dstIndex++] = color;
                    }

                } else
                {
                    sharedPixels[dstIndex++] = palette[token];
                }
            } while(true);
        } else
        if(compressionMode == 22258)
        {
            // negative token: literal run, otherwise repeat of one index
            readPos--;
            // Both positions start one before their first slot because each access pre-increments;
            // the loop ends once the last written index reaches totalPixels - 1. Tokens 3, 5,
            // 0x81, 7 write palette[5] three times, then palette[7] once.
            dstIndex--;
            for(totalPixels--; dstIndex < totalPixels;)
            {
                int token = src[++readPos];
                if(token < 0)
                {
                    token += 128;
                    do
                    {
                        sharedPixels[++dstIndex] = palette[src[++readPos] & 0xff];
                    } while(--token > 0);
                } else
                {
                    int color = palette[src[++readPos] & 0xff];
                    do
                    {
                        sharedPixels[++dstIndex] = color;
                    } while(--token > 0);
                }
            }

        } else
        if(compressionMode == 5632)
        {
            // Two 4-bit indexes per byte, high nibble first; an odd count reads one more byte, so
            // 5 pixels read 3 bytes and write 6 entries.
            int workTotal = totalPixels + ((totalPixels & 1) != 0 ? 2 : 0);
            for(int counter = workTotal >> 1; --counter >= 0;)
            {
                int token = src[readPos++];
                sharedPixels[dstIndex++] = palette[token >> 4 & 0xf];
                sharedPixels[dstIndex++] = palette[token & 0xf];
            }

        } else
        if(compressionMode == 1024)
        {
            // Four 2-bit indexes per byte, highest pair first; a count not divisible by 4 reads
            // one byte more, so 5 pixels read 2 bytes.
            int workTotal = totalPixels + ((totalPixels & 3) != 0 ? 4 : 0);
            for(int counter = workTotal >> 2; --counter >= 0;)
            {
                int token = src[readPos++];
                sharedPixels[dstIndex++] = palette[token >> 6 & 3];
                sharedPixels[dstIndex++] = palette[token >> 4 & 3];
                sharedPixels[dstIndex++] = palette[token >> 2 & 3];
                sharedPixels[dstIndex++] = palette[token & 3];
            }

        } else
        if(compressionMode == 512)
        {
            // Eight 1-bit indexes per byte, highest bit first, rounded up to whole bytes the same
            // way.
            int workTotal = totalPixels + ((totalPixels & 7) != 0 ? 8 : 0);
            for(int counter = workTotal >> 3; --counter >= 0;)
            {
                int token = src[readPos++];
                sharedPixels[dstIndex++] = palette[token >> 7 & 1];
                sharedPixels[dstIndex++] = palette[token >> 6 & 1];
                sharedPixels[dstIndex++] = palette[token >> 5 & 1];
                sharedPixels[dstIndex++] = palette[token >> 4 & 1];
                sharedPixels[dstIndex++] = palette[token >> 3 & 1];
                sharedPixels[dstIndex++] = palette[token >> 2 & 1];
                sharedPixels[dstIndex++] = palette[token >> 1 & 1];
                sharedPixels[dstIndex++] = palette[token & 1];
            }

        } else
        if(compressionMode == 22018)
        {
            // One palette index byte per pixel; this is the only source format convertEncoding
            // accepts.
            while(--totalPixels >= 0)
            {
                sharedPixels[dstIndex++] = palette[src[readPos++] & 0xff];
            }

        } else
        if(compressionMode == -23198)
        {
            // Two bytes per pixel: an alpha byte that replaces the palette colour's alpha, then
            // the palette index.
            while(--totalPixels >= 0)
            {
                sharedPixels[dstIndex++] = (src[readPos++] & 0xff) << 24 | palette[src[readPos++] & 0xff] & 0xffffff;
            }

        } else
        {
            // Colours are run-coded with the opposite sense to 10225: tokens above 127 start a
            // literal run of token - 128 indexes, lower tokens repeat one index token times.
            if(compressionMode == -23978)
            {
                do
                {
                    if(dstIndex >= totalPixels)
                    {
                        break;
                    }
                    int token = src[readPos++] & 0xff;
                    if(token > 127)
                    {
                        for(token -= 128; token-- > 0;)
                        {
                            sharedPixels[dstIndex++] = palette[src[readPos++] & 0xff];
                        }

                    } else
                    {
                        int color = palette[src[readPos++] & 0xff];
                        for(; token-- > 0; sharedPixels[dstIndex++] = color);
                    }
                } while(true);
                // alpha channel follows: 254 introduces a run of one alpha value
                int alphaIndex = 0;
                do
                {
                    if(alphaIndex >= totalPixels)
                    {
                        break;
                    }
                    int alpha;
                    // Example: 254, 3, 128 gives the next three pixels alpha 128; any other byte
                    // is the alpha of one pixel.
                    if((alpha = src[readPos++] & 0xff) == 254)
                    {
                        int repeats = src[readPos++] & 0xff;
                        int runAlpha = src[readPos++] & 0xff;
                        do
                        {
                            if(repeats-- <= 0)
                            {
                                break;
                            }
                            sharedPixels[alphaIndex] = runAlpha << 24 | sharedPixels[alphaIndex] & 0xffffff;
                            alphaIndex++;
                        } while(true);
                    } else
                    {
                        sharedPixels[alphaIndex] = alpha << 24 | sharedPixels[alphaIndex] & 0xffffff;
                        alphaIndex++;
                    }
                } while(true);
            }
        }
        return true;
    }

    /**
     * Packs bytes into the format decodeRuns reads for 22258 and returns the packed length: 0x80 |
     * n followed by n literal bytes, or a count n followed by one byte repeated n times, with n up
     * to 127. Example: 5, 5, 5, 7 packs to 3, 5, 0x81, 7.
     */
    private static int packRuns(byte src[], int srcOffset, int len, byte dst[], int dstOffset)
    {
        int runLen = 0;
        int literalLen = 0;
        byte previous = -1;
        // Pending literals wait in a shared int buffer until a run starts or 127 have gathered.
        int temp[] = sharedBuffer(null);
        srcOffset--;
        int outIndex = 0;
        do
        {
            if(--len < 0)
            {
                break;
            }
            srcOffset++;
            byte current = src[srcOffset];
            if(runLen == 0)
            {
                // A byte equal to the previous one starts a run: the previous byte is taken off
                // the pending literals, the rest are written, and the run begins with a count of
                // 2.
                if(previous == current)
                {
                    if(--literalLen > 0)
                    {
                        dst[outIndex] = (byte)(0x80 | literalLen);
                        int idx = -1;
                        do
                        {
                            outIndex++;
                            dst[outIndex] = (byte)temp[++idx];
                        } while(--literalLen > 0);
                        outIndex++;
                    }
                    runLen = 1;
                    literalLen = 2;
                } else
                {
                    if(literalLen == 127)
                    {
                        dst[outIndex] = (byte)(0x80 | literalLen);
                        int idx = -1;
                        do
                        {
                            outIndex++;
                            dst[outIndex] = (byte)temp[++idx];
                        } while(--literalLen > 0);
                        outIndex++;
                        literalLen = 0;
                    }
                    temp[literalLen++] = current;
                }
            } else
            {
                // While in a run, literalLen counts its length; a different byte or a length of
                // 127 writes the run and starts a new literal with the current byte.
                if(previous == current && literalLen != 127)
                {
                    literalLen++;
                } else
                {
                    dst[outIndex++] = (byte)literalLen;
                    dst[outIndex++] = previous;
                    runLen = 0;
                    temp[0] = current;
                    literalLen = 1;
                }
            }
            previous = current;
        } while(true);
        // Writes whatever is still open, a literal group or a run.
        if(runLen == 0)
        {
            if(literalLen > 0)
            {
                dst[outIndex] = (byte)(0x80 | literalLen);
                int idx = -1;
                do
                {
                    outIndex++;
                    dst[outIndex] = (byte)temp[++idx];
                } while(--literalLen > 0);
                outIndex++;
            }
        } else
        {
            dst[outIndex++] = (byte)literalLen;
            dst[outIndex++] = previous;
        }
        return outIndex;
    }

    /**
     * Repacks one-byte-per-pixel frame data with packRuns into the run format that decodeRuns
     * reads for 22258; other source encodings are reported on standard output and left unchanged.
     */
    public final void convertEncoding(boolean useScaled, byte colorMap[])
    {
        if(pixelData == null)
        {
            return;
        }
        if(compressionMode != 22018)
        {
            System.out.println((new StringBuffer()).append("ConvertCompressedData: No action done. Unsupported source encoding conversion: 0x").append(Integer.toHexString(compressionMode)).append(". Only I256 is currently supported)!").toString());
            return;
        }
        // Holds one frame's packed bytes before they are copied into an array of exactly the
        // packed length.
        byte temp[] = new byte[6000];
        for(int i = 0; i < frameCount; i++)
        {
            byte src[];
            if((src = pixelData[i]) == null)
            {
                continue;
            }
            byte out[] = new byte[packRuns(src, 0, src.length, temp, 0)];
            System.arraycopy(temp, 0, out, 0, out.length);
            pixelData[i] = null;
            pixelData[i] = out;
        }

        // Switching the code makes decodeRuns read the new data in its run format.
        compressionMode = 22258;
    }

    /**
     * values[0] is the bucket count, followed by one (code, sequence) pair per bucket. Then come
     * any number of groups of bucket, n, and n more pairs for codes sharing that bucket.
     * Afterwards, the y offsets of sequence 0's first three parts give ascent, fontHeight and
     * lineSpacing, and the space glyph's advance gives spaceWidth.
     */
    public final void loadGlyphTable(short values[])
    {
        bucketCount = values[0];
        glyphTable = new short[bucketCount][];
        int readIndex = 1;
        for(int i = 0; i < bucketCount; i++)
        {
            glyphTable[i] = new short[2];
            glyphTable[i][0] = values[readIndex++];
            glyphTable[i][1] = values[readIndex++];
        }

        do
        {
            if(readIndex >= values.length)
            {
                break;
            }
            int code = values[readIndex++];
            int count = values[readIndex++];
            short table[];
            (table = new short[(count << 1) + 2])[0] = glyphTable[code][0];
            table[1] = glyphTable[code][1];
            for(int i = 0; i < count; i++)
            {
                table[(i << 1) + 2] = values[readIndex++];
                table[(i << 1) + 3] = values[readIndex++];
            }

            glyphTable[code] = table;
        } while(true);
        // Sequence 0 needs at least three parts, since their y offsets define ascent, fontHeight
        // and lineSpacing.
        ascent = -partOffsetYAt(0, 0);
        fontHeight = ascent + partOffsetYAt(0, 1);
        computeLineSpacing();
        // A sequence's advance is the x offset of its first part, here unscaled.
        spaceWidth = partOffsetXAt(glyphFor(32), 0);
    }

    /**
     * Maps a character code to a glyph sequence. The bucket is code % bucketCount, so with 10
     * buckets code 65 looks in bucket 5: first at its own pair, then at the pairs after it. A code
     * found nowhere maps to sequence 1; with no table, every code maps to 0.
     */
    private int glyphFor(int code)
    {
        if(glyphTable == null)
        {
            return 0;
        }
        int bucket = code % bucketCount;
        if(glyphTable[bucket][0] == code)
        {
            return glyphTable[bucket][1];
        }
        int i = 2;
        int len = glyphTable[bucket].length;
        do
        {
            if(i >= len)
            {
                break;
            }
            if(glyphTable[bucket][i] == code)
            {
                break;
            }
            i += 2;
        } while(true);
        if(i >= len)
        {
            return 1;
        } else
        {
            return glyphTable[bucket][i + 1];
        }
    }

    /**
     * Example: scale 128 and lineSpacing 6 give 6 * 128 >> 8 = 3.
     */
    final int scaledLineHeight()
    {
        return scale >= 0 ? lineSpacing * scale >> 8 : lineSpacing;
    }

    public final void computeLineSpacing()
    {
        lineSpacing = partOffsetYAt(0, 2) - partOffsetYAt(0, 1);
    }

    final int scaledExtent()
    {
        return scale >= 0 ? fontHeight * scale >> 8 : fontHeight;
    }

    private int scaledSpaceWidth()
    {
        return scale >= 0 ? spaceWidth * scale >> 8 : spaceWidth;
    }

    private int scaledLetterSpacing()
    {
        return scale >= 0 ? letterSpacing * scale >> 8 : letterSpacing;
    }

    /**
     * Clears the letter spacing to 0 whatever limit is passed.
     */
    final void resetMargin(int limit)
    {
        letterSpacing = 0;
    }

    final int scaledFontHeight()
    {
        return scale >= 0 ? fontHeight * scale >> 8 : fontHeight;
    }

    // layout entries are triples: end index, line width, style (group | 0x1000 italic | 0x2000 underline); entry 0 holds the count
    public final short[] wrapText(String text, int maxWidth, boolean allowWrap)
    {
        if(layoutBuffer == null)
        {
            layoutBuffer = new short[100];
        }
        // The break values record the position, style and group at the last space or separator, so
        // a wrapped line can resume with the style active there.
        int len = text.length();
        short width = 0;
        short pos = 1;
        short breakIndex = 0;
        boolean breakItalic = italicOn;
        boolean breakUnderline = underlineOn;
        int breakGroup = currentGroup;
        boolean hasBreak = false;
        short widthSinceBreak = 0;
        boolean isItalic = italicOn;
        boolean isUnderline = underlineOn;
        int fontIndex = currentGroup;
        int lineStyle = fontIndex & 0xfff | (isItalic ? 0x1000 : 0) | (isUnderline ? 0x2000 : 0);
        for(int idx = 0; idx < len; idx++)
        {
            char ch;
            // Spaces and the separator are the break points and are handled in the last branch;
            // everything else is an escape, a newline or a glyph.
            if((ch = text.charAt(idx)) != ' ' && ch != separatorChar)
            {
                // Backslash escapes: ^ toggles italics, _ toggles underline, and any other
                // character selects group char - 48 when that is below groupCount, so '2' selects
                // group 2.
                if(ch == '\\')
                {
                    idx++;
                    char next;
                    if((next = text.charAt(idx)) == '^')
                    {
                        isItalic = !isItalic;
                    } else
                    if(next == '_')
                    {
                        isUnderline = !isUnderline;
                    } else
                    {
                        int fontGroup = next & 0xff;
                        fontGroup -= 48;
                        if(fontGroup < groupCount)
                        {
                            fontIndex = fontGroup;
                        }
                    }
                } else
                if(ch == '\n')
                {
                    layoutBuffer[pos++] = (short)idx;
                    layoutBuffer[pos++] = width;
                    width = 0;
                    widthSinceBreak = 0;
                    layoutBuffer[pos++] = (short)lineStyle;
                    lineStyle = fontIndex & 0xfff | (isItalic ? 0x1000 : 0) | (isUnderline ? 0x2000 : 0);
                } else
                {
                    int glyph;
                    // Control codes: \001 skips the next character, \002 takes the next character
                    // as a glyph number, and others are ignored.
                    if(ch < ' ')
                    {
                        if(ch == '\001')
                        {
                            idx++;
                            continue;
                        }
                        if(ch != '\002')
                        {
                            continue;
                        }
                        idx++;
                        glyph = text.charAt(idx);
                    } else
                    {
                        glyph = glyphFor(ch);
                    }
                    // Glyph numbers from the sequence count up fall back to sequence 0.
                    if(glyph >= sequenceCount())
                    {
                        glyph = 0;
                    }
                    // Italics add one pixel per glyph, as drawTextInternal draws an italic glyph
                    // twice, one pixel apart.
                    int advance = advanceOf(glyph) + scaledLetterSpacing();
                    if(isItalic)
                    {
                        advance++;
                    }
                    widthSinceBreak += advance;
                    // Example with advance 6, space 4 and maxWidth 24 on "abc def": width reaches
                    // 22 at the space and 28 at 'd', so the line ends at index 4 with width 24 - 4
                    // - 6 = 18 and 'd' starts the next line.
                    if((width += advance) > maxWidth && (hasBreak || allowWrap))
                    {
                        // allowWrap breaks right before the current character, dropping its
                        // advance and the words-since-break width, so a word longer than the line
                        // is cut.
                        if(allowWrap)
                        {
                            width -= advance;
                            breakIndex = (short)(idx - 1);
                        }
                        hasBreak = false;
                        // Trailing spaces before the break do not count towards the line width;
                        // separators are walked over but never had width.
                        for(int k = breakIndex; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == separatorChar); k--)
                        {
                            if(text.charAt(k) == ' ')
                            {
                                width -= scaledSpaceWidth();
                            }
                        }

                        if(allowWrap)
                        {
                            breakItalic = isItalic;
                            breakUnderline = isUnderline;
                            breakGroup = fontIndex;
                            widthSinceBreak = 0;
                        }
                        // Records the line's end index, its width without the carried-over
                        // characters, and the style it started with.
                        layoutBuffer[pos++] = (short)(breakIndex + 1);
                        layoutBuffer[pos++] = (short)(width - widthSinceBreak);
                        layoutBuffer[pos++] = (short)lineStyle;
                        isUnderline = breakUnderline;
                        fontIndex = breakGroup;
                        lineStyle = breakGroup & 0xfff | (breakItalic ? 0x1000 : 0) | (breakUnderline ? 0x2000 : 0);
                        width = 0;
                        // Setting idx to the break makes the loop continue with the character
                        // after it under the style active at the break.
                        idx = breakIndex;
                        isItalic = breakItalic;
                    }
                }
            } else
            {
                // A space adds its width; a separator only marks a break point.
                if(ch == ' ')
                {
                    width += scaledSpaceWidth();
                }
                breakIndex = (short)idx;
                breakItalic = isItalic;
                hasBreak = true;
                widthSinceBreak = 0;
                breakUnderline = isUnderline;
                breakGroup = fontIndex;
                // When the line overflows at a space itself and there is no character wrapping,
                // the line ends here: trailing spaces are trimmed from the width and the following
                // run of spaces is skipped so the next line starts at a visible character.
                if(width > maxWidth && !allowWrap)
                {
                    hasBreak = false;
                    for(int k = breakIndex; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == separatorChar); k--)
                    {
                        if(text.charAt(k) == ' ')
                        {
                            width -= scaledSpaceWidth();
                        }
                    }

                    while(breakIndex < len && (text.charAt(breakIndex) == ' ' || text.charAt(breakIndex) == separatorChar))
                    {
                        breakIndex++;
                    }
                    idx = --breakIndex;
                    isItalic = breakItalic;
                    layoutBuffer[pos++] = (short)(breakIndex + 1);
                    layoutBuffer[pos++] = width;
                    layoutBuffer[pos++] = (short)lineStyle;
                    isUnderline = breakUnderline;
                    fontIndex = breakGroup;
                    lineStyle = breakGroup & 0xfff | (breakItalic ? 0x1000 : 0) | (breakUnderline ? 0x2000 : 0);
                    width = 0;
                }
            }
        }

        // The final line ends at the text length.
        layoutBuffer[pos++] = (short)len;
        layoutBuffer[pos++] = width;
        layoutBuffer[pos++] = (short)lineStyle;
        // Count of triples: with n lines pos is 1 + 3n, so pos / 3 is n.
        layoutBuffer[0] = (short)(pos / 3);
        return layoutBuffer;
    }

    /**
     * Draws lines startLine onward of a wrapText layout, lineCount of them or, with -1, all that
     * remain. Flags use the Graphics anchor values 0x20 bottom, 2 vertical centre, 8 right and 1
     * horizontal centre. A wrapLimit of 0 or more stops drawing that many characters after the
     * start of startLine.
     */
    public final void drawWrappedText(Graphics g, String text, short layout[], int x, int y, int startLine, int lineCount, int flags, 
            int wrapLimit)
    {
        short totalLines = layout[0];
        int lineHeight = scaledFontHeight();
        if(lineCount == -1)
        {
            lineCount = totalLines;
        }
        if(startLine + lineCount > totalLines)
        {
            lineCount = totalLines - startLine;
        }
        // Row stride is line spacing plus font height, both scaled.
        int rowStride = scaledLineHeight() + lineHeight;
        if((flags & 0x20) != 0)
        {
            // Bottom alignment lifts the block by all rows but the last: with stride 12 and 3
            // lines, y moves up by 24.
            y -= rowStride * (lineCount - 1);
        } else
        if((flags & 2) != 0)
        {
            y -= rowStride * (lineCount - 1) >> 1;
        }
        // The group and styles are saved here once for the whole block, since each line sets its
        // own.
        savedGroup = currentGroup;
        boolean oldItalic = italicOn;
        boolean oldUnderline = underlineOn;
        if(wrapLimit >= 0)
        {
            // The previous line's end index is the start of startLine; with that start at 40 and
            // wrapLimit 5, drawing stops before index 45.
            rangeLimit = startLine <= 0 ? 0 : layout[(startLine - 1) * 3 + 1];
            rangeLimit += wrapLimit;
        }
        int cursorY = 0;
        int line = startLine;
        do
        {
            if(line >= totalLines)
            {
                break;
            }
            if(cursorY > lineCount - 1)
            {
                break;
            }
            // A line runs from the previous line's end index to its own.
            rangeStart = line <= 0 ? 0 : layout[(line - 1) * 3 + 1];
            rangeEnd = layout[line * 3 + 1];
            if(rangeStart < text.length() && text.charAt(rangeStart) == '\n')
            {
                rangeStart++;
            }
            int cx = x;
            int cy = y + cursorY * rowStride;
            // Horizontal alignment uses the line's stored width; under scaling, >> 9 gives half of
            // the >> 8 scaled width.
            if((flags & 0x2b) != 0)
            {
                if(scale >= 0)
                {
                    if((flags & 8) != 0)
                    {
                        cx = x - (layout[(line + 1) * 3 - 1] * scale >> 8);
                    } else
                    if((flags & 1) != 0)
                    {
                        cx = x - (layout[(line + 1) * 3 - 1] * scale >> 9);
                    }
                } else
                if((flags & 8) != 0)
                {
                    cx = x - layout[(line + 1) * 3 - 1];
                } else
                if((flags & 1) != 0)
                {
                    cx = x - (layout[(line + 1) * 3 - 1] >> 1);
                }
                if((flags & 0x20) != 0)
                {
                    cy -= scaledFontHeight();
                } else
                if((flags & 2) != 0)
                {
                    cy -= scaledFontHeight() >> 1;
                }
            }
            // The style stored with the line restores italics, underline and group as they were at
            // its start.
            int fontCode = layout[(line + 1) * 3];
            italicOn = (fontCode & 0x1000) != 0;
            underlineOn = (fontCode & 0x2000) != 0;
            setGroup(fontCode & 0xfff);
            // restoreGroup is false here, so savedGroup, set above for the whole block, is not
            // overwritten on each line.
            drawTextAligned(g, text, cx, cy, 0, false);
            cursorY++;
            line++;
        } while(true);
        // Clears the range so later text calls cover whole strings again.
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        currentGroup = savedGroup;
        italicOn = oldItalic;
        underlineOn = oldUnderline;
    }

    /**
     * Measures text, or charArray when text is null, over the current range into maxLineWidth and
     * textHeight. Of the escapes only ^ changes the measure, adding a pixel per glyph while
     * italics are on.
     */
    final void measureText(String text, char charArray[])
    {
        if(text == null && charArray == null)
        {
            return;
        }
        maxLineWidth = 0;
        textHeight = scaledFontHeight();
        int lineWidth = 0;
        boolean useString = text != null;
        int startIdx = rangeStart >= 0 ? rangeStart : 0;
        int endIdx = !useString ? (rangeEnd >= 0 ? rangeEnd : charArray.length) : (rangeEnd >= 0 ? rangeEnd : text.length());
        boolean italicState = italicOn;
        for(int i = startIdx; i < endIdx; i++)
        {
            char ch;
            if((ch = !useString ? charArray[i] : text.charAt(i)) == '\\')
            {
                i++;
                if((!useString ? charArray[i] : text.charAt(i)) == '^')
                {
                    italicState = !italicState;
                }
                continue;
            }
            int glyph;
            if(ch > ' ')
            {
                glyph = glyphFor(ch);
            } else
            {
                // Spaces add their width and the separator adds none.
                if(ch == ' ' || ch == separatorChar)
                {
                    if(ch == ' ')
                    {
                        lineWidth += scaledSpaceWidth();
                    }
                    continue;
                }
                if(ch == ' ')
                {
                    lineWidth += scaledSpaceWidth();
                    continue;
                }
                // A newline closes a line and adds a row stride to the height.
                if(ch == '\n')
                {
                    if(lineWidth > maxLineWidth)
                    {
                        maxLineWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight += scaledLineHeight() + scaledFontHeight();
                    continue;
                }
                // \001 skips the character after it, and \002 makes the next character a glyph
                // number.
                if(ch == '\001')
                {
                    i++;
                    continue;
                }
                if(ch != '\002')
                {
                    continue;
                }
                i++;
                glyph = !useString ? charArray[i] : text.charAt(i);
            }
            lineWidth += advanceOf(glyph) + scaledLetterSpacing();
            if(italicState)
            {
                lineWidth++;
            }
        }

        if(lineWidth > maxLineWidth)
        {
            maxLineWidth = lineWidth;
        }
        // The letter spacing after the last glyph is not part of the width.
        if(maxLineWidth > 0)
        {
            maxLineWidth -= scaledLetterSpacing();
        }
    }

    /**
     * Draws a string with alignment flags, undoing group changes made by its escapes afterwards.
     */
    public final void drawText(Graphics g, String text, int x, int y, int flags)
    {
        drawTextAligned(g, text, x, y, flags, true);
    }

    private void drawTextAligned(Graphics g, String text, int x, int y, int flags, boolean restoreGroup)
    {
        drawTextInternal(g, text, null, x, y, flags, restoreGroup, true);
    }

    /**
     * Draws text, or charArray when text is null, over rangeStart..rangeEnd capped at rangeLimit,
     * using the alignment flags described for drawWrappedText. ascent, scaled, is added to y.
     * When restoreGroup is set, group changes made by escapes are undone at the end.
     */
    final void drawTextInternal(Graphics g, String text, char charArray[], int x, int y, int flags, boolean restoreGroup, 
            boolean resetGroup)
    {
        if(text == null && charArray == null)
        {
            return;
        }
        int cy;
        if(scale >= 0)
        {
            cy = y + ((ascent * scale) >> 8);
        } else
        {
            cy = y + ascent;
        }
        int cx = x;
        boolean wantsCopy = text != null;
        // Measuring first gives the width and height that the alignment flags need.
        measureText(text, charArray);
        if((flags & 0x2b) != 0)
        {
            if((flags & 8) != 0)
            {
                cx = x - maxLineWidth;
            } else
            if((flags & 1) != 0)
            {
                cx = x - (maxLineWidth >> 1);
            }
            if((flags & 0x20) != 0)
            {
                cy -= textHeight;
            } else
            if((flags & 2) != 0)
            {
                cy -= textHeight >> 1;
            }
        }
        int baseX = cx;
        if(restoreGroup)
        {
            savedGroup = currentGroup;
        }
        int startIdx = rangeStart >= 0 ? rangeStart : 0;
        int endIdx = !wantsCopy ? (rangeEnd >= 0 ? rangeEnd : charArray.length) : (rangeEnd >= 0 ? rangeEnd : text.length());
        // The cap set by drawWrappedText cuts the range short for partial reveals.
        if(rangeLimit >= 0)
        {
            if(endIdx > rangeLimit)
            {
                endIdx = rangeLimit;
            }
        }
        for(int i = startIdx; i < endIdx; i++)
        {
            char ch;
            if((ch = !wantsCopy ? charArray[i] : text.charAt(i)) == '\\')
            {
                i++;
                char nextCh;
                if((nextCh = !wantsCopy ? charArray[i] : text.charAt(i)) == '_')
                {
                    underlineOn = !underlineOn;
                } else
                if(nextCh == '^')
                {
                    italicOn = !italicOn;
                } else
                {
                    // A group escape with an out-of-range character is ignored by setGroup.
                    setGroup((nextCh & 0xff) - 48);
                }
                continue;
            }
            int glyph;
            if(ch > ' ')
            {
                glyph = glyphFor(ch);
            } else
            {
                if(ch == separatorChar)
                {
                    continue;
                }
                if(ch == ' ')
                {
                    // An underlined space draws the underscore glyph centred in the space's width.
                    if(underlineOn)
                    {
                        int glyphIndex = glyphFor(95);
                        int underlineX = cx + (scaledSpaceWidth() - advanceOf(glyphIndex) >> 1);
                        drawFrame(g, glyphIndex, underlineX, cy, 0, 0, 0);
                    }
                    cx += scaledSpaceWidth();
                    continue;
                }
                if(ch == '\n')
                {
                    cx = baseX;
                    cy += scaledLineHeight() + scaledFontHeight();
                    continue;
                }
                // \001 followed by a character below groupCount selects that group, and \377
                // restores the group saved at the start.
                if(ch == '\001')
                {
                    i++;
                    char nextCh;
                    if((nextCh = !wantsCopy ? charArray[i] : text.charAt(i)) < groupCount)
                    {
                        setGroup(nextCh);
                    }
                    if(nextCh == '\377')
                    {
                        currentGroup = savedGroup;
                    }
                    continue;
                }
                if(ch != '\002')
                {
                    continue;
                }
                i++;
                glyph = !wantsCopy ? charArray[i] : text.charAt(i);
            }
            drawFrame(g, glyph, cx, cy, 0, 0, 0);
            // The underscore glyph is centred under the glyph by half the difference of their
            // advances.
            if(underlineOn)
            {
                int underlineIndex = glyphFor(95);
                int underlineX = cx + (advanceOf(glyph) - advanceOf(underlineIndex) >> 1);
                drawFrame(g, underlineIndex, underlineX, cy, 0, 0, 0);
            }
            // Italic text draws the glyph a second time, one pixel to the right, and the extra
            // pixel is kept in the advance.
            if(italicOn)
            {
                cx++;
                drawFrame(g, glyph, cx, cy, 0, 0, 0);
            }
            cx += advanceOf(glyph) + scaledLetterSpacing();
        }

        if(restoreGroup)
        {
            currentGroup = savedGroup;
        }
    }

    /**
     * Advance is the x offset of the sequence's first part, scaled when scale is set: 12 at scale
     * 128 gives 6.
     */
    private final int advanceOf(int kern)
    {
        return scale >= 0 ? partOffsetXAt(kern, 0) * scale >> 8 : partOffsetXAt(kern, 0);
    }

    /**
     * Draws a decimal number, left-padded with zeros to digits characters and with a leading minus
     * when negative, through drawTextInternal on a 33-char buffer.
     */
    final void drawNumber(Graphics g, int number, int param2, int digits, int x, int y, int flags, boolean param7)
    {
        if(digitBuffer == null)
        {
            digitBuffer = new char[33];
        }
        char buffer[] = digitBuffer;
        int radix = 10;
        int length = buffer.length;
        int pos = length - 1;
        // digits are built from the negative value so that Integer.MIN_VALUE works
        boolean isNegative = number < 0;
        if(!isNegative)
        {
            number = -number;
        }
        do
        {
            if(number > -radix)
            {
                break;
            }
            // Each step takes the last digit of the negative value: for -45, 48 - (-5) gives '5'
            // and the value becomes -4, written next as '4'.
            buffer[pos--] = (char)(48 - number % radix);
            number /= radix;
        } while(true);
        buffer[pos] = (char)(48 - number);
        // length - pos is the count of digits written, so 7 with digits 3 becomes "007".
        for(; length - pos < digits; buffer[pos] = 48)
        {
            pos--;
        }

        if(isNegative)
        {
            buffer[--pos] = '-';
        }
        // The range fields are shared, so the caller's range is saved and put back around drawing
        // the digits.
        int temp = rangeStart;
        int temp2 = rangeEnd;
        rangeStart = pos;
        rangeEnd = 33;
        drawTextInternal(g, null, digitBuffer, x, y, flags, true, true);
        rangeStart = temp;
        rangeEnd = temp2;
    }

    /**
     * Group numbers outside 0 to groupCount - 1 leave the current group unchanged.
     */
    public final void setGroup(int group)
    {
        if(group < groupCount && group >= 0)
        {
            currentGroup = group;
            return;
        }
    }

    final int getCurrentGroup()
    {
        return currentGroup;
    }

    /**
     * Reads count 16-bit little-endian values, or single signed bytes when signed is true, and
     * returns the position after them.
     */
    private static int readShorts(byte data[], int dataOffset, short values[], int param2, int count, boolean signed)
    {
        for(int i = 0; i < count; i++)
        {
            values[i] = signed ? (short)data[dataOffset++] : (short)((data[dataOffset++] & 0xff) + ((data[dataOffset++] & 0xff) << 8));
        }

        return dataOffset;
    }

    /**
     * Writes a reoriented copy of a w by h2 ARGB buffer into a shared buffer that differs from the
     * source and returns it; mode 0 returns the source itself. Modes 1 to 3 keep the shape, and
     * modes 4 to 7 read the source as w rows of h2 pixels and write h2 rows of w.
     */
    static final int[] rotateImage(int buffer[], int w, int h2, int mode, int reusableBuffer[])
    {
        if((mode & 7) == 0)
        {
            return buffer;
        }
        // Taking a buffer other than the source lets the loops read and write without overwriting
        // pixels still to be read.
        int cache[] = sharedBuffer(buffer);
        int readPos = 0;
        int copyPos = 0;
        switch(mode & 7)
        {
        // Horizontal mirror: each row is written back to front, so a 3-wide row a, b, c becomes c,
        // b, a.
        case 1:
            {
                int dst = w * h2;
                int src = w * (h2 - 1);
                int row = h2;
                while(--row >= 0)
                {
                    int col = w;
                    while(--col >= 0)
                    {
                        cache[--dst] = buffer[src++];
                    }
                    src -= w << 1;
                }
                break;
            }

        // Vertical flip: rows are copied whole in reverse order.
        case 2:
            {
                int dst = (h2 - 1) * w;
                int row = h2;
                while(--row >= 0)
                {
                    System.arraycopy(buffer, copyPos, cache, dst, w);
                    dst -= w;
                    copyPos += w;
                }
                break;
            }

        // Reverses the whole buffer, turning the image by 180 degrees.
        case 3:
            {
                int src = w * h2 - 1;
                while(src >= 0)
                {
                    cache[readPos++] = buffer[src--];
                }
                break;
            }

        // Output row r, column c takes source row w - 1 - c, column r, with the source read as
        // rows of h2 pixels.
        case 4:
            {
                int dst = w * h2;
                int row = h2;
                while(--row >= 0)
                {
                    int src = row;
                    int col = w;
                    while(--col >= 0)
                    {
                        cache[--dst] = buffer[src];
                        src += h2;
                    }
                }
                break;
            }

        case 5:
            {
                int dst = w * h2;
                int row = h2;
                while(--row >= 0)
                {
                    int src = h2 - 1 - row;
                    int col = w;
                    while(--col >= 0)
                    {
                        cache[--dst] = buffer[src];
                        src += h2;
                    }
                }
                break;
            }

        case 6:
            {
                int dst;
                int start = (dst = w * h2) - 1;
                int row = h2;
                while(--row >= 0)
                {
                    int src = start--;
                    int col = w;
                    while(--col >= 0)
                    {
                        cache[--dst] = buffer[src];
                        src -= h2;
                    }
                }
                break;
            }

        case 7:
            {
                int dst;
                int start = (dst = w * h2) - h2;
                int row = h2;
                while(--row >= 0)
                {
                    int src = start++;
                    int col = w;
                    while(--col >= 0)
                    {
                        cache[--dst] = buffer[src];
                        src -= h2;
                    }
                }
                break;
            }

        default:
            break;
        }
        return cache;
    }

    static final int[] rotateImageAll(int image[], int w, int h2)
    {
        int cache[] = sharedBuffer(image);
        return cache;
    }
}
