/*
 * Holds one placed block or piece on the tile map: configure loads its type data from Game tables
 * and builds its sprite, update advances its timers, movement and breakage each frame, and paint
 * draws it relative to the camera inside the play area. Positions use 8.8 fixed point with 2560
 * units per 10-pixel cell. Unlinked units keep tileX/tileY as cell indices, while units with
 * linkedIndex >= 0 keep them already scaled and move by moveOffsetX/Y under the Animation2 at
 * Game.unitAnims[linkedIndex]. A unit writes markValue into Game.tileGrid over its footprint, and
 * other code reads those values back as indices into Game.units. When delay counts down to 0 the
 * unit breaks, clears its marks and releases its queued drop; respawn restores it, either from
 * update's timer or from a caller.
 */
import javax.microedition.lcdui.Graphics;

final class Unit {

    /**
     * Set by halt; once true, update does nothing for this unit.
     */
    boolean finished;
    int targetId;
    int pathIndex;
    /**
     * Index into Game.unitAnims. -1 means unlinked, with tile-index coordinates; any value >= 0
     * switches every position helper to fixed-point tileX/tileY plus moveOffsetX/Y.
     */
    int linkedIndex;
    /**
     * Cell in Game.tileMarks where findGridCell found this type's block of tile frames; -1 when
     * none was found, which makes paint skip the tiled body.
     */
    int row, col;
    /**
     * Respawn countdown for a broken unit, reduced by Game.frameDelta; values <= 0 mean no
     * countdown is running.
     */
    int timer;
    int typeId;
    int tileX, tileY;
    int width, height;
    int hitPoints, damage;
    /**
     * Value written into Game.tileGrid over the footprint; grid values are read back as Game.units
     * indices, so this is the unit's own index there. -1 until assigned.
     */
    int markValue;
    int moveStep;
    int targetX, targetY;
    int outerRadius;
    int pathStep;
    int pathTime;
    int drawOffset;
    int[] pathNodes;
    int radius;
    int headingDeg;
    int turnRate;
    int turnTime;
    /**
     * Fixed-point displacement of a linked unit from tileX/tileY; prevOffsetX/Y hold last frame's
     * values so update can undo a move and redo it in steps.
     */
    int moveOffsetX, moveOffsetY;
    int prevOffsetX, prevOffsetY;
    int targetOffsetX;
    int reserved;
    int categoryId;
    /**
     * Break countdown: -1 idle, > 0 counts down one per update, 0 means break now.
     */
    int delay;
    boolean visible;
    /**
     * [0] is the shape code from unitStats column 5, [1] and [2] come from columns 14 and 15, and
     * [3] from the category row of unitTypes; [0] and [3] stay -1 until loadStats runs.
     */
    int[] typeCodes = new int[4];
    boolean blocks;
    /**
     * When false, a linked unit is drawn as a single frame of animation 111 instead of its body.
     */
    boolean plain;
    Animation2 animation;
    /**
     * True for special types; their sprite is anchored at the footprint centre rather than the
     * top-left corner.
     */
    private boolean centered;
    /**
     * When set, it is advanced and painted instead of animation for unlinked units, even while
     * stunned.
     */
    Animation2 overlay;
    /**
     * Chooses the wall frame set in drawWall: frames from 0 when true, from 3 when false.
     */
    boolean forward;

    /**
     * For diagonal types, y = (slope * x >> 8) + intercept in fixed point; both stay 0 for other
     * types.
     */
    int slope;
    int intercept;
    boolean broken;
    int stepCount;
    boolean needsUpdate;
    /**
     * Counts down by frameDelta while non-zero; its ranges pick stun sprites, the break flash and
     * the automatic break delay.
     */
    int stunTimer;
    int spawnCounter;
    boolean drawsCount;
    boolean shaking;
    int flashTimer;
    boolean updatesAnim;
    /**
     * Set by setDelay, cleared by respawn; while true the icon uses group 9 and the stun handler
     * does not re-arm the delay.
     */
    boolean hasOrder;
    boolean orderLatched;
    boolean highlighted = false;

    int iconIndex = -1;
    int baseIcon;
    int displayIcon;
    boolean iconDirty;
    boolean locked;

    int mode;
    int fallState = -1;
    boolean falling, released, chasing;
    int weight;
    boolean hidden;
    int orientation;

    /**
     * One 4-byte drop record: sprite, colour and two arguments. Sprite 0 means empty, and breakUp
     * spawns the drop only when it is positive.
     */
    byte[] orderBuffer = new byte[4];

    Unit() {
    }

    Unit(int tileX, int tileY, int width, int height, int typeId) {
        this();
        configure(tileX, tileY, width, height, typeId);
    }

