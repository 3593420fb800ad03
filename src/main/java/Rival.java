/**
 * An enemy (8.8). posX/posY is its centre, the box reaches halfWidth/halfHeight around it.
 * type 4 is a slowing field. Also used for the shootable trigger objects (Game.triggers).
 */
final class Rival {
    int posX, posY, velX, velY, type;
    int halfWidth, halfHeight;
    int route = -1;
    boolean live;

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

    static boolean isControlled(Actor a) {
        return false;
    }

    final void setTarget(int route) {
        this.route = route;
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
