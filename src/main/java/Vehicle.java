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

    int flashTicks;
    int stage;
    int pickupType;
    Animation2 exhaustSprite;

    int hitPoints;
    int minX, minY, maxX, maxY;
    boolean turretActive;
    int turretLeft, turretRight, steerVel;
    int lastItem;

    Vehicle(int index) {
        this.index = index;
    }

    final int getLength() {
        return length;
    }

    final int getHalfSize() {
        return length >> 1;
    }

    final int getLeft() {
        switch (side) {
            case 0:
            case 1:
                return posX - (length >> 1);
            case 2:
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

    final boolean isLoaded() {
        return false; // TODO: paddle weapon (shot ready)
    }

    final boolean coversArea(int x, int y, int w, int h, int dir) {
        return false; // TODO: drop release in modes 9/10
    }

    final boolean reachesArea(int x, int y, int w, int h, int dir) {
        return false; // TODO: paddle weapon strike
    }

    final void decayFlash() {
        if (flashTicks > 0) {
            flashTicks--;
        }
    }

    final void resetState() {
    }

    final void reset() {
    }

    static boolean isBreakable(Unit u) {
        return !u.isFortified();
    }

    // the paddle's box, flat coloured
    final void paint(javax.microedition.lcdui.Graphics g) {
        g.setColor(0x9090FF);
        g.fillRect((getLeft() >> 8) - (Game.cameraX >> 8) + 5, (getTop() >> 8) - (Game.cameraY >> 8) + 48, (getRight() - getLeft()) >> 8, (getBottom() - getTop()) >> 8);
    }
}