    /**
     * Resets every per-life field, then derives stats, sprite and diagonal line from the type; the
     * constructor calls it, and it can also recycle an instance. A negative column 8 in the type's
     * unitStats row means no sprite.
     */
    final void configure(int tileX, int tileY, int width, int height, int typeId) {
        finished = false;
        pathIndex = -1;
        targetId = -1;
        broken = false;
        stepCount = 0;
        this.needsUpdate = false;
        typeCodes[0] = -1;
        typeCodes[3] = -1;
        this.tileX = tileX;
        this.tileY = tileY;
        this.width = width;
        this.height = height;
        this.radius = 0;
        this.headingDeg = 0;
        this.turnRate = 0;
        this.turnTime = 0;
        this.typeId = typeId;
        this.targetX = 0;
        this.targetY = 0;
        this.outerRadius = 0;
        this.pathStep = 0;
        this.pathTime = 0;
        this.drawOffset = 0;
        this.pathNodes = null;
        this.shaking = false;
        this.flashTimer = 0;
        this.timer = -1;
        this.linkedIndex = -1;
        this.drawsCount = false;
        this.forward = true;
        this.stunTimer = 0;
        this.centered = false;
        this.row = -1;
        this.col = -1;
        this.spawnCounter = 0;
        // Stats, blocking and weight are taken only for a real type; weight starts equal to
        // hitPoints.
        if (this.typeId >= 0) {
            loadStats();
            blocks = computeBlocks();
            weight = hitPoints;
            orientation = typeCodes[1];
        }
        this.plain = true;
        this.mode = -1;
        moveStep = 4;
        this.delay = -1;
        this.visible = true;
        markValue = -1;
        this.updatesAnim = true;
        // Sprite group is 62 + column 8. Game.scratch passes three setup values, the first being
        // column 9 for ordinary types and 0 for special ones.
        if (Game.unitStats[this.typeId][8] >= 0) {
            if (isSpecial()) {
                this.centered = true;
                Game.scratch[0] = 0;
                Game.scratch[1] = 0;
                Game.scratch[2] = 1;
                this.animation = new Animation2((byte)1);
                this.animation.setup((byte)1, 0, 0, Game.scratch, (short)(62 + Game.unitStats[this.typeId][8]));
            } else {
                Game.scratch[0] = Game.unitStats[this.typeId][9];
                Game.scratch[1] = 0;
                Game.scratch[2] = 1;
                this.animation = new Animation2((byte)1);
                this.animation.setup((byte)1, 0, 0, Game.scratch, (short)(62 + Game.unitStats[this.typeId][8]));
            }
            // Animation positions are fixed point, a cell being 10 pixels shifted by 8. Example:
            // tileX 3 and width 2, centred, give (30 + 10) << 8 = 10240.
            if (centered) {
                this.animation.setPosition(this.tileX * 10 + this.width * 10 / 2 << 8, this.tileY * 10 + this.height * 10 / 2 << 8);
            } else {
                this.animation.setPosition(this.tileX * 10 << 8, this.tileY * 10 << 8);
            }
        }
        // Line through a diagonal of the bounding box, slope in 8.8 fixed point.
        this.slope = 0;
        this.intercept = 0;
        int px = pixelLeft();
        int py = pixelTop();
        // One cell is 2560 fixed-point units (10 pixels << 8).
        int w1 = width * 2560;
        int h1 = height * 2560;
        // Codes 6/23 and 8/25 give the top-left to bottom-right diagonal, and 7/24 and 9/26 the
        // top-right to bottom-left one, each anchored at a different corner. Example for code 6
        // with width 2, height 1: slope = (2560 << 8) / 5120 = 128, which is one half.
        switch (typeCodes[0]) {
            case 6:
            case 23:
                this.slope = (py + h1 - py << 8) / (px + w1 - px);
                this.intercept = py - (this.slope * px >> 8);
                break;

            // A negative run gives a negative slope; the intercept is taken at the top-right
            // corner (px + w1, py).
            case 7:
            case 24:
                this.slope = (py + h1 - py << 8) / (px - (px + w1));
                this.intercept = py - (this.slope * (px + w1) >> 8);
                break;

            case 8:
            case 25:
                this.slope = (py - (py + h1) << 8) / (px - (px + w1));
                this.intercept = py + h1 - (this.slope * (px + w1) >> 8);
                break;

            case 9:
            case 26:
                this.slope = (py - (py + h1) << 8) / (px + w1 - px);
                this.intercept = py + h1 - (this.slope * px >> 8);
                break;
        }
        // The icon group comes from column 5 of the current level's row, replaced by the global
        // override while one is active.
        iconIndex = Game.levelData[Game.levelIndex][5];
        displayIcon = resolveIcon(iconIndex);
        baseIcon = displayIcon;
        iconDirty = false;
        locked = false;
        hasOrder = false;
        orderLatched = false;
        this.highlighted = false;
    }

    /**
     * The category row of Game.unitTypes supplies hit points (column 1), damage (column 4) and
     * typeCodes[3]; respawn calls this again to restore hit points.
     */
    final void loadStats() {
        categoryId = Game.unitStats[typeId][3];
        hitPoints = Game.unitTypes[categoryId][1];
        damage = Game.unitTypes[categoryId][4];
        typeCodes[0] = Game.unitStats[typeId][5];
        typeCodes[1] = Game.unitStats[typeId][14];
        typeCodes[2] = Game.unitStats[typeId][15];
        typeCodes[3] = Game.unitTypes[categoryId][3];
    }

