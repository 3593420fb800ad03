/*
 * Tests whether a point lies inside a region. A leaf (mode 0) checks its box x, y, width, height
 * as a rectangle, circle or diamond by shape; a group (mode 1) first rejects points outside its
 * bounds array, then asks its children from the last element to the first. The static hitIndex,
 * shared by all regions, keeps the index of the child a group last hit, so a later group test or a
 * default construction overwrites it.
 */
import java.util.Vector;

public final class HitRegion {
	int x;
    int y;
    int width;
    int height;
    int mode;
    private int shape;
    Vector children;
    static int hitIndex;

    /**
     * Group box as left, top, right, bottom, edges inclusive; its -1 start lets a fresh group
     * accept only (-1, -1).
     */
    int[] bounds;
    int zIndex;
    int groupId;
 
    int tag;
    int kind;
    int frameCount;

    public HitRegion() {
        height = 0;
        width = 0;
        y = 0;
        x = 0;
        mode = 0;
        shape = 0;
        zIndex = 0;
        groupId = -1;
        hitIndex = -1;
        tag = 0;
        frameCount = 0;
    }

    public HitRegion(int frameCount, int shape, int kind, int x, int y, int width, int height, int zIndex, int groupId, int tag) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        mode = 0;
        this.shape = shape;
        this.zIndex = zIndex;
        this.groupId = groupId;
        this.tag = tag;
        this.kind = kind;
        if (mode == 1) {
            bounds = new int[4];
            for(int i=0; i < bounds.length;i++) {
                bounds[i] = -1;
            }
            children = new Vector();
        }
        this.frameCount=0;
    }
    /**
     * Builds a group with no children, so contains returns false until children are added and
     * bounds set around them.
     */
    public HitRegion(int shape, int kind, int zIndex, int groupId, int tag) {
        mode = 1;
        this.shape = shape;
        this.zIndex = zIndex;
        this.groupId = groupId;
        this.tag = tag;
        this.kind = kind;
        bounds = new int[4];
        for(int i = 0; i < bounds.length; i++) {
            bounds[i] = -1;
        }
        children = new Vector();
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        frameCount = 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean contains(int px, int py) {
        if (mode == 0) {
            if (shape == 0) {
                if (px >= x && px <= x+width && py >= y && py <= y+height) {
                    return true;
                }
            } else {
                if (shape == 1) {
                    int cx = x + (width >> 1);
                    int cy = y + (height >> 1);

                    int dx = px - cx;
                    int dy = py - cy;

                    // Radius is half the width and height is ignored: width 20 and a point 6
                    // across, 8 down from the centre give 100 - 100 = 0, a hit.
                    if ((dx * dx) + (dy * dy) - ((width >> 1) * (width >> 1)) <= 0) {
                        return true;
                    }
                } else {
                    if (shape == 2) {
                        int cx = x + (width >> 1);
                        int cy = y + (height >> 1);

                        int qx, qy;
                        // qx is the distance to the nearer side edge and qy, for even height, the
                        // vertical distance from the centre, so a hit means a point strictly
                        // inside the diamond joining the box's edge midpoints. Box 0,0,10,10:
                        // (8,6) gives 10*1 - 2*10 = -10, a hit; (9,9) gives 30, a miss.
                        if (px > cx) {
                            qx = width + x - px;
                        } else {
                            qx = px - x;
                        }
                        if (py > cy) {
                            qy = ((height >> 1) - height) - y + py;
                        } else {
                            qy = ((height >> 1) - py) + y;
                        }
                        if ((width*qy)-(qx*height) < 0) {
                            return true;
                        }
                    }
                }
            }
        } else if (mode == 1) {
            if (px < bounds[0] || px > bounds[2] || py < bounds[1] || py > bounds[3]) {
                hitIndex = -1;
                return false;
            } else {
                // A nested group's own hitIndex is overwritten with this group's child index.
                for (int i = children.size()-1; i >= 0; i--) {
                    HitRegion child; if ((child = (HitRegion)children.elementAt(i)).contains(px, py)) {
                        hitIndex = i;
                        return true;
                    }
                }
                hitIndex = -1;
            }
        }
        return false;
    }
}
