import javax.microedition.lcdui.Graphics;

/**
 * An enemy (8.8). posX/posY is its centre, the box reaches halfWidth/halfHeight around it.
 * type 4 is a slowing field. Also used for the shootable trigger objects (Game.triggers).
 * It goes round its route (Game's routes), point by point, at SPEED.
 */
final class Rival {
    int posX, posY, velX, velY, type;
    int halfWidth, halfHeight;
    int route = -1;
    boolean live;
    // the route point it heads for
    private int step;
    private static final int SPEED = 768;

    Rival(int type, int posX, int posY, int halfWidth, int halfHeight) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        live = true;
    }

    // type 4: the ball's centre lies inside the box
    final boolean covers(Actor a) {
        return type == 4 && Game.withinBounds(a.posX, a.posY, posX - halfWidth, posX + halfWidth,
                posY - halfHeight, posY + halfHeight);
    }

    // a ball the rival's field holds: drawn plain, without badge or trail
    static boolean isControlled(Actor a) {
        return Game.rivals[0] != null && Game.rivals[0].covers(a);
    }

    // -1: stops where it is
    final void setTarget(int route) {
        this.route = route;
        step = 0;
    }

    final void update() {
        // Velocity is cleared every frame, so it reads 0 while stopped and on the frame that snaps
        // to a point.
        velX = velY = 0;
        if (route < 0) {
            return;
        }
        // Each route point is three ints, with x and y first. routeStarts counts points, not ints.
        int p = (Game.routeStarts[route] + step) * 3;
        int dx = Game.routePoints[p] - posX, dy = Game.routePoints[p + 1] - posY, d = Game.vecLength(dx, dy);
        // Within one step of the point it snaps onto it, which avoids overshooting. It then heads
        // for the next point and wraps to the first after the last.
        if (d <= Game.velocityStep(SPEED)) {
            posX += dx;
            posY += dy;
            step = (step + 1) % Game.routeLengths[route];
            return;
        }
        // The product is taken in long because dx times 768 overflows int for long distances.
        velX = (int) ((long) dx * SPEED / d);
        velY = (int) ((long) dy * SPEED / d);
        posX += Game.velocityStep(velX);
        posY += Game.velocityStep(velY);
    }

    // its box, flat coloured; a slowing field as an outline
    final void paint(Graphics g) {
        // Positions are 8.8, so >> 8 gives pixels. halfWidth >> 7 is the full width, so 2560 gives
        // 20 pixels.
        int x = (posX - halfWidth >> 8) - (Game.cameraX >> 8) + 5, y = (posY - halfHeight >> 8) - (Game.cameraY >> 8) + 48;
        g.setColor(type == 4 ? 0x40E0E0 : 0xE04080);
        if (type == 4) {
            // drawRect covers one pixel more than its size, so the - 1 keeps the outline as large
            // as the fill.
            g.drawRect(x, y, (halfWidth >> 7) - 1, (halfHeight >> 7) - 1);
        } else {
            g.fillRect(x, y, halfWidth >> 7, halfHeight >> 7);
        }
    }

    final boolean isLive() {
        return live;
    }

    final boolean overlapsRect(int x, int y, int w, int h) {
        return Game.rectHit(posX - halfWidth, posY - halfHeight, halfWidth << 1, halfHeight << 1, x, y, w, h);
    }

    final void fire(int x, int y, int dmg, int mode) {
    }
}