    /**
     * Scans every cell of Game.tileMarks for a non-zero mark m whose tileCodes[m - 1] equals this
     * type's code, and keeps the last match in scan order. Example: column 2 = 3 and column 1 = 2
     * give code (3 << 4) ^ 2 = 50.
     */
    final void findGridCell() {
        row = -1;
        col = -1;
        short[][] tiles = Game.tileMarks;
        byte[] codes = Game.tileCodes;
        byte low = (byte) Game.unitStats[typeId][1];
        byte code = (byte) ((Game.unitStats[typeId][2] << 4) ^ low);
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[0].length; j++) {
                // Marks are 1-based with 0 meaning empty, hence the > 0 test and the - 1; masking
                // with 0xff keeps byte sign out of the comparison.
                if ((tiles[i][j] & 0xffff) > 0 && (codes[(tiles[i][j] & 0xffff) - 1] & 0xff) == (code & 0xff)) {
                    row = i;
                    col = j;
                }
            }
        }

    }

    /**
     * Compares the fixed-point footprint with a square of side actor.scale whose corner lies
     * halfWidth above and to the left of the actor position; halfWidth is used for both axes.
     */
    final boolean overlapsBody(Actor actor) {
        int px = pixelLeft();
        int py = pixelTop();
        int wPx = width * 2560;
        int hPx = height * 2560;
        int left = actor.posX - actor.halfWidth;
        int top = actor.posY - actor.halfWidth;
        return Game.rectHit(px, py, wPx, hPx, left, top, actor.scale, actor.scale);
    }

    /**
     * Converts heading + 20 and heading - 20 degrees to 4096ths of a turn and asks Game.inRange
     * about the actor's velocity angle; the second bound is shifted by 2048, half a turn. Example
     * heading 90: bounds 1251 and 796 + 2048 = 2844.
     */
    public static boolean isInFieldOfView(int heading, Actor actor) {
        return Game.inRange(Game.angleOf(actor.velX, actor.velY), (heading + 20 << 12) / 360, (heading - 20 << 12) / 360 + 2048);
    }

    /**
     * Returns 1 when the actor is nearer to (targetX, targetY) than the distance Game.radiusFor
     * gives, otherwise 2.
     */
    public final int classifyTarget(Actor actor) {
        // outerRadius less half a cell (1280); the same radius is passed twice to radiusFor.
        int radius = outerRadius - 1280;
        if (Game.vecLength(actor.posX - targetX, actor.posY - targetY) < Game.radiusFor(radius, radius)) {
            return 1;
        }
        return 2;
    }

    /**
     * Writes value over the footprint, reading tileX/tileY as cell indices; cells beyond the
     * grid's right or bottom edge are skipped, and a null grid is ignored.
     */
    final void markTiles(short[][] grid, int value) {
        if (grid == null) {
            return;
        }
        for (int dx = 0; dx < width; dx++) {
            for (int dy = 0; dy < height; dy++) {
                if (tileX + dx >= grid.length || tileY + dy >= grid[0].length) {
                    continue;
                }
                // Type 11 only marks its outline
                if (typeCodes[0] == 11 && dx != 0 && dx != width - 1 && dy != 0 && dy != height - 1) {
                    continue;
                }
                grid[tileX + dx][tileY + dy] = (short) value;
            }
        }

    }

    /**
     * With value -1 it clears the cells holding markValue; with any other value it fills only
     * empty (-1) cells, so marks of other units are never overwritten.
     */
    final void replaceMarks(short[][] grid, int value) {
        if (grid == null) {
            return;
        }
        for (int x = tileX; x < tileX + width; x++) {
            for (int y = tileY; y < tileY + height; y++) {
                if (x >= grid.length || y >= grid[0].length) {
                    continue;
                }
                // && binds tighter than ||, so this reads (value == -1 && cell == markValue) ||
                // cell == -1.
                if (value == -1 && grid[x][y] == markValue || grid[x][y] == -1) {
                    grid[x][y] = (short) value;
                }
            }

        }

    }

    /**
     * Breaks the unit once: counts it, plays break effects at its fixed-point centre and releases
     * its queued drop.
     */
    private void breakUp() {
        // broken makes breakUp a one-shot until respawn clears it; brokenCount counts
        // first-time breaks only.
        if (broken) {
            return;
        }
        broken = true;
        Game.brokenCount++;
        // Breakable vehicles leave the progress count while broken; respawn adds them back.
        if (Vehicle.isBreakable(this)) {
            Game.progressCount--;
        }
        // Centre of an unlinked footprint: width >> 1 cells, plus half a cell (1280) when the size
        // is odd. Example width 3: (tileX + 1) * 2560 + 1280 = tileX * 2560 + 3840.
        int x = (tileX + (width >> 1)) * 2560;
        int y = (tileY + (height >> 1)) * 2560;
        // Linked units already hold fixed-point tileX/tileY, so their centre is position plus
        // offset plus half the scaled size.
        if (linkedIndex >= 0) {
            x = tileX + moveOffsetX + (width * 2560 >> 1);
            y = tileY + moveOffsetY + (height * 2560 >> 1);
        }
        if (linkedIndex < 0 && (width & 1) != 0) {
            x += 1280;
        }
        if (linkedIndex < 0 && (height & 1) != 0) {
            y += 1280;
        }
        // A stun that has run down to 1600 or less when the unit breaks adds sound 37 and a flash.
        if (stunTimer != 0 && stunTimer <= 1600) {
            Game.playSound(37);
            Game.addFlash(x, y);
        }
        // Type 2 also stops the sound loop keyed by markValue and spawns effect 57.
        if (typeCodes[0] == 2) {
            Game.stopLoop(markValue);
            Game.playSound(37);
            Game.spawnEffect(57, 0, 0, x, y);
        }
        if (isSpecial()) {
            Game.spawnEffect(57, 0, 0, x, y);
        }
        // Drops are produced only for visible units.
        if (visible) {
            int y2 = y;
            int x2 = x;
            Unit self = this;
            // The bonus depends on the counted cells, either the whole footprint or, for type 11,
            // only its outline. 14 or more gives drop 1, 12+ drop 4, 10+ drop 3, 8+ drop 8, and
            // fewer gives none. Example: a 4x3 block counts 12 and gets drop 4.
            if (self.drawsCount) {
                Unit counted = self;
                int n = 0;
                for (int dy = 0; dy < counted.width; dy++) {
                    for (int dx = 0; dx < counted.height; dx++) {
                        if (counted.typeCodes[0] != 11 || dx <= 0 || dx >= counted.height - 1 || dy <= 0 || dy >= counted.width - 1) {
                            n++;
                        }
                    }

                }

                if (n >= 14) {
                    Game.spawnBonusDrop(1, x2, y2, Game.defaultColor);
                } else if (n >= 12) {
                    Game.spawnBonusDrop(4, x2, y2, Game.defaultColor);
                } else if (n >= 10) {
                    Game.spawnBonusDrop(3, x2, y2, Game.defaultColor);
                } else if (n >= 8) {
                    Game.spawnBonusDrop(8, x2, y2, Game.defaultColor);
                }
            }
            int drawY = y2;
            int drawX = x2;
            Unit source = self;
            // The record in orderBuffer supplies sprite, colour and two arguments; in game state 0
            // the default colour replaces the stored one.
            int color = source.orderBuffer[1];
            if (Game.gameState == 0) {
                color = Game.defaultColor;
            }
            if (source.orderBuffer[0] > 0) {
                Game.spawnDrop(source.orderBuffer[0], drawX, drawY, color, source.orderBuffer[2], source.orderBuffer[3]);
            }
        }
        // visible is restored after the break, so a caller that hid the unit hides only this
        // single break.
        visible = true;
    }

    /**
     * A broken unit always counts as destroyed; otherwise the answer depends on delay and on the
     * current game state.
     */
    final boolean isDestroyed() {
        byte state;
        // In the listed states, an unbroken unit counts as destroyed only once delay reaches 0.
        // In any other state, any non-negative delay is enough.
        if ((state = Game.gameState) == 3 || state == 8 || state == 1 || state == 4 || state == 6 || state == 0) {
            if (!broken && delay != 0) {
                return false;
            }
        } else if (!broken && delay < 0) {
            return false;
        }
        return true;
    }

    /**
     * Removes this unit's value from Game.tileGrid. Type 30 units may share cells, so after
     * clearing, each surviving type-30 neighbour in a ring one cell wider refills the cells that
     * became empty.
     */
    final void clearMarks() {
        short[][] grid = Game.tileGrid;
        if (typeCodes[0] == 30) {
            replaceMarks(grid, -1);
            short[][] marks = grid;
            Unit unit = this;
            int startX = unit.tileX - 1;
            int endX = unit.tileX + unit.width + 1;
            int startY = unit.tileY - 1;
            int endY = unit.tileY + unit.height + 1;
            // The ring reaches one cell before and one cell after the footprint on each axis and
            // is clipped to the grid.
            for (int gx = startX; gx < endX; gx++) {
                if (gx < 0 || gx >= marks.length) {
                    continue;
                }
                for (int gy = startY; gy < endY; gy++) {
                    if (gy < 0 || gy >= marks[0].length || marks[gx][gy] == -1 || marks[gx][gy] == unit.markValue) {
                        continue;
                    }
                    Unit other = Game.units[marks[gx][gy]];
                    // Only neighbours that are not destroyed re-mark, and replaceMarks with their
                    // own value touches only empty cells.
                    if (other != null && !other.isDestroyed() && other.typeCodes[0] == 30) {
                        other.replaceMarks(marks, other.markValue);
                    }
                }

            }

            return;
        }
        // Other types clear with a full-grid scan for markValue, which also removes marks outside
        // the current footprint.
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                if (grid[i][j] == markValue) {
                    grid[i][j] = -1;
                }
            }

        }

    }

    /**
     * Type 22 draws nothing. Screen position is the fixed-point position shifted to pixels, minus
     * the camera, plus a 5-pixel left margin and a 48-pixel top offset; drawing is clipped to the
     * 240x384 area below that offset.
     */
    final void paint(Graphics graphics) {
        if (typeCodes[0] == 22) {
            return;
        }
        graphics.setClip(0, 48, 240, 384);
        if (linkedIndex >= 0) {
            // A non-plain linked unit shows frame 6 of animation 111, or frame 7 once its top
            // passes 10240 (40 pixels).
            if (!plain) {
                int frame = 6;
                if (pixelTop() > 10240) {
                    frame = 7;
                }
                Game.animations[111].drawFrame(graphics, frame, (pixelLeft() >> 8) - (Game.cameraX >> 8) + 5, (pixelTop() >> 8) - (Game.cameraY >> 8) + 48, 0, 0, 0);
                return;
            }
            // A linked unit whose delay is 0 draws nothing this frame.
            if (delay != 0) {
                if (typeCodes[0] == 19) {
                    drawWall(graphics, 5 + (tileX + moveOffsetX >> 8) - (Game.cameraX >> 8), 48 + (tileY + moveOffsetY >> 8) - (Game.cameraY >> 8));
                    return;
                }
                if (typeCodes[0] == 30) {
                    drawIcon(graphics, (targetX + moveOffsetX >> 8) - (Game.cameraX >> 8) + 5, (targetY + moveOffsetY >> 8) - (Game.cameraY >> 8) + 48);
                    return;
                }
                int drawX = 5 + (tileX + moveOffsetX >> 8) - (Game.cameraX >> 8);
                int drawY = 48 + (tileY + moveOffsetY >> 8) - (Game.cameraY >> 8);
                if (typeCodes[0] != 30) {
                    Game.activeAnim = Game.animations[50];
                    // Group 9 shows a pending order or a running flash; otherwise the unit's icon
                    // group is used, both subject to the global override.
                    if (!hasOrder && flashTimer <= 0) {
                        Game.activeAnim.setGroup(resolveIcon(iconIndex));
                    } else {
                        Game.activeAnim.setGroup(resolveIcon(9));
                    }
                    // Shaking moves the draw by Game.randomBelow(3) - 1 on each axis, and lasts
                    // one paint because the flag is cleared here.
                    if (shaking) {
                        drawX--;
                        drawX += Game.randomBelow(3);
                        drawY--;
                        drawY += Game.randomBelow(3);
                        shaking = false;
                    }
                    // A stun between 1250 and 2250 (exclusive) switches to animation 52; other
                    // stun values keep animation 50 with group 9.
                    if (stunTimer != 0) {
                        if (stunTimer < 2250 && stunTimer > 1250) {
                            Game.activeAnim = Game.animations[52];
                        } else {
                            Game.activeAnim.setGroup(resolveIcon(9));
                        }
                    }
                    // The body is built from frames listed in Game.tileMarks starting at (row,
                    // col) from findGridCell; each mark minus 1 is a frame index, and row < 0
                    // skips the body.
                    int bodyCode = Game.unitStats[typeId][1];
                    int colorCode = Game.unitStats[typeId][2];
                    int unitWidth = width;
                    int unitHeight = height;
                    int unitRow = row;
                    int unitCol = col;
                    int row = unitRow;
                    int y = drawY;
                    int x = drawX;
                    short[][] grid = Game.tileMarks;
                    if (row >= 0) {
                        // Colour codes 7-10 combined with body codes 1-4, 7 or 9 draw a two-cell
                        // piece; every other combination uses the nine-slice layout.
                        switch (colorCode) {
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                switch (bodyCode) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 7:
                                    case 9:
                                        // Two-tile piece, laid out horizontally or vertically
                                        if (unitWidth > 1) {
                                            Game.activeAnim.drawFrame(graphics, grid[row][unitCol] - 1, x, y, 0, 0, 0);
                                            Game.activeAnim.drawFrame(graphics, grid[row + 1][unitCol] - 1, x + 10, y, 0, 0, 0);
                                        } else {
                                            Game.activeAnim.drawFrame(graphics, grid[row][unitCol] - 1, x, y, 0, 0, 0);
                                            Game.activeAnim.drawFrame(graphics, grid[row][unitCol + 1] - 1, x, y + 10, 0, 0, 0);
                                        }
                                        break;

                                    default:
                                        // Nine-slice: the first, middle and last cells of each
                                        // axis map to offsets 0, 1 and 2 inside a 3x3 block of
                                        // tileMarks. Example: width 4 uses offsets 0, 1, 1, 2.
                                        // Zero marks are skipped.
                                        for (int rowIdx = 0; rowIdx < unitWidth; rowIdx++) {
                                            for (int colIdx = 0; colIdx < unitHeight; colIdx++) {
                                                int rowType;
                                                if (rowIdx == 0) {
                                                    rowType = 0;
                                                } else if (rowIdx == unitWidth - 1) {
                                                    rowType = 2;
                                                } else {
                                                    rowType = 1;
                                                }
                                                int colType;
                                                if (colIdx == 0) {
                                                    colType = 0;
                                                } else if (colIdx == unitHeight - 1) {
                                                    colType = 2;
                                                } else {
                                                    colType = 1;
                                                }
                                                if (grid[row + rowType][unitCol + colType] > 0) {
                                                    Game.activeAnim.drawFrame(graphics, grid[row + rowType][unitCol + colType] - 1, x + rowIdx * 10, y + colIdx * 10, 0, 0, 0);
                                                }
                                            }
                                        }
                                        break;
                                }
                                break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            default:
                                // Same nine-slice drawing for the remaining colour codes.
                                for (int rowIdx = 0; rowIdx < unitWidth; rowIdx++) {
                                    for (int colIdx = 0; colIdx < unitHeight; colIdx++) {
                                        int rowType;
                                        if (rowIdx == 0) {
                                            rowType = 0;
                                        } else if (rowIdx == unitWidth - 1) {
                                            rowType = 2;
                                        } else {
                                            rowType = 1;
                                        }
                                        int colType;
                                        if (colIdx == 0) {
                                            colType = 0;
                                        } else if (colIdx == unitHeight - 1) {
                                            colType = 2;
                                        } else {
                                            colType = 1;
                                        }
                                        if (grid[row + rowType][unitCol + colType] > 0) {
                                            Game.activeAnim.drawFrame(graphics, grid[row + rowType][unitCol + colType] - 1, x + rowIdx * 10, y + colIdx * 10, 0, 0, 0);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
                // The sprite follows the moving position, centred for special types, and is hidden
                // while stunned.
                if (animation != null) {
                    if (centered) {
                        animation.setPosition(tileX + moveOffsetX + (width * 2560 >> 1), tileY + (height * 2560 >> 1) + moveOffsetY);
                    } else {
                        animation.setPosition(tileX + moveOffsetX, tileY + moveOffsetY);
                    }
                    if (stunTimer == 0) {
                        animation.paint(graphics);
                        return;
                    }
                }
            }
            return;
        }
        // Unlinked units draw at their cell position: a wall first, then overlay in preference to
        // animation. The overlay is drawn even while stunned.
        if (typeCodes[0] == 19) {
            drawWall(graphics, tileX * 10 + 5 - (Game.cameraX >> 8), tileY * 10 + 48 - (Game.cameraY >> 8));
        }
        if (overlay != null) {
            overlay.paint(graphics);
        } else if (animation != null && stunTimer == 0) {
            animation.paint(graphics);
        }
    }

    /**
     * Draws a one-cell-thick wall from animation 71, along x unless height exceeds width. Frame =
     * start + edge, where start is 0 (forward) or 3 (backward) plus 6 for vertical walls, and edge
     * is 0 at the first cell, 2 at the last and 1 between. Example: forward, width 1, height 3
     * gives frames 6, 7, 8 going down; a single cell uses only edge 0.
     */
    private void drawWall(Graphics graphics, int x, int y) {
        int start = 0;
        int axis = 1;
        int count = width;
        if (!forward) {
            start = 3;
        }
        if (height > width) {
            count = height;
            axis = 0;
            start += 6;
        }
        for (int idx = 0; idx < count; idx++) {
            int edge;
            if (idx == 0) {
                edge = 0;
            } else if (idx == count - 1) {
                edge = 2;
            } else {
                edge = 1;
            }
            Game.animations[71].drawFrame(graphics, start + edge, x + axis * idx * 10, y + (1 - axis) * idx * 10, 0, 0, 0);
        }

    }

    /**
     * Draws frame drawOffset from animation 51, choosing the group as paint does; while stunned it
     * draws the same frame from animation 53, and category 4 shifts the frame by 40. The group is
     * set on the shared animation 51, so the last caller's group stays in effect.
     */
    final void drawIcon(Graphics graphics, int x, int y) {
        if (!hasOrder && flashTimer <= 0) {
            Game.animations[51].setGroup(resolveIcon(iconIndex));
        } else {
            Game.animations[51].setGroup(resolveIcon(9));
        }
        int frame = drawOffset;
        if (stunTimer != 0) {
            Game.animations[53].drawFrame(graphics, frame, x, y, 0, 0, 0);
            return;
        }
        if (categoryId == 4) {
            frame += 40;
        }
        Game.animations[51].drawFrame(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Returns Game's override value while one is active, otherwise the given group.
     */
    static int resolveIcon(int fallback) {
        if (Game.useOverride()) {
            return Game.overrideValue();
        }
        return fallback;
    }

    /**
     * Per-frame step. Broken units only run their respawn countdown, and categories 12 and 13 stop
     * after that check. The rest tick stun and delay; then linked units move and collide while
     * unlinked ones animate, and either kind breaks when delay reaches 0.
     */
    final void update() {
        if (finished) {
            return;
        }
        if (broken) {
            Unit self = this;
            boolean doRespawn = false;
            // A non-positive timer means no countdown is running, so a broken unit just waits.
            if (self.timer <= 0) {
            } else {
                self.timer -= Game.frameDelta;
                // When the countdown expires, category 15 respawns only if at least 5 other
                // unbroken, unlinked category-15 units overlap or touch it. With fewer it sets
                // needsUpdate and stays broken, since timer is now <= 0.
                if (self.timer <= 0) {
                    if (self.categoryId == 15) {
                        Unit owner = self;
                        int n = 0;
                        int myX = owner.tileX;
                        int myY = owner.tileY;
                        int myW = owner.width;
                        int myH = owner.height;
                        int myRight = myX + myW;
                        int myBottom = myY + myH;
                        // Count overlapping unbroken units of the same category
                        for (int idx = 0; idx < Game.unitCount; idx++) {
                            Unit other;
                            if ((other = Game.units[idx]) == null || other == owner || other.linkedIndex >= 0 || other.categoryId != 15 || other.broken) {
                                continue;
                            }
                            int oLeft = other.tileX;
                            int oTop = other.tileY;
                            int oW = other.width;
                            int oH = other.height;
                            int oRight = oLeft + oW;
                            int oBottom = oTop + oH;
                            // The larger left edge minus the smaller right edge is > 0 only when
                            // there is a gap, so units sharing an edge count. Example: 0..2
                            // against 2..4 gives 2 - 2 = 0, which is counted.
                            if (((myX < oLeft ? oLeft : myX) - (myRight < oRight ? myRight : oRight)) > 0 || ((myY < oTop ? oTop : myY) - (myBottom < oBottom ? myBottom : oBottom)) > 0) {
                                continue;
                            }
                            n++;
                        }

                        if (n < 5) {
                            self.needsUpdate = true;
                            doRespawn = false;
                        } else {
                            doRespawn = true;
                        }
                    } else {
                        doRespawn = true;
                    }
                }
            }
            if (doRespawn) {
                respawn();
            }
            return;
        }
        if (categoryId == 12 || categoryId == 13) {
            return;
        }
        if (stunTimer != 0) {
            stunTimer -= Game.frameDelta;
            // This condition reduces to stunTimer < 1250; because setDelay sets hasOrder, the
            // 3-frame break delay is armed only once.
            if ((1250 > stunTimer || stunTimer > 2250) && stunTimer < 1250 && !hasOrder) {
                setDelay(3);
            }
        }
        if (delay > 0) {
            // A delay of -1 means it is not counting down; it stops at 0, which triggers
            // the break below.
            delay--;
        }
        if (linkedIndex >= 0) {
            prevOffsetX = moveOffsetX;
            prevOffsetY = moveOffsetY;
            Animation2 unitAnim;
            // In game state 2, a linked unit whose animation is in mode 3 ends the round once its
            // fixed-point tileY passes the bottom limit: max(map height in pixels, 384) minus 41
            // pixels, minus two cells. Example: 30 rows gives 384, so (343 << 8) - 5120 = 82688.
            if ((unitAnim = Game.unitAnims[linkedIndex]).params[0] == 3 && tileY > (((Game.mapTilesH * 10 < 384 ? 384 : Game.mapTilesH * 10) - 10 - 6 - 25) << 8) - 5120 && Game.gameState == 2) {
                Game.endRound();
            }
            if (updatesAnim) {
                unitAnim.applyPhysics(this);
            }
            // Parameter 19 of the linked animation decides whether a break also sets needsUpdate.
            if (delay == 0) {
                breakUp();
                if (unitAnim.params[19] == 1) {
                    needsUpdate = true;
                }
            }
            if (animation != null) {
                animation.updateCell();
            }
            Animation2 linkedAnim;
            // With parameter 16 set and the animation in mode 0 or 1, the move just applied is
            // redone against the actors. The unit returns to last frame's offset, and an actor
            // overlap there sets parameter 14 and leaves the unit in place.
            if ((linkedAnim = Game.unitAnims[linkedIndex]) != null && linkedAnim.params[16] == 1) {
                int startX = prevOffsetX;
                int startY = prevOffsetY;
                Unit mover = this;
                int mode;
                if (Game.actorCount > 0 && ((mode = Game.unitAnims[mover.linkedIndex].params[0]) == 0 || mode == 1)) {
                    int dxMove = mover.moveOffsetX - startX;
                    int dyMove = mover.moveOffsetY - startY;
                    int movedX = 0;
                    int movedY = 0;
                    mover.moveOffsetX = startX;
                    mover.moveOffsetY = startY;
                    int actorIdx = 0;
                    boolean blocked = false;
                    for (; actorIdx < Game.actorCount; actorIdx++) {
                        if (!mover.overlapsBody(Game.actors[actorIdx])) {
                            continue;
                        }
                        Game.unitAnims[mover.linkedIndex].params[14] = 1;
                        blocked = true;
                        break;
                    }

                    if (!blocked) {
                        // Move in steps of at most one tile so no actor is skipped over
                        int steps = (dxMove / 2560 >= 0 ? dxMove / 2560 : -(dxMove / 2560)) + 1;
                        int stepsY = (dyMove / 2560 >= 0 ? dyMove / 2560 : -(dyMove / 2560)) + 1;
                        if (steps < stepsY) {
                            steps = stepsY;
                        }
                        int stepX = dxMove / steps;
                        int stepY = dyMove / steps;
                        // Stops at the first step that overlaps an actor, leaving the unit at that
                        // step's position and setting parameter 14.
                        for (int step = 0; step < steps && !blocked; step++) {
                            mover.moveOffsetX += stepX;
                            mover.moveOffsetY += stepY;
                            movedX += stepX;
                            movedY += stepY;
                            for (int n = 0; n < Game.actorCount; n++) {
                                if (!mover.overlapsBody(Game.actors[n])) {
                                    continue;
                                }
                                Game.unitAnims[mover.linkedIndex].params[14] = 1;
                                blocked = true;
                                break;
                            }
                        }

                        // Adds any remainder left by integer division, then checks overlap once
                        // more.
                        if (!blocked && (dxMove != movedX || dyMove != movedY)) {
                            mover.moveOffsetX += dxMove - movedX;
                            mover.moveOffsetY += dyMove - movedY;
                            for (int n = 0; n < Game.actorCount; n++) {
                                if (!mover.overlapsBody(Game.actors[n])) {
                                    continue;
                                }
                                Game.unitAnims[mover.linkedIndex].params[14] = 1;
                                blocked = true;
                                break;
                            }

                        }
                    }
                }
                Animation2 contactAnim;
                // Contact damage runs when parameter 21 is set and the animation is in mode 2, 4,
                // 6 or 8, or the unit is displaced from its start.
                if ((contactAnim = Game.unitAnims[mover.linkedIndex]).params[21] == 1 && (Game.unitAnims[mover.linkedIndex].params[0] == 2 || Game.unitAnims[mover.linkedIndex].params[0] == 4 || Game.unitAnims[mover.linkedIndex].params[0] == 6 || Game.unitAnims[mover.linkedIndex].params[0] == 8 || mover.moveOffsetX != 0 || mover.moveOffsetY != 0)) {
                    int m = (contactAnim = Game.unitAnims[mover.linkedIndex]).params[0];
                    // Cells covered by the moved footprint; the - 1 keeps an exact right or bottom
                    // edge out of the next cell. Example: left 5120 with width 1 spans only cell
                    // 2.
                    int minX = (mover.tileX + mover.moveOffsetX) / 2560;
                    int minY = (mover.tileY + mover.moveOffsetY) / 2560;
                    int maxX = (mover.tileX + mover.moveOffsetX + (mover.width * 2560) - 1) / 2560;
                    int maxY = (mover.tileY + mover.moveOffsetY + (mover.height * 2560) - 1) / 2560;
                    for (int gx = minX; gx <= maxX; gx++) {
                        for (int gy = minY; gy <= maxY; gy++) {
                            short unitIndex;
                            if (gx < 0 || gx >= Game.tileGrid.length || gy < 0 || gy >= Game.tileGrid[0].length || (unitIndex = Game.tileGrid[gx][gy]) < 0) {
                                continue;
                            }
                            Unit adj = Game.units[unitIndex];
                            // Mode 8 deals no damage; types 30 and 31 are hit only in mode 6;
                            // linked units, finished units and units with any delay other than -1
                            // are skipped.
                            if (m == 8 || adj == null || adj.finished || adj.typeCodes[0] == 30 && m != 6 || adj.typeCodes[0] == 31 && m != 6 || adj.delay != -1 || adj.linkedIndex >= 0) {
                                continue;
                            }
                            // Damage is mutual: each side takes the other's damage value.
                            Game.damageUnit(mover.markValue, null, adj.damage, 5);
                            Game.damageUnit(unitIndex, null, mover.damage, 5);
                        }

                    }

                    // An escort animation also lets every other linked animation test a hit
                    // against this unit.
                    if (Game.unitAnims[mover.linkedIndex].isEscort()) {
                        for (int idx = 0; idx < Game.entityCount; idx++) {
                            if (idx == mover.linkedIndex || Game.unitAnims[idx] == null) {
                                continue;
                            }
                            Game.unitAnims[idx].tryHit(mover);
                        }

                    }
                }
            }
            return;
        }
        // Unlinked units advance overlay or animation, not both.
        if (overlay != null) {
            overlay.updateCell();
        } else if (animation != null) {
            animation.updateCell();
        }
        if (delay == 0) {
            // The order matters: tiles are claimed and the unit broken before
            // clearMarks removes its placement marks from tileGrid.
            claimTiles();
            if (categoryId == 15) {
                // Category 15 breaks with a 1000 countdown; when it expires, update runs the
                // neighbor check above.
                timer = 1000;
            } else {
                needsUpdate = true;
            }
            breakUp();
            clearMarks();
        }
    }

    /**
     * True for categories 8, 9 and 12, type 3 and types 15-18.
     */
    final boolean isFortified() {
        if (categoryId == 8 || categoryId == 9 || typeCodes[0] == 3 || categoryId == 12) {
            return true;
        }
        switch (typeCodes[0]) {
            case 15:
            case 16:
            case 17:
            case 18:
                return true;
        }
        return false;
    }

    /**
     * Fixed-point footprint edges. Unlinked units convert cell indices at 2560 per cell (tileY 3
     * gives 7680); linked units already hold fixed-point tileX/tileY and add the movement offset.
     */
    final int pixelTop() {
        if (linkedIndex >= 0) {
            return tileY + moveOffsetY;
        } else {
            return tileY * 2560;
        }
    }

    /**
     * Right and bottom edges are exclusive: the left or top edge plus the full scaled size.
     */
    final int pixelRight() {
        if (linkedIndex >= 0) {
            return tileX + width * 2560 + moveOffsetX;
        } else {
            return (tileX + width) * 2560;
        }
    }

    final int pixelBottom() {
        if (linkedIndex >= 0) {
            return tileY + height * 2560 + moveOffsetY;
        } else {
            return (tileY + height) * 2560;
        }
    }

    final int pixelLeft() {
        if (linkedIndex >= 0) {
            return tileX + moveOffsetX;
        } else {
            return tileX * 2560;
        }
    }

    /**
     * Categories 8, 9 and 12 and type 22 do not block, but type 19 always blocks, whatever its
     * category.
     */
    final boolean computeBlocks() {
        boolean result = true;
        if (categoryId == 8 || categoryId == 9 || categoryId == 12) {
            result = false;
        }
        if (typeCodes[0] == 22) {
            result = false;
        }
        if (typeCodes[0] == 19) {
            result = true;
        }
        return result;
    }

    /**
     * Types 20 and 31 get a centred sprite and effect 57 when they break.
     */
    final boolean isSpecial() {
        return typeCodes[0] == 20 || typeCodes[0] == 31;
    }

    final boolean isRanged() {
        return typeCodes[0] == 4 || typeCodes[0] == 5 || typeCodes[0] == 27 || typeCodes[0] == 28;
    }

    /**
     * These are the same eight codes for which configure computes slope and intercept.
     */
    final boolean isDiagonal() {
        return typeCodes[0] == 23 || typeCodes[0] == 6 || typeCodes[0] == 7 || typeCodes[0] == 24 || typeCodes[0] == 25 || typeCodes[0] == 8 || typeCodes[0] == 9 || typeCodes[0] == 26;
    }

    /**
     * Uses the same test as update before pushing against actors: the linked animation exists and
     * has parameter 16 set.
     */
    final boolean isLinkedAndActive() {
        return linkedIndex >= 0 && Game.unitAnims[linkedIndex] != null && Game.unitAnims[linkedIndex].params[16] == 1;
    }

    /**
     * Scales cell indices to fixed point in place; the position helpers for linked units read
     * tileX/tileY in this form, and a second call would scale them again.
     */
    final void toPixels() {
        tileX *= 2560;
        tileY *= 2560;
    }

    /**
     * Heading is stored in degrees; (headingDeg << 12) / 360 turns 180 degrees into 2048.
     */
    final void setTurnTarget(int radius, int rate, int time) {
        this.radius = radius;
        // The turn direction follows the sign of cosOf(heading), with heading converted from
        // degrees to 4096ths of a turn.
        turnRate = (Game.cosOf((headingDeg << 12) / 360) >= 0 ? 1 : -1) * rate;
        turnTime = time;
    }

    /**
     * Sets flashTimer to 58; respawn sets 400. While it is positive, paint and drawIcon use group
     * 9.
     */
    public final void startFlash() {
        flashTimer = 58;
    }

    final void flash() {
        startFlash();
    }

    /**
     * Stops all further updates.
     */
    final void halt() {
        finished = true;
    }

    final boolean isLocked() {
        return locked;
    }

    /**
     * Undoes a break: restores hit points through loadStats, clears order and stun, sets delay
     * back to -1 (idle) and starts a 400 flash.
     */
    final void respawn() {
        broken = false;
        if (Vehicle.isBreakable(this)) {
            Game.progressCount++;
        }
        delay = -1;
        flashTimer = 400;
        loadStats();
        hasOrder = false;
        stunTimer = 0;
        forward = true;
        if (linkedIndex >= 0) {
            return;
        } else {
            // Unlinked units re-mark their tiles in tileGrid with their own index.
            markTiles(Game.tileGrid, markValue);
            return;
        }
    }

    /**
     * Arms the break countdown and records that an order was given; hasOrder keeps the icon on
     * group 9 until respawn.
     */
    final void setDelay(int value) {
        delay = value;
        hasOrder = true;
        orderLatched = true;
    }

    /**
     * Passes the footprint in pixels to Game.markRect as left, top and size minus one. Example:
     * tileX 2 and width 2 give x 20 and extent 19. Linked units claim nothing.
     */
    final void claimTiles() {
        if (linkedIndex >= 0) {
            return;
        } else {
            int pxTile = pixelLeft() >> 8;
            int pyTile = pixelTop() >> 8;
            int tw = (width * 2560 >> 8) - 1;
            int th = (height * 2560 >> 8) - 1;
            Game.markRect(pxTile, pyTile, tw, th);
            return;
        }
    }

    /**
     * Tests the camera rectangle of viewW by viewH against the fixed-point footprint.
     */
    final boolean isOnScreen() {
        int vx = Game.cameraX;
        int vy = Game.cameraY;
        int px = pixelLeft();
        int py = pixelTop();
        int wPx = width * 2560;
        int hPx = height * 2560;
        return Game.rectHit(vx, vy, Game.viewW, Game.viewH, px, py, wPx, hPx);
    }

    /**
     * Queues a drop with arguments 0 and 1.
     */
    final void queueOrder(int sprite, int color) {
        queueOrderSlot(sprite, color, 0, 1);
    }

    /**
     * The loop checks only slot 0: it writes the four bytes there when byte 0 is empty and leaves
     * an existing record untouched. Values are truncated to bytes.
     */
    final void queueOrderSlot(int sprite, int color, int argA, int argB) {
        for (int slot = 0; slot < 1; slot++) {
            if (orderBuffer[slot] != 0) {
                continue;
            }
            orderBuffer[slot] = (byte) sprite;
            orderBuffer[slot + 1] = (byte) color;
            orderBuffer[slot + 2] = (byte) argA;
            orderBuffer[slot + 3] = (byte) argB;
            break;
        }

    }

    /**
     * Overwrites the record at slot * 4; the 4-byte buffer holds only slot 0.
     */
    final void setOrderSlot(int slot, int sprite, int color, int argA, int argB) {
        int base = slot << 2;
        orderBuffer[base] = (byte) sprite;
        orderBuffer[base + 1] = (byte) color;
        orderBuffer[base + 2] = (byte) argA;
        orderBuffer[base + 3] = (byte) argB;
    }

    /**
     * Overwrites slot 0 with a random sprite from Game.orderTable, the default colour and
     * arguments 0 and 1.
     */
    final void setRandomOrder() {
        setOrderSlot(0, Game.orderTable[Game.randomBelow(Game.orderTable.length)], Game.defaultColor, 0, 1);
    }
}
