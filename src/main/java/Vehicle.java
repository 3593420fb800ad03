import javax.microedition.lcdui.Canvas;

/**
 * A paddle (carrier). posX/posY is the middle of the contact edge (8.8); side 0 = bottom paddle
 * (edge along x, body below it), 1 = top (body above), 2 = right (edge along y, body to the
 * right), 3 = left (body to the left).
 */
final class Vehicle {
    int side, posX, posY;
    // edge length and body depth, 8.8
    int length, thickness;
    int index;
    boolean active;

    boolean centered;
    int cooldown;
    int bounceType;
    int variant;
    int priority;
    boolean slowing;

    int heldBalls;
    int stage;
    int pickupType;
    // the ms left of the pickup of a caught drop (Game.catchDrop)
    int pickupTimer;
    Animation2 sprite;

    int hitPoints;
    int minX, minY, maxX, maxY;
    boolean turretActive;
    int turretLeft, turretRight, steerVel;
    int lastItem;
    // how far a held key moves the paddle per 50 ms, 8.8
    private static final int SPEED = 3072;

    Vehicle(int index) {
        this.index = index;
    }

    final int getLength() {
        return length;
    }

    final int getHalfSize() {
        // Half the edge length, rounded down.
        return length >> 1;
    }

    final int getLeft() {
        switch (side) {
            case 0:
            case 1:
                return posX - (length >> 1);
            case 2:
                // Side 2 has its body to the right, so the contact edge is the left bound.
                return posX;
            default:
                return posX - thickness;
        }
    }

    final int getRight() {
        switch (side) {
            case 0:
            case 1:
                return posX + (length >> 1);
            case 2:
                return posX + thickness;
            default:
                return posX;
        }
    }

    final int getTop() {
        switch (side) {
            case 0:
                return posY;
            case 1:
                return posY - thickness;
            default:
                return posY - (length >> 1);
        }
    }

    final int getBottom() {
        switch (side) {
            case 0:
                return posY + thickness;
            case 1:
                return posY;
            default:
                return posY + (length >> 1);
        }
    }

    final int getCenterX() {
        return (getLeft() + getRight()) >> 1;
    }

    final int getCenterY() {
        return (getTop() + getBottom()) >> 1;
    }

    final int getCenterOffset() {
        return getCenterX() - getLeft();
    }

    final boolean isActive() {
        return active;
    }

    // holding a served ball
    final boolean isLoaded() {
        return heldBalls > 0;
    }

    // the box (8.8) lies across the paddle's span, seen along dir (0/1 up/down, 2/3 left/right)
    final boolean coversArea(int x, int y, int w, int h, int dir) {
        // Up/down directions compare x spans; left/right directions compare y spans.
        return dir < 2 ? Game.spanOverlap(x, w, getLeft(), getRight() - getLeft())
                : Game.spanOverlap(y, h, getTop(), getBottom() - getTop());
    }

    final boolean reachesArea(int x, int y, int w, int h, int dir) {
        return coversArea(x, y, w, h, dir);
    }

    final void releaseBall() {
        if (heldBalls > 0) {
            heldBalls--;
        }
    }

    final void resetState() {
        cooldown = priority = steerVel = 0;
        turretActive = false;
    }

    // back in play, in the middle of its side of the field
    final void reset() {
        active = true;
        if (side < 2) {
            // The field is max(230, tiles * 10) pixels, and << 7 gives its half in 8.8. For
            // example, 30 tiles give 300 pixels, so the middle is 38400.
            posX = (Game.mapTilesW * 10 < 230 ? 230 : Game.mapTilesW * 10) << 7;
        } else {
            posY = (Game.mapTilesH * 10 < 384 ? 384 : Game.mapTilesH * 10) << 7;
        }
    }

    /**
     * One frame: moves along its side by the LEFT/RIGHT keys (UP/DOWN for sides 2 and 3) and, for
     * sides 0 and 1, by a touch drag, staying within the field; the hit box, the turret corridor
     * and the exhaust go with it.
     */
    final void update() {
        boolean across = side < 2;
        int move = 0;
        if ((Game.keysDown & 1 << (across ? Canvas.LEFT : Canvas.UP)) != 0) {
            move -= Game.velocityStep(SPEED);
        }
        if ((Game.keysDown & 1 << (across ? Canvas.RIGHT : Canvas.DOWN)) != 0) {
            move += Game.velocityStep(SPEED);
        }
        // -1 means no touch, so a drag needs both the current and the previous touch. Their
        // difference is added as it is.
        if (across && Game.touchX != -1 && Game.prevTouchX != -1) {
            move += Game.touchX - Game.prevTouchX;
        }
        int half = length >> 1;
        int oldX = posX;
        if (across) {
            int fieldW = (Game.mapTilesW * 10 < 230 ? 230 : Game.mapTilesW * 10) << 8;
            // The clamp keeps the whole edge inside the field. If the edge is longer than the
            // field, max wins and posX becomes half.
            posX = Math.max(half, Math.min(fieldW - half, posX + move));
        } else {
            int fieldH = (Game.mapTilesH * 10 < 384 ? 384 : Game.mapTilesH * 10) << 8;
            posY = Math.max(half, Math.min(fieldH - half, posY + move));
        }
        // Only x movement is recorded, so for sides 2 and 3 this is always 0.
        steerVel = posX - oldX;
        if (cooldown > 0) {
            // The cooldown can go below zero by up to one frame.
            cooldown -= Game.frameDelta;
        }
        minX = turretLeft = getLeft();
        maxX = turretRight = getRight();
        minY = getTop();
        maxY = getBottom();
        // The sprite is built on the first update with the stage at that time. Later stage changes
        // do not rebuild it.
        if (sprite == null) {
            Game.scratch[0] = stage;
            Game.scratch[1] = 0;
            Game.scratch[2] = 0;
            sprite = new Animation2((byte) 1);
            sprite.setup((byte) 1, 0, 0, Game.scratch, 27);
        }
        sprite.setPosition(getCenterX(), getCenterY());
        sprite.updateCell();
    }

    // a brick a ball breaks: not fortified, solid, and not of category 13 (Unit.update never
    // breaks it); the level's progress counts these
    static boolean isBreakable(Unit u) {
        return !u.isFortified() && u.blocks && u.categoryId != 13;
    }

    // the paddle's box, flat coloured, and its sprite at its centre
    final void paint(javax.microedition.lcdui.Graphics g) {
        g.setColor(0x9090FF);
        // These are the same camera and screen offsets (5, 48) that Rival.paint uses.
        g.fillRect((getLeft() >> 8) - (Game.cameraX >> 8) + 5, (getTop() >> 8) - (Game.cameraY >> 8) + 48, (getRight() - getLeft()) >> 8, (getBottom() - getTop()) >> 8);
        if (sprite != null) {
            sprite.paint(g);
        }
    }
}
