/*
 * Runs several kinds of game object in one class. The type byte given to a constructor picks a
 * kind and sizes the shared int array params, and setup copies the caller's values into that
 * kind's params slots. Per-kind frame methods then rewrite params: update for kind 2, tickLifetime
 * for kind 3, updateShot for kind 4, runBehavior for kind 9, the member-group methods for kind 10,
 * tick for kind 11 and updateActions for kind 12. Most kinds draw through a MediaEngine that
 * placeOn binds to one of Game.animations. Static factories stage kind-10 values in Game.scratch
 * through initUnit before creation.
 */
import javax.microedition.lcdui.Graphics;

final class Animation2 {

    /**
     * Kind of object, copied from the type byte by setup and used by play to choose its action.
     * The one-argument constructor leaves it at 0 because it never calls setup. updateCell,
     * tickLifetime and updateShot set it to 0 when the object ends, so 0 marks an ended object.
     */
    byte state;
    /**
     * World position in 8-bit fixed point (256 units per pixel), -1 until setup runs. Kind-3
     * labels without the world flag params[11] keep screen pixels here instead. Kind-9 hazards
     * keep their live position in params[0] and params[1] and copy it here only when painted.
     */
    int posX, posY;
    /**
     * Per-kind values. The constructor fixes the length, so each kind may only touch the indices
     * its case allocates. Kinds that the constructor switch does not list leave it null.
     */
    int[] params;

    /**
     * Member unit ids, indexes into Game.units, with -1 for a free cell. Kind 10 sizes it to the
     * capacity params[6] in setup. Kind-12 sub-type 0 gets 550 cells from resetZone and fills them
     * from index 1 during its scan.
     */
    int[] slots;
    /**
     * Occupancy map built by buildGrid from the member positions. Each cell holds the id of the
     * unit covering it, or -1. The first index spans each unit's width and the second spans its
     * height. reactToHit and pushNeighbours read it for type-1 groups.
     */
    short[][] grid;
    /**
     * cellX and cellY copy animator.trackIndex and trackOffset after every track change, and
     * advanceIfDifferent and retreatIfDifferent compare against cellX. flags is swapped into
     * animator.flags only for the length of a drawAt or refresh call.
     */
    int cellX, cellY, flags;
    /**
     * Actor tied to this object. Kind 2 takes it from Game.findTargetBall and chases it. Kind-12
     * sub-type 6 stores the actor it caught and pins it there until launchHeld. It is stored as
     * Object and cast back to Actor by its readers.
     */
    Object target;
    /**
     * Animation bound by placeOn. drawAt draws nothing while this is null, and advanceIndex and
     * retreat ignore requests made without it.
     */
    Animation map;
    /**
     * Group index set on the animator's source before each drawAt or refresh, so objects that
     * share one Animation still draw their own group.
     */
    int frame = 0;
    /**
     * refresh calls Game.setRenderEffect and clears Painter.renderFlags bits only while this is 0
     * or more. It starts at -1.
     */
    private int effectId = -1;
    /**
     * Created only for the kinds and sprite indices the constructors select. Kind 3 never gets
     * one, and neither does kind 12 from the one-argument constructor. The five-argument
     * constructor skips it for kinds 4, 9, 10, 11 and 12 when spriteIndex is -1 or 0.
     */
    MediaEngine animator;
    private boolean paused;
    /**
     * Shared four-int buffer: frameBounds returns it and syncFromMap writes it. A caller must copy
     * the values before any instance makes another such call.
     */
    private static int[] tmpRect = new int[4];

    /**
     * Text table indexed by a kind-3 label's params[0]. setup measures the entry, and paintBody
     * wraps and draws it.
     */
    static String[] labels;
    /**
     * Shared step count, raised on each frame in which a kind-2 object chases. update multiplies
     * it by 30 to size the lead offset from a moving actor. It is only incremented here.
     */
    static int counter;
    /**
     * Shared by all kind-2 objects. update arms a strike only while this is 0 and then sets it to
     * 200, so one arming blocks the other objects until it is back at 0.
     */
    static int cooldown = 0;
    /**
     * Hit region that a selected kind-11 type-3 object registers in region list 2 from drawSelf.
     * It is shared, so the object drawn last sets its bounds.
     */
    static HitRegion hoverIndicator = null;

    /**
     * Allocates params by kind without calling setup, so state stays 0 and the positions stay -1
     * until setup is called. Kinds 1, 2, 4, 9, 10, 11 and 13 always get an animator here. Kind 10
     * gets 29 ints and kind 12 gets 18, at least the largest length any of their sub-types needs
     * in the five-argument constructor.
     */
    Animation2(byte type) {
        state = 0;
        posX = -1;
        posY = -1;
        cellX = -1;
        cellY = -1;
        flags = 0;
        map = null;
        frame = 0;
        slots = null;
        grid = null;
        target = null;
        paused = false;
        switch (type) {
            case 1:
                animator = new MediaEngine();
                params = new int[1];
                break;
            case 2:
                animator = new MediaEngine();
                params = new int[16];
                break;
            case 3:
                params = new int[13];
                break;
            case 4:
                params = new int[17];
                animator = new MediaEngine();
                break;
            case 9:
                animator = new MediaEngine();
                params = new int[10];
                break;
            case 10:
                animator = new MediaEngine();
                params = new int[29];
                break;
            case 11:
                animator = new MediaEngine();
                params = new int[16];
                break;
            case 12:
                params = new int[18];
                break;
            case 13:
                animator = new MediaEngine();
                params = new int[2];
                break;
        }
    }

    /**
     * Sizes params for the kind, and for kinds 10 and 12 also by the sub-type in values[0] or
     * values[1], then hands everything to setup. Kinds 4, 9, 10, 11 and 12 create the animator
     * only for a sprite index other than -1 or 0. That is the same test setup applies before
     * placeOn, so for these kinds an animator exists exactly when setup binds it.
     */
    Animation2(byte type, int posX, int posY, int[] values, int spriteIndex) {
        switch (type) {
            case 1:
                animator = new MediaEngine();
                params = new int[1];
                break;
            case 2:
                animator = new MediaEngine();
                params = new int[16];
                break;
            case 3:
                params = new int[13];
                break;
            case 4:
                params = new int[17];
                if (spriteIndex != -1 && spriteIndex != 0) {
                    animator = new MediaEngine();
                }
                break;
            case 9:
                if (spriteIndex != -1 && spriteIndex != 0) {
                    animator = new MediaEngine();
                }
                params = new int[10];
                break;
            case 10: {
                if (spriteIndex != -1 && spriteIndex != 0) {
                    animator = new MediaEngine();
                }
                // The kind-10 group type in values[0] sets how many leading values setup copies.
                // Type 2 gives 27 ints, so indices 0 to 26 come from values. createSpawner stages
                // type 5 and gets 26, so scratch[0] to scratch[25] are copied, and createGate's
                // type 8 gets 27, including params[26].
                int kind = values[0];
                int len = 0;
                switch (kind) {
                    case 0:
                        len = 23;
                        break;
                    case 1:
                        len = 23;
                        break;
                    case 2:
                        len = 27;
                        break;
                    case 3:
                        len = 22;
                        break;
                    case 4:
                        len = 27;
                        break;
                    case 5:
                        len = 26;
                        break;
                    case 6:
                        len = 24;
                        break;
                    case 7:
                        len = 24;
                        break;
                    case 8:
                        len = 27;
                        break;
                }
                params = new int[len];
                break;
            }
            case 11:
                if (spriteIndex != -1 && spriteIndex != 0) {
                    animator = new MediaEngine();
                }
                params = new int[16];
                break;
            case 12: {
                if (spriteIndex != -1 && spriteIndex != 0) {
                    animator = new MediaEngine();
                }
                // Kind-12 zones are sized by the sub-type in values[1]: 16 ints for sub-type 0, 11
                // for sub-types 1 to 5 and 14 for sub-type 6, whose setup also copies indices 11
                // and 12.
                int sub = values[1];
                int len = 0;
                switch (sub) {
                    case 0:
                        len = 16;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        len = 11;
                        break;
                    case 6:
                        len = 14;
                        break;
                }
                params = new int[len];
                break;
            }
            case 13:
                animator = new MediaEngine();
                params = new int[2];
                break;
        }
        setup(type, posX, posY, values, spriteIndex);
    }

    /**
     * Binds the animator to the animation at posX and posY as stored, without the >> 8 shift that
     * setup applies when it calls placeOn.
     */
    final void attachMap(Animation animation) {
        placeOn(animation, posX, posY);
    }

    /**
     * Rebinds the animator: it is reset first, then given the new source and origin. This needs an
     * animator, so only objects that created one may call it.
     */
    final void placeOn(Animation animation, int originX, int originY) {
        map = animation;
        animator.reset();
        animator.setSource(animation);
        animator.originX = originX;
        animator.originY = originY;
    }

    /**
     * Clears the per-object track and target fields, records the kind and the position, and binds
     * the sprite when spriteIndex is neither -1 nor 0. It then unpacks values into params for the
     * kind. values is read by index, so it must be long enough for the kind's case, and params
     * must already be sized, as both constructors do.
     */
    final void setup(byte type, int posX, int posY, int[] values, int spriteIndex) {
        cellX = -1;
        cellY = -1;
        flags = 0;
        frame = 0;
        target = null;
        state = type;
        this.posX = posX;
        this.posY = posY;
        if (spriteIndex != -1 && spriteIndex != 0) {
            // The animator gets the pixel position (posX >> 8). drawAt later overwrites the origin
            // with screen coordinates.
            placeOn(Game.animations[spriteIndex], this.posX >> 8, this.posY >> 8);
        }
        switch (state) {
            case 1:
                // Kind 1: values[1] is the group drawn and values[0] the track. A non-zero
                // values[2] plays the track through retreat (direction -1) instead of
                // advanceIndex.
                params[0] = values[1];
                frame = params[0];
                if (values[2] != 0) {
                    retreat(values[0]);
                } else {
                    advanceIndex((byte) values[0]);
                }
                break;
            case 2:
                // Kind-2 layout: params[0] class id, params[2] animation index, params[3] and
                // params[4] size in pixels, params[5] and params[6] direction vector, params[7]
                // speed, params[8] direction code, params[9] release countdown, params[10] strike
                // delay, params[11] release flag, params[12] bounds mode, params[13] plant flag,
                // params[15] busy flag.
                params[0] = values[0];
                params[1] = 0;
                params[2] = 8;
                params[8] = values[1];
                params[12] = values[2];
                params[13] = values[3];
                applyDirection();
                // Class 51 draws only its sprite. A class above 51 draws frame 0 of
                // Game.animations[values[0] − 42], so class 53 uses index 11. Lower classes take
                // their group from Game.classOf.
                if (params[0] == 51) {
                    params[2] = 9;
                } else if (params[0] > 51) {
                    params[2] = 10 + values[0] - 51 - 1;
                } else {
                    frame = Game.classOf(params[0]);
                }
                this.retreat(0);
                // The size always comes from frame 0 of Game.animations[8], whatever class was
                // chosen. scratch[2] and scratch[3] become the width and height in pixels.
                Game.animations[8].readFrameBounds(0, 0, Game.scratch, 0);
                params[3] = Game.scratch[2];
                params[4] = Game.scratch[3];
                // Keeps the whole box inside the map horizontally. params[3] << 7 is half the
                // width in fixed point, and the map is at least 230 px wide. With mapTilesW 20
                // (200 px) the limit stays 230 << 8 = 58880, so the centre of a 16-px box is held
                // between 2048 and 56832.
                if (this.posX - (params[3] << 7) < 0) {
                    this.posX = 0 + (params[3] << 7);
                }
                if (this.posX + (params[3] << 7) > (Game.mapTilesW * 10 < 230 ? 230 : Game.mapTilesW * 10) << 8) {
                    this.posX = ((Game.mapTilesW * 10 < 230 ? 230 : Game.mapTilesW * 10) << 8) - (params[3] << 7);
                }
                // Registers the box with Game.addSprite in pixels. Classes below 51 pass 2, then 3
                // and 4 for group 1, then 20 + class when Game.unitTypeFlags marks the class.
                // Classes above 51 other than 51 pass 59. params[3] << 8 >> 8 leaves the width
                // unchanged.
                if (params[0] < 51) {
                    Game.addSprite(
                            this.posX - (params[3] << 7) >> 8,
                            this.posY - (params[4] << 7) >> 8,
                            params[3] << 8 >> 8,
                            params[4] << 8 >> 8, 2, this);
                    if (frame == 1) {
                        Game.addSprite(
                                this.posX - (params[3] << 7) >> 8,
                                this.posY - (params[4] << 7) >> 8,
                                params[3] << 8 >> 8,
                                params[4] << 8 >> 8, 3, this);
                        Game.addSprite(
                                this.posX - (params[3] << 7) >> 8,
                                this.posY - (params[4] << 7) >> 8,
                                params[3] << 8 >> 8,
                                params[4] << 8 >> 8, 4, this);
                    }
                    if (Game.unitTypeFlags[params[0] - 1][1] != 0) {
                        Game.addSprite(
                                this.posX - (params[3] << 7) >> 8,
                                this.posY - (params[4] << 7) >> 8,
                                params[3] << 8 >> 8,
                                params[4] << 8 >> 8, 20 + params[0], this);
                    }
                } else if (params[0] != 51) {
                    Game.addSprite(
                            this.posX - (params[3] << 7) >> 8,
                            this.posY - (params[4] << 7) >> 8,
                            params[3] << 8 >> 8,
                            params[4] << 8 >> 8, 59, this);
                }
                // Starts the 300-unit countdown during which update only moves the object straight
                // along its direction. params[10], params[11], params[14] and params[15] start
                // cleared.
                params[9] = 300;
                params[10] = 0;
                params[14] = 0;
                params[11] = 0;
                params[15] = 0;
                target = Game.findTargetBall(this.posX, this.posY);
                break;
            case 3: {
                // Kind-3 layout: params[0] label, params[1] font group, params[2] duration,
                // params[3] time left, params[4] animation index (always 3), params[5] slide
                // distance, params[6] slide sign, params[7] box flag, params[8] and params[9] the
                // blink window, params[11] the world-position flag.
                params[0] = values[0];
                params[1] = values[1];
                params[4] = 3;
                params[5] = values[2];
                // No slide gives sign 0. Otherwise values[3] of 1 gives +1 and every other value
                // −1, and paintBody adds params[6] times the slide to y.
                if (params[5] == 0) {
                    params[6] = 0;
                } else {
                    switch (values[3]) {
                        default:
                            params[6] = -1;
                            break;
                        case 1:
                            params[6] = 1;
                            break;
                        case 0:
                        case 2:
                        case 3:
                            params[6] = -1;
                            break;
                    }
                }
                // params[3] counts down in tickLifetime while params[2] keeps the full duration.
                // paintBody divides by params[2], so it must be non-zero whenever params[5] is.
                params[3] = values[4];
                params[2] = values[4];
                params[7] = values[5];
                params[8] = values[6];
                params[9] = values[7];
                params[10] = values[8];
                params[11] = values[9];
                params[12] = values[10];
                // The clamp below reads Animation.maxLineWidth right after this call.
                Game.animations[params[4]].measureText(labels[params[0]], null);
                int x = this.posX;
                int y = this.posY;
                // With the world flag set, the position is first turned into screen pixels so that
                // the clamp works in screen space. Otherwise posX is already a screen x.
                if (params[11] == 1) {
                    x = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
                    y = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
                }
                // Keeps the text, whose width is capped at the 200-px wrap width, between x 5 and
                // 235. A 150-px line has a half-width of 75, so a centre at 40 moves to 80 and one
                // at 200 moves to 160.
                int halfW = (Animation.maxLineWidth < 200 ? Animation.maxLineWidth : 200) >> 1;
                if (x - halfW < 5) {
                    x = halfW + 5;
                } else if (x + halfW > 235) {
                    x = 235 - halfW;
                }
                this.posX = x;
                this.posY = y;
                // Converts back to fixed-point world space. 1280 and 12288 are the view offsets 5
                // and 48 shifted left by 8, which undoes the conversion made before the clamp.
                if (params[11] == 1) {
                    this.posX = (x << 8) + Game.cameraX - 1280;
                    this.posY = (y << 8) + Game.cameraY - 12288;
                }
                break;
            }
            case 4:
                // Kind-4 layout: params[0] sub-type, params[1] to params[4] the box (left, top,
                // width, height), params[5] to params[7] tile ids, params[8] timer, params[11]
                // width growth, params[12] and params[13] velocity, params[14] facing, params[15]
                // flip, params[16] level index into LayoutConstants.levelRadii.
                params[0] = values[0];
                params[5] = -1;
                params[6] = -1;
                params[7] = -1;
                params[8] = 200;
                params[10] = values[10];
                params[12] = values[12];
                params[13] = values[13];
                params[14] = values[14];
                params[9] = values[9];
                params[16] = values[16];
                switch (params[0]) {
                    case 2:
                        // Sub-type 2 widens in updateShot by velocityStep(params[11]) per call.
                        // values[10] = 2 gives params[11] = 3072.
                        params[11] = params[10] * 1280 + 512;
                        break;
                }
                // Facings 1, 2 and 3 map to flip values 2, 6 and 4, which paintFrame passes to
                // drawFrame. Any other facing keeps 0.
                setFlip(0);
                switch (params[14]) {
                    case 1:
                        setFlip(2);
                        break;
                    case 2:
                        setFlip(6);
                        break;
                    case 3:
                        setFlip(4);
                        break;
                }
                break;
            case 9:
                // Kind-9 layout: params[0] to params[3] the box in fixed point, with a top-left
                // corner (or a centre, for behaviour 29), params[4] the behaviour, params[6] the
                // fall force, params[7] the mode, params[8] the chase time and params[9] the index
                // of the chased actor.
                params[0] = values[0];
                params[1] = values[1];
                params[2] = values[2];
                params[3] = values[3];
                params[4] = values[4];
                params[5] = 0;
                params[6] = 0;
                params[7] = 1;
                params[8] = -1;
                params[9] = -1;
                switch (params[4]) {
                    case 21:
                        retreat(1);
                        break;
                    case 29:
                        retreat(1);
                        break;
                }
                // Every hazard starts on track 1 in mode 1, the mode in which a behaviour-29
                // object waits for a held actor.
                retreat(1);
                break;
            case 10:
                // Kind 10 copies values one to one, so params[i] is scratch[i] as staged by
                // initUnit and the factories. Only params[6], the capacity, is read here, to size
                // slots with every cell free.
                for (int i = 0; i < params.length; i++) {
                    params[i] = values[i];
                }

                slots = new int[params[6]];
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = -1;
                }
                break;
            case 11:
                // Kind-11 layout: params[0] type, params[1] interaction state, params[2] previous
                // state, params[3] axis range and params[4] its squared limit, params[5] base
                // track and direction code, params[6] and params[7] box range, params[8] and
                // params[9] boost, params[10] object id, params[11] steering mode, params[12]
                // holds left, params[14] actors in range, params[15] snap flag.
                params[0] = values[0];
                params[3] = values[3];
                params[4] = values[4];
                params[5] = values[5];
                params[6] = values[6];
                params[7] = values[7];
                params[8] = values[8];
                params[9] = values[9];
                params[10] = values[10];
                params[11] = values[11];
                // The flags in params[1] and params[2] become exactly 0 or 1. params[13] becomes
                // the hold count read by tick.
                params[1] = values[1] == 1 ? 1 : 0;
                params[2] = values[2] == 1 ? 1 : 0;
                params[12] = values[12];
                params[13] = values[13];
                params[14] = 0;
                params[15] = values[15];
                // Types 0 and 1 start on their base track. Type 0 also takes as its group the one
                // currently set on Game.animations[83], the animation that startEffect switches.
                switch (params[0]) {
                    case 0:
                        animator.setTrack(params[5] + 0, 1);
                        frame = Game.animations[83].getCurrentGroup();
                        break;
                    case 1:
                        animator.setTrack(params[5] + 0, 1);
                        break;
                }
                setHoldCount(params[13]);
                break;
            case 12:
                // Kind-12 layout: params[0] zone id, params[1] sub-type, params[2] armed flag,
                // params[3] and params[4] box size in fixed point, params[5] script id, params[8]
                // and params[9] sub-type settings. resetZone then fills in the working values.
                params[0] = values[0];
                params[2] = values[2];
                params[1] = values[1];
                params[3] = values[3];
                params[4] = values[4];
                params[5] = values[5];
                params[6] = values[6];
                // params[7] is the initial charge count. resetZone copies it into params[6],
                // which releaseTargetAt then spends.
                params[7] = params[6];
                params[8] = values[8];
                params[9] = values[9];
                // Only sub-type 6 carries a range (params[11], in pixels) and a pull strength
                // (params[12]).
                if (params[1] == 6) {
                    params[11] = values[11];
                    params[12] = values[12];
                }
                resetZone();
                break;
            case 13:
                // Kind 13 stores -1 and values[1] and starts track 0, a call that advanceIndex
                // ignores when no sprite was bound.
                params[0] = -1;
                params[1] = values[1];
                advanceIndex(0);
                break;
        }
    }

    final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    final void setPaused(boolean paused) {
        this.paused = paused;
    }

    final boolean isPaused() {
        return paused;
    }

    /**
     * Ends the object (state 0) once its track has finished. Otherwise it advances the track by
     * the frame time and mirrors the track position. Objects without an animator are left as they
     * are.
     */
    final void updateCell() {
        if (animator != null && this.animator.isFinished()) {
            state = 0;
            return;
        }
        if (animator != null) {
            animator.advance(Game.frameDelta);
            cellX = animator.trackIndex;
            cellY = animator.trackOffset;
        }
    }

    /**
     * Advances by an explicit amount instead of the frame time. With reset set, a finished track
     * is restarted on the default track with direction -1.
     */
    final void stepTo(int am, boolean reset) {
        if (animator == null) {
            return;
        }
        animator.advance(am);
        if (reset && animator.isFinished()) {
            animator.setTrack(MediaEngine.defaultIndex, -1);
        }
    }

    /**
     * Both paint methods draw the sprite through drawAt, and their Graphics argument is not used.
     */
    final void paint(Graphics g) {
        drawAt(this.posX, this.posY);
    }

    /**
     * The offset is added to posY before the screen conversion, so it is in fixed point: 256 moves
     * the sprite by one pixel.
     */
    final void paintAt(Graphics g, int offset) {
        drawAt(this.posX, this.posY + offset);
    }

    // Positions are 8-bit fixed point; the screen view starts at (5, 48).
    private void drawAt(int posX, int posY) {
        if (map == null) {
            return;
        }
        if (this.animator == null) {
            return;
        }
        // Puts this object's flags and group into the shared animator for this render only and
        // restores the old flags afterwards, so the change does not outlive the call.
        int oldFlags = this.animator.flags;
        this.animator.flags = flags;
        this.animator.source.setGroup(frame);
        // Screen x is posX in pixels minus the camera in pixels plus the 5-px view offset. posX
        // 25600 with cameraX 12800 gives 100 − 50 + 5 = 55.
        this.animator.originX = (posX >> 8) - (Game.cameraX >> 8) + 5;
        this.animator.originY = (posY >> 8) - (Game.cameraY >> 8) + 48;
        this.animator.render();
        this.animator.flags = oldFlags;
    }

    /**
     * Same swap, render and restore as drawAt, but the origin is posX and posY as stored, with no
     * camera conversion. When effectId is set, the effect is switched off before drawing and the
     * bits 0x1de0 are cleared from Painter.renderFlags afterwards.
     */
    final void refresh() {
        if (this.animator == null) {
            return;
        }
        if (this.effectId >= 0) {
            Game.setRenderEffect(this.effectId, false);
        }
        int oldFlags = this.animator.flags;
        this.animator.flags = flags;
        this.animator.source.setGroup(frame);
        this.animator.originX = this.posX;
        this.animator.originY = this.posY;
        this.animator.render();
        this.animator.flags = oldFlags;
        if (this.effectId >= 0) {
            Painter.renderFlags &= ~0x1de0;
        }
    }

    final void advanceIndex(int index) {
        // The index must be below map.trackCount(). Out-of-range indices and entities without a map
        // are ignored.
        if (this.map == null || index >= this.map.trackCount()) {
            return;
        }
        // The default track is set first and the requested one second, both with direction 1.
        // cellX and cellY then record where the animator ended up.
        animator.setTrack(MediaEngine.defaultIndex, 1);
        animator.setTrack(index, 1);
        cellX = animator.trackIndex;
        cellY = animator.trackOffset;
    }

    /**
     * Sends the current track back to position 0 through normalizePosition and re-reads the track
     * fields. This needs an animator.
     */
    final void resetPath() {
        this.animator.normalizePosition(0);
        cellX = animator.trackIndex;
        cellY = animator.trackOffset;
    }

    /**
     * Script op 125: kind 11 selects its building, kind 12 arms its action, others restart the
     * track.
     */
    final void play() {
        switch (this.state) {
            case 11:
                this.select();
                break;
            case 12:
                this.setAction();
                break;
            default:
                this.resetPath();
                break;
        }
    }

    /**
     * Changes track only when the index differs from cellX, so repeating the call every frame
     * keeps the current track instead of setting it again.
     */
    final void advanceIfDifferent(int index) {
        if (cellX != index) {
            advanceIndex(index);
        }
    }

    final void retreatIfDifferent(int index) {
        if (cellX != index) {
            retreat(index);
        }
    }

    /**
     * Same as advanceIndex, except that the requested track is set with direction -1.
     */
    final void retreat(int index) {
        if (map == null || index >= map.trackCount()) {
            return;
        }
        this.animator.setTrack(MediaEngine.defaultIndex, 1);
        this.animator.setTrack(index, -1);
        cellX = this.animator.trackIndex;
        cellY = this.animator.trackOffset;
    }

    /**
     * Frame of the map at the track and offset recorded by the last track update.
     */
    final int currentTile() {
        return this.map.frameAt(cellX, cellY);
    }

    /**
     * Measures frame index of the map into tmpRect and returns that shared array itself.
     */
    final int[] frameBounds(int index) {
        this.map.measureBounds(tmpRect, index, 0, 0, 0, false);
        return tmpRect;
    }

    /**
     * Counts a kind-3 label down by the frame time and ends it at 0 or below. A label that has
     * already ended is left alone.
     */
    final void tickLifetime() {
        if (state != 0) {
            params[3] -= Game.frameDelta;
            if (params[3] <= 0) {
                state = 0;
            }
        }
    }

    /**
     * Blinks inside the window params[9] ≤ time left ≤ params[8]: a draw is skipped whenever bit
     * 0x20 of the time left is set, so visibility flips every 32 units. Time 100 (bit set) is
     * hidden and time 70 is shown.
     */
    final void paintBody(Graphics g) {
        if (params[3] >= params[9] && params[3] <= params[8] && (params[3] & 0x20) != 0) {
            return;
        }
        // Drawing is clipped to the 240 × 384 area below y 48, and the clip is reset at the end.
        // The font group is switched for the draw and restored after it.
        Game.setClip(g, 0, 48, 240, 384);
        Animation fontGroup = Game.animations[params[4]];
        int oldGroup = fontGroup.getCurrentGroup();
        fontGroup.setGroup(params[1]);
        fontGroup.flushPending();
        String text = labels[params[0]];
        // Game.wrapBuffer is shared: its first entry multiplies the line height below, and
        // drawWrappedText receives the same buffer.
        Game.wrapBuffer = fontGroup.wrapText(text, 200, false);
        int x = this.posX;
        int y = this.posY;
        if (params[11] == 1) {
            x = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
            y = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
        }
        // The slide grows with the elapsed share of the duration, and 256 − remaining × 256 /
        // duration is that share over 256. A duration of 1000 with 250 left gives 192, and a
        // distance of 40 then gives 30 px, added with params[6]'s sign.
        if (params[5] != 0) {
            int slide = (256 - (params[3] << 8) / params[2]) * params[5] >> 8;
            y += params[6] * slide;
        }
        // Draws a full-width box behind the text, lines × (font height + line height) + 6 high,
        // with a 7-px band above it and another below in a second colour.
        if (params[7] == 1) {
            int boxH = Game.wrapBuffer[0] *
                    (Game.animations[params[4]].scaledFontHeight() + Game.animations[params[4]].scaledLineHeight()) + 6;
            int halfH = boxH >> 1;
            g.setColor(15204011);
            g.fillRect(0, y - halfH - 7, 240, 7);
            g.fillRect(0, y + halfH, 240, 7);
            g.setColor(1948054);
            g.fillRect(0, y - halfH, 240, boxH);
        }
        fontGroup.drawWrappedText(g, text, Game.wrapBuffer, x, y, 0, -1, 3, -1);
        fontGroup.setGroup(oldGroup);
        Game.resetClip(g);
    }

    /**
     * Kind-2 frame step. During the params[9] countdown the object moves straight. When the
     * countdown expires, the object is released (params[11] = 1) if an active vehicle covers its
     * box, or at once outside modes 9 and 10. Otherwise it chases its target and may arm a strike
     * through canStrike.
     */
    final void update() {
        // Cleared on every frame and set again only by the chase branch, so isBusy reports whether
        // this frame steered.
        params[15] = 0;
        updateCell();
        // Nothing moves while there is no first vehicle or the game is not running.
        if (Game.vehicles[0] != null && Game.running) {
            // A pending strike: when the delay params[10] runs out, canStrike is asked again and a
            // yes releases the object. The delay is cleared either way.
            if (params[10] > 0) {
                params[10] -= Game.frameDelta;
                if (params[10] <= 0) {
                    if (canStrike()) {
                        params[11] = 1;
                    }
                    params[10] = 0;
                }
            }
            // Chase branch: it needs no release, an expired countdown and a focus actor. When the
            // shared cooldown is free and canStrike agrees, it arms a 100-unit strike delay and
            // blocks the other objects for 200. Otherwise it steers toward the target.
            if (params[11] != 1 && params[9] == 0 && Game.focusActor != null) {
                if (params[11] == 0 && Animation2.cooldown == 0 && canStrike()) {
                    Animation2.cooldown = 200;
                    params[10] = 100;
                } else {
                    int step = ++Animation2.counter;
                    Actor chased = (Actor) this.target;
                    // A target no longer in Game's actor list releases the object instead of being
                    // chased.
                    if (Game.indexOfActor(chased) == -1) {
                        params[11] = 1;
                    } else {
                        int speed = Game.vecLength(chased.velX, chased.velY) >> 8;
                        int x, y;
                        // A kind-5 target, or one with zero speed, is chased directly at speed
                        // 1536. The speed != 0 test also keeps the lead calculation from
                        // dividing by zero.
                        if (chased.state != 5 && speed != 0) {
                            // aim ahead of the moving actor
                            x = -chased.velX * (step * 30) / speed + chased.posX;
                            y = -chased.velY * (step * 30) / speed + chased.posY;
                            // The lead offset is about 30 × step pixels long, because velX divided
                            // by the speed in pixels is about 256 per unit of direction. At step 4
                            // the aim point is about 120 px from the actor. The gap to it is
                            // clamped to 0..64000 before Game.ratioOf, and that result times 50
                            // becomes the speed.
                            int gap = Game.vecLength(x - this.posX, y - this.posY);
                            params[7] = Game.ratioOf((64000 < (gap < 0 ? 0 : gap) ? 64000 : (gap < 0 ? 0 : gap)), 64000) * 50;
                        } else {
                            x = chased.posX;
                            y = chased.posY;
                            params[7] = 1536;
                        }
                        // delta compares the angle from the aim point to this object with the
                        // current direction. The vector is then turned by 2048 − |delta|, with
                        // delta's sign.
                        int delta = Game.angleDelta(Game.angleOf(this.posX - x, this.posY - y), Game.angleOf(params[5], params[6]));
                        int sign = 1;
                        if (delta < 0) {
                            sign = -1;
                        }
                        Game.rotateVector(params[5], params[6], sign * (2048 - (delta < 0 ? -delta : delta)));
                        params[5] = Game.resultX;
                        params[6] = Game.resultY;
                        params[15] = 1;
                    }
                }
            } else {
                // Released, or still counting down: the speed and the direction vector are reset
                // from the direction code on every frame.
                applyDirection();
                if (params[9] != 0) {
                    params[9] -= Game.frameDelta;
                    if (params[9] <= 0) {
                        params[9] = 0;
                        boolean released;
                        // In modes 9 and 10 outside test runs, release needs one of the 20 vehicle
                        // entries to be active and to cover the box in direction params[8]. In
                        // every other case the object is released as soon as the countdown ends.
                        if (!Game.isTestRun && (Game.mode == 9 || Game.mode == 10)) {
                            released = false;
                            for (int checking = 0; checking < 20; checking++) {
                                if (Game.vehicles[checking] != null && Game.vehicles[checking].isActive() &&
                                        Game.vehicles[checking].coversArea(this.posX - (params[3] << 7),
                                                this.posY - (params[4] << 7), params[3] << 8, params[4] << 8, params[8])) {
                                    released = true;
                                    break;
                                }
                            }
                        } else {
                            released = true;
                        }
                        params[11] = released ? 1 : 0;
                    }
                }
                // A touch counts only when touchX has changed since the last frame and is not -1,
                // so a finger held still does not repeat it.
                boolean touched = Game.prevTouchX != Game.touchX && Game.touchX != -1;
                if (touched) {
                    // Planting needs the plant flag and a class other than 1, and it applies only
                    // in modes 9 and 10 outside test runs. A touch inside the box picks a new
                    // target, may evolve the class to 8, restarts track 0 through retreat and
                    // clears the release flag so that chasing resumes.
                    boolean canPlant = params[13] == 1;
                    if (canPlant && Game.classOf(params[0]) == 1) {
                        canPlant = false;
                    }
                    if (canPlant && !Game.isTestRun && (Game.mode == 9 || Game.mode == 10)) {
                        if (Game.isTouchInside(Game.touchX, this.posX - (params[3] << 7),
                                this.posY - (params[4] << 7), params[3] << 8, params[4] << 8)) {
                            target = Game.findTargetBall(this.posX, this.posY);
                            if (Game.canEvolve(params[0])) {
                                params[0] = 8;
                                frame = Game.classOf(params[0]);
                            }
                            this.retreat(0);
                            params[11] = 0;
                        }
                    }
                }
            }
            // The step per frame is velocityStep(params[5] × (params[7] >> 8)). With direction 256
            // and the starting speed 512, the value passed is 256 × 2 = 512.
            this.posX += Game.velocityStep(params[5] * (params[7] >> 8));
            this.posY += Game.velocityStep(params[6] * (params[7] >> 8));
        }
    }

    /**
     * Resets the speed to 512 and sets the direction vector from params[8]: 0 gives (0, −256), 1
     * gives (0, 256), 2 gives (−256, 0) and 3 gives (256, 0). Any other code keeps the old vector.
     */
    private void applyDirection() {
        params[7] = 512;
        switch (params[8]) {
            case 0:
                params[6] = -256;
                params[5] = 0;
                break;
            case 1:
                params[6] = 256;
                params[5] = 0;
                break;
            case 2:
                params[6] = 0;
                params[5] = -256;
                break;
            case 3:
                params[6] = 0;
                params[5] = 256;
                break;
        }
    }

    /**
     * Kind-2 drawing. Class 51 draws only its sprite. Classes above 51 draw frame 0 of
     * Game.animations[params[2]] instead of the sprite. Lower classes draw the sprite and then
     * frame class − 1 of Game.animations[6] over it. offset is added to posY in fixed point.
     */
    final void paintOffset(Graphics g, int offset) {
        int x = this.posX;
        int offsetY = this.posY + offset;
        if (params[0] == 51) {
            paintAt(g, offset);
            return;
        }
        Animation anim2;
        if (params[0] > 51) {
            anim2 = Game.animations[params[2]];
            anim2.drawFrame(g, 0, (x >> 8) - (Game.cameraX >> 8) + 5, (offsetY >> 8) - (Game.cameraY >> 8) + 48, 0, 0, 0);
            return;
        }
        paintAt(g, offset);
        anim2 = Game.animations[6];
        int layer = params[0] - 1;
        anim2.drawFrame(g, layer, (x >> 8) - (Game.cameraX >> 8) + 5, (offsetY >> 8) - (Game.cameraY >> 8) + 48, 0, 0, 0);
    }

    /**
     * Tests the object's fixed-point box, centre ± half the size, against the vehicle's edges.
     */
    public final boolean overlaps(Vehicle vehicle) {
        return Game.rectsOverlap(vehicle.getLeft(), vehicle.getTop(), vehicle.getRight(), vehicle.getBottom(), this.posX - (params[3] << 7), this.posY - (params[4] << 7), this.posX + (params[3] << 7), this.posY + (params[4] << 7));
    }

    /**
     * Outside modes 9 and 10, or in a test run, a strike is always allowed. Otherwise it needs a
     * current touch inside the box and one of the 20 vehicles that is active, loaded and reaches
     * the box in direction params[8].
     */
    private boolean canStrike() {
        if (Game.isTestRun || (Game.mode != 9 && Game.mode != 10)) {
            return true;
        }
        if (Game.touchX != -1 && Game.isTouchInside(this.posX - (params[3] << 7),
                this.posY - (params[4] << 7),
                params[3] << 8, params[4] << 8)) {
            for (int checking = 0; checking < 20; checking++) {
                if ((Game.vehicles[checking] != null && Game.vehicles[checking].isActive()) &&
                        (Game.vehicles[checking].isLoaded() && Game.vehicles[checking].reachesArea(
                                this.posX - (params[3] << 7), this.posY - (params[4] << 7),
                                params[3] << 8, params[4] << 8, params[8]))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Kind-2 off-screen test. params[12] = 0 tests against the view rectangle; any other value
     * tests against the whole map, at least 230 × 384 px, in fixed point.
     */
    public final boolean isOutOfBounds() {
        boolean flag;
        if (params[12] == 0) {
            flag = !Game.rectHit(Game.viewX,
                    Game.viewY, Game.viewW, Game.viewH, this.posX - (params[3] << 7),
                    this.posY - (params[4] << 7), params[3] << 8, params[4] << 8);
        } else {
            int mapW = (Game.mapTilesW * 10 < 230 ? 230 : Game.mapTilesW * 10) << 8;
            int mapH = (Game.mapTilesH * 10 < 384 ? 384 : Game.mapTilesH * 10) << 8;
            flag = !Game.rectHit(
                    0, 0, mapW,
                    mapH, this.posX - (params[3] << 7),
                    this.posY - (params[4] << 7), params[3] << 8, params[4] << 8);
        }
        return flag;
    }

    /**
     * Applies only to a released object. It moves toward the vehicle's centre at velocity plus its
     * own speed, and subtracts the same direction term that update adds.
     */
    final void followTarget(Vehicle vehicle, int velocity) {
        if (params[11] == 1) {
            Game.unitVector(vehicle.getCenterX() - this.posX, vehicle.getCenterY() - this.posY);
            this.posX += Game.velocityStep(Game.mulFixed(Game.resultX, velocity + (params[7] >> 8)) - (params[5] * (params[7] >> 8)));
            this.posY += Game.velocityStep(Game.mulFixed(Game.resultY, velocity + (params[7] >> 8)) - (params[6] * (params[7] >> 8)));
        }
    }

    final Actor getTarget() {
        return (Actor) target;
    }

    final boolean isBusy() {
        return params[15] == 1;

    }

    /**
     * Reads the width of the current frame into params[0]. When the width changes, Game.strikeArea
     * is called at the position with half that width in fixed point (width << 7).
     */
    final void syncFromMap() {
        updateCell();
        int tile = this.map.frameAt(cellX, cellY);
        this.map.readFrameBounds(tile, 0, tmpRect, 0);
        if (params[0] != tmpRect[2]) {
            params[0] = tmpRect[2];
            Game.strikeArea(this.posX, this.posY, tmpRect[2] << 7);
        }
    }

    /**
     * Renders at the screen position without swapping in flags or group, unlike drawAt. This needs
     * an animator.
     */
    final void drawOnScreen() {
        this.animator.originX = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
        this.animator.originY = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
        this.animator.render();
    }

    /**
     * Kind-9 frame step, skipped while paused. Behaviour 21 falls, crushes the tiles beneath it
     * and returns true while its fall track (2) is playing. Behaviour 29 waits for a held actor
     * and then homes in on it. Other behaviours do nothing and return false.
     */
    final boolean runBehavior() {
        boolean result = false;
        if (paused) {
            return result;
        }
        switch (params[4]) {
            case 21: {
                boolean falling = false;
                boolean hit = false;
                for (int steps = 0; steps < 20; steps++) {
                    // Any paddle in play touching the hazard's rectangle clears targets and selection
                    // and forces mode 3.
                    if (Game.vehicles[steps] != null && Game.vehicles[steps].isActive() && Game.rectsOverlap(params[0], params[1], params[0] + params[2], params[1] + params[3], Game.vehicles[steps].getLeft(), Game.vehicles[steps].getTop(), Game.vehicles[steps].getRight(), Game.vehicles[steps].getBottom())) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    Game.clearTargets();
                    Game.clearSelection();
                    setMode(3);
                }

                // Tiles are 2560 fixed-point units (10 px) wide. col and col2 are the two columns
                // from the box's left edge, and row is the cell at its bottom edge, so a box at x
                // 6000 covers columns 2 and 3.
                int col = params[0] / 2560;
                int col2 = params[0] / 2560 + 1;
                int row = (params[1] + params[3]) / 2560;
                // Outside the grid, or over two empty cells, the hazard falls: it plays track 2,
                // moves down by velocityStep(1280) and gains 3 more force per frame.
                if (col2 < Game.tileGrid.length && row < Game.tileGrid[0].length) {
                    if (col < 0 || row < 0) {
                        retreatIfDifferent(2);
                        params[1] += Game.velocityStep(1280);
                        params[6] += 3;
                    } else if (Game.tileGrid[col][row] != -1 || Game.tileGrid[col2][row] != -1) {
                        // A landing with force snaps y down to the cell boundary (6500 becomes
                        // 5120), damages each occupied tile with half the force and subtracts the
                        // tiles' weights from the force, stopping at 0. When any weight was hit,
                        // crush track 0 plays.
                        if (params[6] > 0) {
                            params[1] = params[1] / 2560 * 2560;
                            int count1 = 0;
                            int count2 = 0;
                            if (Game.tileGrid[col][row] >= 0) {
                                count1 = Game.units[Game.tileGrid[col][row]].weight;
                                Game.damageUnit(Game.tileGrid[col][row], null, params[6] >> 1, 4);
                            }
                            if (Game.tileGrid[col2][row] >= 0) {
                                count2 = 0 + Game.units[Game.tileGrid[col2][row]].weight;
                                Game.damageUnit(Game.tileGrid[col2][row], null, params[6] >> 1, 4);
                            }
                            if (count1 + count2 > 0) {
                                advanceIfDifferent(0);
                            }
                            params[6] -= count1 + count2;
                            if (params[6] < 0) {
                                params[6] = 0;
                            }
                        }
                    } else {
                        retreatIfDifferent(2);
                        params[1] += Game.velocityStep(1280);
                        params[6] += 3;
                    }
                } else {
                    retreatIfDifferent(2);
                    params[1] += Game.velocityStep(1280);
                    params[6] += 3;
                }
                // Once the crush track has ended, the hazard returns to its resting track 1.
                if (animator.isFinished() && this.cellX == 0) {
                    retreat(1);
                }
                updateCell();
                if (this.cellX == 2) {
                    falling = true;
                }
                result = falling;
                break;
            }
            case 29:
                updateCell();
                // Mode 1 waits for a held actor whose squared distance is below 313600, then
                // remembers the actor's index and switches to mode 2 on track 2. The break inside
                // only leaves the search loop.
                switch (params[7]) {
                    case 1: {
                        int x = params[0];
                        int y = params[1];
                        for (int idx = 0; idx < Game.actorCount; idx++) {
                            if (Game.actors[idx].isHeld() && Game.distanceSquared(Game.actors[idx].posX - x, Game.actors[idx].posY - y) < 313600) {
                                params[8] = 0;
                                params[9] = idx;
                                setMode(2);
                                retreat(2);
                                break;
                            }
                        }
                        break;
                    }
                    // Mode 2 speeds up with time: params[8] collects frame time, and the speed is
                    // 1024 plus 10.24 per unit, so after 1000 units it is 11264 before
                    // velocityStep. Within 2560 (10 px) the chase ends in mode 3 with sound 40. A
                    // missing actor sends the hazard back to mode 1.
                    case 2: {
                        int sx = params[0];
                        int sy = params[1];
                        Actor chased = Game.actors[params[9]];
                        if (chased == null) {
                            setMode(1);
                            break;
                        }
                        int dx = chased.posX - sx;
                        int dy = chased.posY - sy;
                        int distToTarget = Game.vecLength(dx, dy);
                        params[8] += Game.frameDelta;
                        int speed = Game.velocityStep(1024 + params[8] * 10240 / 1000);
                        if (distToTarget < 2560) {
                            setMode(3);
                            Game.playSound(40);
                            break;
                        }
                        Game.scaleVector(dx, dy, distToTarget);
                        int xStep = Game.resultX * (speed >> 8);
                        int yStep = Game.resultY * (speed >> 8);
                        params[0] += xStep;
                        params[1] += yStep;
                        break;
                    }
                }
                break;
        }
        return result;
    }

    private void setMode(int i) {
        params[7] = i;
    }

    final boolean isCrusher() {
        return params[4] == 21;

    }

    /**
     * True once the hazard is below the bottom of the map (at least 384 px down) or has reached
     * mode 3.
     */
    final boolean hasLeftPlay() {
        return params[1] <= (Game.mapTilesH * 10 < 384 ? 384 : Game.mapTilesH * 10) << 8 ? params[7] == 3 : true;
    }

    /**
     * True in phase 3 once the hazard is at or below the bottom of the map.
     */
    final boolean isAtGoal() {
        return Game.phase == 3 && params[1] >= (Game.mapTilesH * 10 < 384 ? 384 : Game.mapTilesH * 10) << 8;
    }

    /**
     * Copies the hazard's live position from params[0] and params[1] into posX and posY, then
     * draws it. Only behaviours 21 and 29 are drawn.
     */
    final void paintHazard(Graphics g) {
        if (paused) {
            return;
        }
        switch (params[4]) {
            case 21:
                setPosition(params[0], params[1]);
                paint(g);
                break;
            case 29:
                setPosition(params[0], params[1]);
                paint(g);
                break;
        }
    }

    /**
     * The edges are inclusive: a point on the right or bottom edge counts as inside.
     */
    public final boolean containsPoint(int px, int py) {
        return params[0] <= px && px <= params[0] + params[2] && params[1] <= py && py <= params[1] + params[3];
    }

    public final boolean overlapsActor(Actor actor) {
        // The actor's box is its position minus halfWidth, with scale as both width and height.
        return Game.rectHit(params[0], params[1], params[2], params[3], actor.posX - actor.halfWidth, actor.posY - actor.halfWidth, actor.scale, actor.scale);
    }

    /**
     * Writes the box to Game.scratch as left, top, width and height. Behaviour 29 keeps its centre
     * in params[0] and params[1], so half the size is subtracted first.
     */
    final void boxToScratch() {
        switch (params[4]) {
            case 29:
                Game.scratch[0] = params[0] - (params[2] >> 1);
                Game.scratch[1] = params[1] - (params[3] >> 1);
                Game.scratch[2] = params[2];
                Game.scratch[3] = params[3];
                break;
            default:
                Game.scratch[0] = params[0];
                Game.scratch[1] = params[1];
                Game.scratch[2] = params[2];
                Game.scratch[3] = params[3];
                break;
        }

    }

    /**
     * A touch during fall track 2 puts a behaviour-21 hazard into mode 3, which hasLeftPlay
     * reports.
     */
    final void onBallTouch(Actor actor) {
        switch (params[4]) {
            case 21:
                if (cellX == 2) {
                    setMode(3);
                }
                break;
        }
    }

    final boolean isLurker() {
        return params[4] == 29;
    }

    final boolean isMode3() {
        return params[7] == 3;
    }

    /**
     * Kind-10 group step, run only when canAct allows. It clears params[14] and frees slots whose
     * unit is gone, then runs the group type's behaviour: type 0 sets the settled flag params[22],
     * types 2 and 4 update the orbit rate, type 3 shifts its members by params[1], types 5 to 7
     * follow a vehicle, and types 1 and 8 do nothing here.
     */
    final void applyAi() {
        if (!canAct()) {
            return;
        }
        this.params[14] = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] >= 0 && Game.units[slots[i]] == null) {
                slots[i] = -1;
            }
        }
        switch (params[0]) {
            case 0: {
                boolean settled;
                // The last live slot decides. The group is settled when that member's offset is
                // within 256 (one pixel) of its target; applyPhysics then reverses and damps the
                // targets.
                if (this.params[0] == 0 && this.slots != null) {
                    int lastId = -1;
                    for (int i = 0; i < this.slots.length; i++) {
                        if (this.slots[i] >= 0 && Game.units[this.slots[i]] != null) {
                            lastId = this.slots[i];
                        }
                    }
                    if (lastId != -1) {
                        int delta = Game.units[lastId].targetOffsetX - Game.units[lastId].moveOffsetX;
                        settled = (delta < 0 ? -delta : delta) < 256;
                    } else {
                        settled = false;
                    }
                } else {
                    settled = false;
                }
                this.params[22] = settled ? 1 : 0;
                break;
            }
            case 1:
                break;
            case 2:
                this.reverseOrAdvance();
                break;
            case 3:
                // Type 3 moves every member vertically by params[1] per call, in fixed point.
                for (int slot = 0; slot < slots.length; slot++) {
                    if (slots[slot] >= 0) {
                        if (Game.units[slots[slot]] == null) {
                            slots[slot] = -1;
                        } else {
                            Game.units[slots[slot]].tileY += params[1];
                        }
                    }
                }
                break;
            case 4:
                this.reverseOrAdvance();
                break;
            case 5:
                this.followCarrier();
                break;
            // Type 6 keeps its 1 × 1 bounds and its position at the top centre of vehicle
            // params[23]. A negative id leaves the position as it was.
            case 6: {
                this.loadCarrierCell();
                int carrierId;
                if ((carrierId = this.params[23]) >= 0) {
                    Vehicle vehicle = Game.getVehicle(carrierId);
                    this.posX = vehicle.getLeft() + vehicle.getCenterOffset();
                    this.posY = vehicle.getTop();
                }
                this.compactSlots(true);
                break;
            }
            // Type 7 spins its members around vehicle params[22], with params[23] as the running
            // angle, advanced by velocityStep(10) per call. Members are spread 500 / (count + 1)
            // degrees apart, so four members sit 100 apart. Each sits 256 further out than the one
            // before, starting at params[9].
            case 7: {
                int carrierId;
                if ((carrierId = this.params[22]) >= 0) {
                    Vehicle vehicle = Game.getVehicle(carrierId);
                    this.posX = vehicle.getLeft() + vehicle.getCenterOffset();
                    this.posY = vehicle.getTop();
                }
                this.params[23] += Game.velocityStep(10);
                int angleStep = 500 / (this.params[7] + 1);
                int angle = this.params[23];
                int dist = this.params[9];
                int minY = 256000;
                int maxY = -256000;
                // lay the members out on a spiral around the carrier
                for (int slot = 0; slot < this.params[7]; slot++) {
                    if (this.slots[slot] >= 0 && Game.units[this.slots[slot]] != null) {
                        Game.setHeading(256, angle * Game.angleScale / 360);
                        int offsetX = Game.mulFixed(Game.resultX, dist);
                        int offsetY = Game.mulFixed(Game.resultY, dist);
                        Game.units[this.slots[slot]].tileX = offsetX;
                        Game.units[this.slots[slot]].tileY = offsetY;
                        Game.units[this.slots[slot]].tileX -= Game.units[this.slots[slot]].width * 2560 >> 1;
                        Game.units[this.slots[slot]].tileY -= Game.units[this.slots[slot]].height * 2560 >> 1;
                        if (Game.units[this.slots[slot]].pixelTop() < minY) {
                            minY = Game.units[this.slots[slot]].pixelTop();
                        }
                        if (Game.units[this.slots[slot]].pixelBottom() > maxY) {
                            maxY = Game.units[this.slots[slot]].pixelBottom();
                        }
                        angle += angleStep;
                        dist += 256;
                    }
                }
                // The spiral is laid out around (0, 0). Every member is then moved by the position
                // and raised by half the spiral's height, so the group is centred vertically on
                // the position.
                int height = maxY - minY;
                int halfHeight = height >> 1;
                for (int slot = 0; slot < this.params[7]; slot++) {
                    if (this.slots[slot] >= 0 && Game.units[this.slots[slot]] != null) {
                        Game.units[this.slots[slot]].tileX += this.posX;
                        Game.units[this.slots[slot]].tileY += this.posY - halfHeight;
                    }
                }
                this.compactSlots(true);
                break;
            }
            case 8:
                break;
        }
    }


    /**
     * A group acts only when it is not paused, the game is running or params[20] is 1, and both
     * params[16] (active) and params[17] are 1.
     */
    private boolean canAct() {
        boolean flag = false;
        if (!paused && (Game.running || params[20] == 1)) {
            if (params[16] == 1 && params[17] == 1) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Per-member motion for a kind-10 group, called with one member unit and gated by canAct like
     * applyAi. Each group type drives different fields of the member: type 0 its swing offset,
     * type 1 its spin, types 2 and 4 its orbit position, type 5 its fall and landing, type 6 its
     * rise.
     */
    final void applyPhysics(Unit carrier) {
        if (!canAct()) {
            return;
        }
        switch (this.params[0]) {
            case 0:
                // Type 0 with params[4] = 1: the vertical offset is a fifth of the horizontal one,
                // positive when params[9] is negative and negative otherwise.
                if (this.params[4] == 1) {
                    if (params[0] == 0) {
                        if (params[9] < 0) {
                            carrier.moveOffsetY = carrier.moveOffsetX / 5 < 0 ? -(carrier.moveOffsetX / 5) : carrier.moveOffsetX / 5;
                        } else {
                            carrier.moveOffsetY = -(carrier.moveOffsetX / 5 < 0 ? -(carrier.moveOffsetX / 5) : carrier.moveOffsetX / 5);
                        }
                    }
                    // Eases moveOffsetX toward targetOffsetX by a quarter of the gap, capped at
                    // params[1] pixels. A gap of 4096 gives 1024, and with params[1] = 2 the cap
                    // of 512 is used.
                    if (carrier.targetOffsetX > carrier.moveOffsetX) {
                        int i = carrier.targetOffsetX - carrier.moveOffsetX >> 2;
                        if ((i < 0 ? -i : i) > this.params[1] << 8) {
                            int m = i < 0 ? -this.params[1] : this.params[1];
                            m <<= 8;
                            carrier.moveOffsetX += m;
                        } else {
                            carrier.moveOffsetX += carrier.targetOffsetX - carrier.moveOffsetX >> 2;
                        }
                    } else if (carrier.targetOffsetX < carrier.moveOffsetX) {
                        int i = carrier.targetOffsetX - carrier.moveOffsetX >> 2;
                        if ((i < 0 ? -i : i) > this.params[1] << 8) {
                            int m = i < 0 ? -this.params[1] : this.params[1];
                            m <<= 8;
                            carrier.moveOffsetX += m;
                        } else {
                            carrier.moveOffsetX += carrier.targetOffsetX - carrier.moveOffsetX >> 2;
                        }
                    }
                    // Targets under 512 (two pixels) snap both offsets to 0. While the group is
                    // settled, the target flips to the other side, shrunk by params[8] percent:
                    // 1000 with 20 becomes −800.
                    if (this.params[0] == 0) {
                        if ((carrier.targetOffsetX < 0 ? -carrier.targetOffsetX : carrier.targetOffsetX) < 512) {
                            carrier.targetOffsetX = 0;
                            carrier.moveOffsetX = 0;
                        }
                        if (this.params[22] == 1) {
                            carrier.targetOffsetX = -(carrier.targetOffsetX * (100 - this.params[8]) / 100);
                        }
                    }
                }
                break;
            case 1:
                // The type-1 spin runs while turnTime is positive. When turnTime drops below 0,
                // the spin fields reset. The heading advances by turnRate × frame time / 256 and
                // is wrapped. The swing offset is radius × sin(heading), scaled by turnTime /
                // params[8] when params[8] is set, so it fades with the time left. A heading of 90
                // becomes (90 << 12) / 360 = 1024 for sinOf.
                if (carrier.turnTime > 0) {
                    carrier.turnTime -= Game.frameDelta;
                    if (carrier.turnTime < 0) {
                        carrier.turnTime = 0;
                        carrier.radius = 0;
                        carrier.headingDeg = 0;
                        carrier.turnRate = 0;
                        carrier.moveOffsetY = 0;
                    }
                    carrier.headingDeg += (carrier.turnRate * Game.frameDelta) >> 8;
                    carrier.headingDeg = Game.wrapAngle(carrier.headingDeg);
                    if (this.params[8] != 0) {
                        carrier.moveOffsetY = (((carrier.turnTime * carrier.radius) / this.params[8]) * Game.sinOf((carrier.headingDeg << 12) / 360)) >> 12;
                    } else {
                        carrier.moveOffsetY = (carrier.radius * Game.sinOf((carrier.headingDeg << 12) / 360)) >> 12;
                    }
                }
                break;
            case 6:
                if (carrier.fallState != 0) {
                    // A kind-6 member rises 2304 (9 px) per frame unit. It is released to fall
                    // once its squared distance from the group origin exceeds
                    // LayoutConstants.releaseDistanceSquared.
                    carrier.tileY -= Game.velocityStep(2304);
                    Game.pushUnit(carrier);
                    if (Game.distanceSquared(this.posX - carrier.pixelLeft(), this.posY - carrier.pixelTop()) > LayoutConstants.releaseDistanceSquared) {
                        carrier.released = true;
                        carrier.falling = true;
                    }
                }
                break;

            // Types 2 and 4 move only while the rate params[22] is non-zero. The radius changes by
            // accel × rate × 64 per 1000 time units and is held between the fixed-point bounds
            // params[24] and params[25]. Hitting either bound sets the reversed flag, which the
            // next applyAi turns into a sign flip of params[23]. The heading advances by rate × 16
            // per 1000 units, so rate 100 over 40 units adds 64.
            case 2:
            case 4:
                if (this.params[22] != 0) {
                    boolean flag = false;
                    int accel = this.params[23];
                    int rate = this.params[22];
                    int minRadius = this.params[24];
                    int maxRadius = this.params[25];
                    int baseX = this.posX;
                    int baseY = this.posY;
                    if (accel != 0) {
                        carrier.radius += ((accel * rate) << 6) * Game.frameDelta / 1000;
                        if (carrier.radius < minRadius) {
                            carrier.radius = minRadius;
                            flag = true;
                        }
                        if (carrier.radius > maxRadius) {
                            carrier.radius = maxRadius;
                            flag = true;
                        }
                    }
                    carrier.headingDeg += ((rate << 4) * Game.frameDelta / 1000);
                    // Places the member on a circle around pos, using cosOf and sinOf scaled
                    // by 4096, and then centres it by subtracting half its size in fixed point.
                    carrier.tileX = baseX + ((Game.cosOf(carrier.headingDeg) * carrier.radius) >> 12) - ((carrier.width * 2560) >> 1);
                    carrier.tileY = baseY - ((Game.sinOf(carrier.headingDeg) * carrier.radius) >> 12) - ((carrier.height * 2560) >> 1);
                    if (flag) {
                        setReversed(true);
                    }
                }
                break;
            case 5:
                // Type-5 members in mode 0 fall by velocityStep(2304). With params[25] = 1, they
                // also slide toward posX by at most velocityStep(1280). A member lands (mode 1) on
                // the nearest earlier member that overlaps it, or on the floor at posY.
                switch (carrier.mode) {
                    case -1:
                        break;
                    case 0: {
                        carrier.tileY += Game.velocityStep(2304);
                        if (this.params[25] == 1) {
                            int mid1 = carrier.pixelLeft() + ((carrier.width * 2560) >> 1);
                            int diff = this.posX - mid1;
                            if (diff != 0) {
                                int amt = Game.velocityStep(1280);
                                int sgn0 = diff < 0 ? -1 : 1;
                                int abs0 = diff < 0 ? -diff : diff;
                                int step = abs0 < (amt < 0 ? 0 : amt) ? abs0 : (amt < 0 ? 0 : amt);
                                carrier.tileX += (sgn0 * step);
                            }
                        }
                        Unit support = findSupport(carrier);
                        if (support != null && support.pixelTop() < carrier.pixelBottom()) {
                            carrier.tileY = support.tileY - (carrier.height * 2560);
                            carrier.moveOffsetY = 0;
                            carrier.mode = 1;
                            break;
                        }
                        if (carrier.pixelBottom() > this.posY) {
                            carrier.tileY = this.posY - (carrier.height * 2560);
                            carrier.moveOffsetY = 0;
                            carrier.mode = 1;
                        }
                        break;
                    }
                    // A member in mode 1 falls again when its support is more than one body height
                    // below it, or when it has no support and its bottom is above the floor.
                    case 1: {
                        int bodyHeight = carrier.height * 2560;
                        Unit support = findSupport(carrier);
                        if (support != null) {
                            int gap = support.tileY - carrier.tileY;
                            if (gap > bodyHeight) {
                                carrier.mode = 0;
                            }
                            break;
                        } else if (carrier.pixelBottom() < this.posY) {
                            carrier.mode = 0;
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Runs only for an active group: it recomputes the bounds first and then, unless the group is
     * paused, updates each live member.
     */
    final void updateMembers() {
        if (params[16] != 1) {
            return;
        }
        this.updateBounds();
        if (paused) {
            return;
        }
        for (int k = 0; k < this.slots.length; ++k) {
            if (this.slots[k] < 0 || Game.units[this.slots[k]] == null) continue;
            Game.units[this.slots[k]].update();
        }
    }

    /**
     * Halts the members that report isDestroyed and zeroes their offsets. Other members are
     * untouched.
     */
    final void stopGroup() {
        for (int k = 0; k < this.slots.length; ++k) {
            if (this.slots[k] >= 0 && Game.units[this.slots[k]] != null && Game.units[this.slots[k]].isDestroyed()) {
                Game.units[this.slots[k]].halt();
                Game.units[this.slots[k]].moveOffsetX = 0;
                Game.units[this.slots[k]].moveOffsetY = 0;
            }
        }
    }

    // Bounding box of all members, in pixels.
    final void updateBounds() {
        if (paused) {
            return;
        }
        // Starts from the extreme int values so that the first member sets all four entries; with
        // no live member they stay at those extremes. params[10] to params[13] hold left, top,
        // right and bottom.
        this.params[10] = 0x7FFFFFFF;
        this.params[11] = 0x7FFFFFFF;
        this.params[12] = 0x80000000;
        this.params[13] = 0x80000000;
        for (int k = 0; k < this.slots.length; ++k) {
            if (this.slots[k] < 0 || Game.units[this.slots[k]] == null) continue;
            Unit unit = Game.units[this.slots[k]];
            int top = unit.pixelTop() >> 8;
            int bottom = unit.pixelBottom() >> 8;
            int left = unit.pixelLeft() >> 8;
            int right = unit.pixelRight() >> 8;
            if (top < this.params[11]) {
                this.params[11] = top;
            }
            if (bottom > this.params[13]) {
                this.params[13] = bottom;
            }
            if (left < this.params[10]) {
                this.params[10] = left;
            }
            if (right <= this.params[12]) continue;
            this.params[12] = right;
        }
    }

    /**
     * Packs the live ids among the first params[7] cells to the front, clears the rest and stores
     * the new count. [4, −1, 9] with count 3 becomes [4, 9, −1] with count 2.
     */
    private void compactSlots(boolean flag) {
        int used = 0;
        for (int cell = 0; cell < this.params[7]; ++cell) {
            int id = this.slots[cell];
            this.slots[cell] = -1;
            if (id < 0 || Game.units[id] == null) continue;
            this.slots[used++] = id;
        }
        this.params[7] = used;
    }

    /**
     * Responds to a hit on member carrier at the given angle, by group type. Type 0 spreads a
     * swing across all members, type 1 spins the hit member and pushes its neighbours, and types 2
     * and 4 set the orbit rate. Types 0 and 1 react only when the group has slots and params[17]
     * is 1.
     */
    final void reactToHit(int angle, Unit carrier) {
        switch (this.params[0]) {
            case 0: {
                // The amplitude is params[3] × cos(angle) / 4096. The hit member's slot index sets
                // how much of it applies, and each slot gets a share that rises with its index.
                // Capacity 5, amplitude 400 and a hit at slot 4 give targets 0, 100, 200, 300 and
                // 400.
                int amplitude = this.params[3] * Game.cosOf(angle) >> 12;
                int id = carrier.markValue;
                if (this.slots != null) {
                    if (this.params[17] != 1) {
                        break;
                    }
                    int unitIndex = -1;
                    for (int idx = 0; idx < this.slots.length; ++idx) {
                        if (this.slots[idx] == id) {
                            unitIndex = idx;
                        }
                    }
                    if (unitIndex != -1) {
                        int delta = amplitude * unitIndex / (this.params[6] - 1);
                        for (int slot = 0; slot < this.params[6]; ++slot) {
                            if (this.slots != null && this.slots[slot] >= 0 && Game.units[this.slots[slot]] != null) {
                                Game.units[this.slots[slot]].targetOffsetX = delta * slot / (this.params[6] - 1);
                            }
                        }
                    }
                    return;
                }
                break;
            }
            case 1: {
                // The turn direction is the sign of sin(angle) times the sign of cos(heading),
                // negated, with magnitude 92. Radius and duration come from params[3] and
                // params[8].
                int sign = Game.sinOf(angle) < 0 ? -1 : 1;
                carrier.turnRate = -((Game.cosOf((carrier.headingDeg << 12) / 360) < 0 ? -1 : 1) * sign) * 92;
                carrier.radius = this.params[3];
                carrier.turnTime = this.params[8];
                int speed = carrier.radius;
                int id = carrier.markValue;
                int spin = carrier.turnRate;
                int timer = carrier.turnTime;
                if (this.slots != null) {
                    if (this.params[17] != 1) {
                        break;
                    }
                    boolean found = false;
                    int col = 0;
                    int row;
                    // Finds the first grid cell holding the hit unit. row is the first index and
                    // col the second.
                    for (row = 0; row < this.grid.length; ++row) {
                        for (col = 0; col < this.grid[0].length; ++col) {
                            if (this.grid[row][col] == id) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        // The push spreads along the first grid index in bands as wide as the hit
                        // unit. Speed 800 gives 600 to the nearest band, then 400, 200 and 100,
                        // and each pushed unit also pushes its own neighbours.
                        int rowSpan = Game.units[id].width;
                        this.pushNeighbours(sign, id, col, this.params[3], spin, timer);
                        int shift = 0;
                        // the push weakens with the distance from the hit row
                        for (int level = 4; level >= 1; --level) {
                            switch (level) {
                                case 1:
                                    shift = (speed >> 2) * 3;
                                    break;
                                case 2:
                                    shift = speed >> 1;
                                    break;
                                case 3:
                                    shift = speed >> 2;
                                    break;
                                case 4:
                                    shift = speed >> 3;
                                    break;
                            }
                            for (int d = (level - 1) * rowSpan; d < level * rowSpan; d++) {
                                if (row - d > 0 && this.grid[row - d][col] >= 0 && Game.units[this.grid[row - d][col]] != null && !Game.units[this.grid[row - d][col]].isDestroyed()) {
                                    Game.units[this.grid[row - d][col]].setTurnTarget(shift, spin, timer);
                                    this.pushNeighbours(sign, this.grid[row - d][col], col, shift, spin, timer);
                                }
                                if (row + d < this.grid.length && this.grid[row + d][col] >= 0 && Game.units[this.grid[row + d][col]] != null && !Game.units[this.grid[row + d][col]].isDestroyed()) {
                                    Game.units[this.grid[row + d][col]].setTurnTarget(shift, spin, timer);
                                    this.pushNeighbours(sign, this.grid[row + d][col], col, shift, spin, timer);
                                }
                            }
                        }
                        this.params[4] = 0;
                    }
                    return;
                }
                break;
            }
            case 2:
            case 4: {
                // Types 2 and 4 ignore hits when params[1] is set and params[8] is 0. Otherwise
                // the rate becomes params[3] × sin(angle between the hit and the heading) / 4096.
                // A type-4 hit gives every type-4 group the same factor, applied to its own
                // params[3].
                if (this.params[1] != 0 && this.params[8] == 0) {
                    break;
                }
                int factor = Game.sinOf(Game.angleDelta(angle, carrier.headingDeg));
                this.params[22] = (this.params[3] * factor) >> 12;
                if (this.params[0] == 4) {
                    for (int other = 0; other < Game.entityCount; ++other) {
                        if (Game.unitAnims[other] == null || Game.unitAnims[other].params[0] != 4)
                            continue;
                        Game.unitAnims[other].params[22] = (Game.unitAnims[other].params[3] * factor) >> 12;
                    }
                }
                break;
            }
        }
    }

    /**
     * Puts each live member back at its saved offsets, but only in an interactive group whose
     * params[14] is set. params[14] is cleared afterwards, as applyAi also does on each step.
     */
    public final void restoreOffsets() {
        if (this.params[17] != 1) {
            return;
        }
        if (this.params[14] == 0) {
            return;
        }
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] < 0 || Game.units[this.slots[i]] == null) continue;
            Unit unit = Game.units[this.slots[i]];
            unit.moveOffsetX = unit.prevOffsetX;
            unit.moveOffsetY = unit.prevOffsetY;
        }
        this.params[14] = 0;
    }

    /**
     * Width and height of the member bounds, as updateBounds left them.
     */
    public final int boundsWidth() {
        return this.params[12] - this.params[10];
    }

    public final int boundsHeight() {
        return this.params[13] - this.params[11];
    }

    /**
     * Types 5, 6 and 7 count as not mobile, and updateShot tests shots only against members of
     * mobile groups.
     */
    public final boolean isMobile() {
        return this.params[0] == 5 || this.params[0] == 6 || this.params[0] == 7 ? false : true;
    }

    /**
     * True when slots is missing or every cell is negative. Ids of units that have been destroyed
     * still count as occupied.
     */
    public final boolean hasNoSlots() {
        if (this.slots == null) {
            return true;
        }
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True unless some live member both blocks and is not destroyed.
     */
    public final boolean noSolidMembers() {
        if (this.slots == null) {
            return true;
        }
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] < 0 || Game.units[this.slots[i]] == null || !Game.units[this.slots[i]].blocks || Game.units[this.slots[i]].isDestroyed())
                continue;
            return false;
        }
        return true;
    }

    /**
     * markChasing and clearChasing set falling, fallState and chasing together on every live
     * member. applyPhysics type 6 moves a member only while fallState is non-zero, so
     * clearChasing's -1 lets it rise and markChasing's 0 stops it.
     */
    public final void markChasing() {
        if (this.slots != null) {
            for (int i = 0; i < this.slots.length; i++) {
                if (this.slots[i] >= 0 && Game.units[this.slots[i]] != null) {
                    Game.units[this.slots[i]].falling = true;
                    Game.units[this.slots[i]].fallState = 0;
                    Game.units[this.slots[i]].chasing = true;
                }
            }
        }
    }

    public final void clearChasing() {
        if (this.slots != null) {
            for (int i = 0; i < this.slots.length; i++) {
                if (this.slots[i] >= 0 && Game.units[this.slots[i]] != null) {
                    Game.units[this.slots[i]].falling = false;
                    Game.units[this.slots[i]].fallState = -1;
                    Game.units[this.slots[i]].chasing = false;
                }
            }
        }
    }

    /**
     * Damages every non-negative member id in slots by 35 with cause 5.
     */
    public final void scatter() {
        if (this.slots != null) {
            for (int i = 0; i < this.slots.length; i++) {
                if (this.slots[i] < 0) continue;
                Game.damageUnit(this.slots[i], null, 35, 5);
            }
        }
    }

    /**
     * Draws a kind-10 group's members while it is active and not paused. Type 8 reveals its
     * members one by one and then sweeps a flash over them; the other types draw every live
     * member.
     */
    public final void paintSprites(Graphics g) {
        if (this.paused || this.params[16] != 1) {
            return;
        }
        switch (this.params[0]) {
            case 8: {
                // params[25] is the reveal position in fixed point (members × 256). It grows by
                // frame time × 2560 / 1000, ten members per 1000 units, so 50 units add 128, half
                // a member. Fast-forward requests a skip and freezes the reveal.
                int shown = this.params[25] >> 8;
                int dt = Game.frameDelta;
                if (Game.fastForward) {
                    Game.skipRequested = true;
                }
                if (Game.fastForward) {
                    dt = 0;
                }
                if (shown < this.slots.length) {
                    int reveal = this.params[25] + dt * 2560 / 1000;
                    if (reveal >> 8 > this.slots.length) {
                        reveal = this.slots.length << 8;
                    }
                    this.setRevealed(reveal);
                    shown = reveal >> 8;
                }
                // The member about to appear flashes. Index 0 never flashes, since k must be above
                // 0.
                if (shown < this.slots.length) {
                    for (int k = shown; k < shown + 1; ++k) {
                        if (k <= 0 || k >= this.slots.length || this.slots[k] < 0 || Game.units[this.slots[k]] == null)
                            continue;
                        Game.units[this.slots[k]].flash();
                    }
                } else if (this.params[23] != 1) {
                    if (this.params[24] >> 8 < this.slots.length + 2) {
                        int end = this.params[24] >> 8;
                        int start = end - 2;
                        if (start < 0) {
                            start = 0;
                        }
                        if (end > this.slots.length) {
                            end = this.slots.length;
                        }
                        for (int idx = start; idx < end; ++idx) {
                            if (this.slots[idx] < 0 || Game.units[this.slots[idx]] == null) continue;
                            Game.units[this.slots[idx]].flash();
                        }
                        this.setSweep(this.params[24] + dt * 5120 / 1000);
                    } else {
                        this.setSweepDone(true);
                    }
                }
                // Draws the member at the reveal position, when that index is above 0, and every
                // member before it. Members not yet revealed stay hidden.
                int visible = this.params[25] >> 8;
                if (visible < this.slots.length) {
                    for (int k = visible; k < visible + 1; ++k) {
                        if (k > 0 && k < this.slots.length && this.slots[k] >= 0 && Game.units[this.slots[k]] != null) {
                            Game.units[this.slots[k]].paint(g);
                        }
                    }
                }
                for (int k = 0; k < visible; ++k) {
                    if (this.slots[k] >= 0 && Game.units[this.slots[k]] != null) {
                        Game.units[this.slots[k]].paint(g);
                    }
                }
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                for (int i = 0; i < this.slots.length; i++) {
                    if (this.slots[i] < 0 || Game.units[this.slots[i]] == null) continue;
                    Game.units[this.slots[i]].paint(g);
                }
                break;
        }
    }

    /**
     * Only type 8 reacts to becoming active, by restarting its reveal.
     */
    public final void onVisible() {
        switch (params[0]) {
            case 0:
                break;
            case 1:
                break;
            case 8:
                resetReveal();
                break;
            case 2:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
        }
    }

    /**
     * Stages the common kind-10 values in Game.scratch under the indices that setup copies them
     * to: type, variant, y, direction, speed, capacity, action, maxSpeed << 8 and targetX, plus
     * fixed defaults such as flags 16 and 17 set to 1 and a count of 0. Types 2 and 4 turn the
     * direction from degrees into 4096-unit angles ((90 << 12) / 360 = 1024). Other types shift it
     * left by 8 (90 becomes 23040).
     */
    public static void initUnit(int unitType, int variant, int y, int direction, int speed, int capacity, int action, int maxSpeed, int targetX) {
        Game.scratch[0] = unitType;
        Game.scratch[1] = variant;
        Game.scratch[2] = y;
        if (unitType == 2 || unitType == 4) {
            Game.scratch[3] = (direction << 12) / 360;
        } else {
            Game.scratch[3] = direction << 8;
        }
        Game.scratch[5] = speed;
        Game.scratch[6] = capacity;
        Game.scratch[8] = action;
        Game.scratch[9] = maxSpeed << 8;
        Game.scratch[15] = targetX;

        Game.scratch[4] = 1;
        Game.scratch[14] = 0;
        Game.scratch[16] = 1;
        Game.scratch[17] = 1;
        Game.scratch[18] = 1;
        Game.scratch[19] = 1;
        Game.scratch[20] = 0;
        Game.scratch[21] = 1;
        Game.scratch[7] = 0;
    }

    /**
     * Appends a member at the count params[7] and returns its slot, or -1 when the count has
     * reached the capacity params[6]. The first add to an inactive group activates it and runs
     * onVisible.
     */
    public final int addSlot(int unitId) {
        if (params[16] != 1) {
            params[16] = 1;
            this.onVisible();
        }
        if (params[7] >= params[6]) {
            return -1;
        }
        int result = params[7];
        slots[result] = unitId;
        ++params[7];
        return result;
    }

    /**
     * Keeps slots ordered by bottom edge, largest first: the new unit goes before the first member
     * whose bottom is smaller. When members come in only through here, an earlier slot is never
     * higher than a later one, and findSupport scans earlier slots for support.
     */
    public final int insertSlotSorted(int unitId) {
        if (params[16] != 1) {
            params[16] = 1;
            this.onVisible();
        }
        if (params[7] >= params[6]) {
            return -1;
        }
        // The count is below capacity here, so slots[top + 1] stays inside the array. With bottoms
        // [90, 70, 40], a new bottom of 60 goes to slot 2, giving [90, 70, 60, 40].
        int insertPos = -1;
        for (int shift = 0; shift < params[7]; ++shift) {
            if (slots[shift] >= 0 && Game.units[slots[shift]] != null && Game.units[slots[shift]].pixelBottom() < Game.units[unitId].pixelBottom()) {
                insertPos = shift;
                break;
            }
        }
        if (insertPos != -1) {
            for (int top = params[7] - 1; top >= insertPos; --top) {
                slots[top + 1] = slots[top];
            }
        } else {
            insertPos = params[7];
        }
        slots[insertPos] = unitId;
        ++params[7];
        return insertPos;
    }

    /**
     * Removes and returns the last member id, or returns -1 for an inactive or empty group.
     */
    public final int popSlot() {
        if (params[16] != 1) {
            return -1;
        }
        int result = -1;
        int idx = params[7] - 1;
        if (idx >= 0) {
            result = slots[idx];
            slots[idx] = -1;
            --params[7];
        }
        return result;
    }

    /**
     * Compares the member bounds with the actor's box, converted from fixed point by >> 8.
     */
    public final boolean canReach(Actor actor) {
        return Game.rectHit(this.params[10], this.params[11], this.boundsWidth(), this.boundsHeight(), actor.posX - actor.halfWidth >> 8, actor.posY - actor.halfWidth >> 8, actor.scale >> 8, actor.scale >> 8);
    }

    /**
     * A group whose bounds miss the view (the bounds are shifted into fixed point for the test)
     * pauses when params[18] is 1. Otherwise it resumes and unhides every live member. Spawners,
     * escorts and guards stage params[18] as 0, so they do not pause here unless it changes.
     */
    public final void updateOnView() {
        boolean visible = Game.rectHit(Game.viewX, Game.viewY, Game.viewW, Game.viewH, this.params[10] << 8, this.params[11] << 8, this.boundsWidth() << 8, this.boundsHeight() << 8);
        if (!visible && this.params[18] == 1) {
            this.paused = true;
            return;
        }
        this.paused = false;
        for (int k = 0; k < this.slots.length; ++k) {
            if (this.slots[k] < 0 || Game.units[this.slots[k]] == null) continue;
            Unit unit = Game.units[this.slots[k]];
            unit.hidden = false;
        }
    }

    /**
     * Deals mutual damage between a unit and the members it overlaps. A coarse test against the
     * bounds in pixels (unit size × 10) comes first, then an exact test per live member in fixed
     * point (size × 2560). Each hit damages the member by the unit's damage, makes the group react
     * at angle 1024, and damages the unit by the member's damage. Type-5 groups are skipped.
     */
    final void tryHit(Unit carrier) {
        if (paused || params[16] != 1 || params[0] == 5) {
            return;
        }
        if (!Game.rectHit(params[10], params[11], boundsWidth(), boundsHeight(), carrier.pixelLeft() >> 8, carrier.pixelTop() >> 8, carrier.width * 10, carrier.height * 10)) {
            return;
        }
        for (int i = 0; i < params[7]; ++i) {
            int member;
            if ((member = slots[i]) < 0 || Game.units[member] == null || Game.units[member].isDestroyed())
                continue;
            Unit unit = Game.units[member];
            boolean hit = Game.rectHit(carrier.pixelLeft(), carrier.pixelTop(), carrier.width * 2560, carrier.height * 2560, unit.pixelLeft(), unit.pixelTop(), unit.width * 2560, unit.height * 2560);
            if (!hit) continue;
            Game.damageUnit(unit.markValue, null, carrier.damage, 5);
            reactToHit(1024, unit);
            Game.damageUnit(carrier.markValue, null, unit.damage, 5);
        }
    }

    /**
     * Among the breakable members that overlap the span sx to sx + width horizontally, picks the
     * one with the largest bottom, or returns -1.
     */
    private int findBestTarget(int sx, int width) {
        int bestDepth = -256000;
        int bestId = -1;
        for (int slot = 0; slot < this.slots.length; ++slot) {
            Unit unit;
            if (this.slots[slot] < 0 || (unit = Game.units[this.slots[slot]]) == null || !Vehicle.isBreakable(unit) || !Game.spanOverlap(sx, width, unit.pixelLeft(), unit.width * 2560))
                continue;
            int depth = unit.pixelBottom();
            if (depth <= bestDepth) continue;
            bestDepth = depth;
            bestId = this.slots[slot];
        }
        return bestId;
    }

    /**
     * Returns a member id for a box given in fixed point. Groups of types 1, 2, 4 and 8 answer
     * through findBestTarget once the box touches their bounds. Paused, inactive and other groups
     * answer -1.
     */
    final int findTarget(int x, int y, int width, int height) {
        if (this.paused) {
            return -1;
        }
        if (this.params[16] == 1) {
            if (!Game.rectHit(this.params[10], this.params[11], this.boundsWidth(), this.boundsHeight(), x >> 8, y >> 8, width >> 8, height >> 8)) {
                return -1;
            }
            int candidate = -1;
            switch (this.params[0]) {
                default:
                    break;
                case 1:
                    candidate = this.findBestTarget(x, width);
                    break;
                case 2:
                    candidate = this.findBestTarget(x, width);
                    break;
                case 4:
                    candidate = this.findBestTarget(x, width);
                    break;
                case 8:
                    candidate = this.findBestTarget(x, width);
                    break;
            }
            return candidate;
        }
        return -1;
    }

    /**
     * Frees every cell holding the id without changing the count params[7]; compactSlots packs the
     * gaps later.
     */
    final void removeSlot(int unitId) {
        for (int shift = 0; shift < this.slots.length; ++shift) {
            if (this.slots[shift] != unitId) continue;
            this.slots[shift] = -1;
        }
    }

    /**
     * Creates a type-0 group through Game.createEntity, with y staged as 1024, and returns its
     * entity id. The settled flag params[22] starts at 0.
     */
    static int createUnit(int posX, int posY, int variant, int reserved, int direction, int speed, int capacity, int action, int maxSpeed, int targetX) {
        Animation2.initUnit(0, variant, 1024, direction, speed, capacity, action, maxSpeed, targetX);
        Game.scratch[22] = 0;
        return Game.createEntity(posX, posY, Game.scratch);
    }

    /**
     * Creates a type-4 group through Game.createEntity and returns its entity id. The orbit rate
     * params[22] stays 0 until reactToHit sets it.
     */
    static int createSpecial(int posX, int posY, int variant, int reserved, int direction, int speed, int capacity, int action, int maxSpeed, int targetX, int minRadius, int maxRadius) {
        Animation2.initUnit(4, variant, 1024, direction, speed, capacity, action, maxSpeed, targetX);
        Game.scratch[22] = 0;
        Game.scratch[23] = 0;
        // The orbit grows or shrinks only when action, min and max are all positive and min < max.
        // The sign is +1 when action is below the max radius, otherwise -1. The bounds box extends
        // maxRadius px around the position.
        if (action > 0 && minRadius > 0 && maxRadius > 0 && minRadius < maxRadius) {
            Game.scratch[23] = action < maxRadius ? 1 : -1;
        }
        Game.scratch[24] = minRadius << 8;
        Game.scratch[25] = maxRadius << 8;
        // posX 25600 is pixel 100, so maxRadius 40 gives a left edge of 60 and a right edge of
        // 140.
        Game.scratch[10] = (posX >> 8) - maxRadius;
        Game.scratch[11] = (posY >> 8) - maxRadius;
        Game.scratch[12] = (posX >> 8) + maxRadius;
        Game.scratch[13] = (posY >> 8) + maxRadius;
        return Game.createEntity(posX, posY, Game.scratch);
    }

    /**
     * Creates a type-1 group. params[22] holds spawnFrames in fixed point, and the bounds run from
     * the position in pixels to xRadius pixels right and yRadius pixels down.
     */
    static int createCannon(int posX, int posY, int variant, int reserved, int direction, int speed, int capacity, int action, int maxSpeed, int targetX, int spawnFrames, int xRadius, int yRadius) {
        Animation2.initUnit(1, variant, 1024, direction, speed, capacity, action, maxSpeed, targetX);
        Game.scratch[22] = spawnFrames << 8;
        Game.scratch[10] = posX >> 8;
        Game.scratch[11] = posY >> 8;
        Game.scratch[12] = (posX >> 8) + xRadius;
        Game.scratch[13] = (posY >> 8) + yRadius;
        return Game.createEntity(posX, posY, Game.scratch);
    }

    // Pushes the neighbours in the same grid rows, walking away from the hit column.
    private void pushNeighbours(int dir, int unitId, int col, int force, int spin, int timer) {
        int startRow;
        for (startRow = 0; startRow < grid.length && grid[startRow][col] != unitId; startRow++) {
        }
        // For each first-index line the unit covers, walks away from col against dir while the
        // cells hold live units, and never reaches index 0. Each one gets force plus magnitude ×
        // params[22]: with force 100 and params[22] = 20 the neighbours get 120, 140 and so on.
        for (int row = startRow; row < startRow + Game.units[unitId].width; ++row) {
            int magnitude = 1;
            for (int c = col - dir; c > 0 && c < grid[0].length && grid[row][c] >= 0 && Game.units[grid[row][c]] != null
                    && !Game.units[grid[row][c]].isDestroyed(); c = col - magnitude * dir) {
                Game.units[grid[row][c]].setTurnTarget(force + magnitude * this.params[22], spin, timer);
                ++magnitude;
            }
        }
    }

    /**
     * Builds grid from the members' cell positions. The origin cell is posX / 2560 by posY / 2560,
     * and the grid reaches the furthest member edge, with one extra cell in the second dimension.
     * With posX 25600 (cell 10) and a member at tileX 30720 (cell 12) of width 2, the first
     * dimension gets 4 cells. Each member's cells then receive its id.
     */
    final void buildGrid() {
        int[] slots = this.slots;
        int originX = this.posX / 2560;
        int originY = this.posY / 2560;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] == -1) continue;
            if (Game.units[slots[i]].tileX / 2560 + Game.units[slots[i]].width > maxX) {
                maxX = Game.units[slots[i]].tileX / 2560 + Game.units[slots[i]].width;
            }
            if (Game.units[slots[i]].tileY / 2560 + Game.units[slots[i]].height <= maxY) continue;
            maxY = Game.units[slots[i]].tileY / 2560 + Game.units[slots[i]].height;
        }
        this.grid = new short[maxX - originX][maxY - originY + 1];
        for (int y = 0; y < this.grid.length; ++y) {
            for (int x = 0; x < this.grid[0].length; ++x) {
                this.grid[y][x] = -1;
            }
        }
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] == -1) continue;
            int unitX = Game.units[slots[i]].tileX / 2560 - originX;
            int unitY = Game.units[slots[i]].tileY / 2560 - originY;
            for (int x = unitX; x < unitX + Game.units[slots[i]].width; ++x) {
                for (int y = unitY; y < unitY + Game.units[slots[i]].height; ++y) {
                    this.grid[x][y] = (short) slots[i];
                }
            }
        }
    }

    /**
     * Creates a type-2 group with the same orbit staging as createSpecial, plus the reversed flag
     * params[26] cleared.
     */
    static int createCarrier(int posX, int posY, int variant, int reserved, int direction, int speed, int capacity, int action, int maxSpeed, int targetX, int minRadius, int maxRadius) {
        Animation2.initUnit(2, variant, 1024, direction, speed, capacity, action, maxSpeed, targetX);
        Game.scratch[22] = 0;
        Game.scratch[23] = 0;
        // Same rule as createSpecial. As there, the min and max radii are stored in fixed point,
        // shifted left by 8.
        if (action > 0 && minRadius > 0 && maxRadius > 0 && minRadius < maxRadius) {
            Game.scratch[23] = action < maxRadius ? 1 : -1;
        }
        Game.scratch[24] = minRadius << 8;
        Game.scratch[25] = maxRadius << 8;
        Game.scratch[26] = 0;
        Game.scratch[10] = (posX >> 8) - maxRadius;
        Game.scratch[11] = (posY >> 8) - maxRadius;
        Game.scratch[12] = (posX >> 8) + maxRadius;
        Game.scratch[13] = (posY >> 8) + maxRadius;
        return Game.createEntity(posX, posY, Game.scratch);
    }

    /**
     * Applies a pending reversal by flipping the sign of params[23] and clearing the flag, then
     * damps the rate params[22] by params[8] percent: 200 with 10 becomes 180.
     */
    private void reverseOrAdvance() {
        if (isReversed()) {
            params[23] = -params[23];
            setReversed(false);
        }
        params[22] = params[22] * (100 - params[8]) / 100;
    }

    public final int getSpeedFactor() {
        return params[23];
    }

    public final int getPhase() {
        return params[22];
    }

    public final boolean isReversed() {
        return params[26] == 1;
    }

    public final void setReversed(boolean flag) {
        if (flag) {
            params[26] = 1;
        } else {
            params[26] = 0;
        }
    }

    final void setPhaseValue(int value) {
        params[22] = value;
    }

    final void setSpeedValue(int value) {
        params[23] = value;
    }

    /**
     * Builds a type-5 group directly instead of through Game.createEntity, with sprite index 0, so
     * it has no animator. It gets capacity 15, the phase in params[22], the vehicle in params[23],
     * a 1 × 1 bounds box at the position as passed, and params[24] and params[25] cleared.
     */
    public static Animation2 createSpawner(int posX, int posY, int variant, int reserved, int direction, int speed, int capacity, int action, int maxSpeed, int targetX, int phase, int carrierId) {
        Animation2.initUnit(5, 0, 0, 0, -1, 15, 0, 0, -1);
        Game.scratch[18] = 0;
        Game.scratch[22] = phase;
        Game.scratch[23] = carrierId;
        Game.scratch[10] = posX;
        Game.scratch[11] = posY;
        Game.scratch[12] = posX + 1;
        Game.scratch[13] = posY + 1;
        Game.scratch[24] = 0;
        Game.scratch[25] = 0;
        return new Animation2((byte) 10, posX, posY, Game.scratch, 0);
    }

    /**
     * Moves the group to the top centre of vehicle params[23] and shifts every live member by the
     * same distance, so the members keep their places relative to the group. params[24] counts the
     * members still in fall mode 0. It also refreshes the 1 × 1 bounds and compacts the slots.
     */
    public final void followCarrier() {
        this.loadTargetCell();
        int carrierId;
        if ((carrierId = this.params[23]) >= 0) {
            Vehicle v = Game.getVehicle(carrierId);
            int oldX = this.posX;
            int oldY = this.posY;
            int carX = v.getLeft() + v.getCenterOffset();
            int carY = v.getTop();
            int dx = carX - oldX;
            int dy = carY - oldY;
            this.posX = carX;
            this.posY = carY;
            this.params[24] = 0;
            for (int idx = 0; idx < this.slots.length; ++idx) {
                if (this.slots[idx] < 0 || Game.units[this.slots[idx]] == null)
                    continue;
                Game.units[this.slots[idx]].tileX += dx;
                Game.units[this.slots[idx]].tileY += dy;
                if (Game.units[this.slots[idx]].mode != 0) continue;
                ++this.params[24];
            }
        }
        this.compactSlots(true);
    }


    /**
     * Sets 1 × 1 pixel bounds at the top-left of vehicle params[23]. A negative id leaves them as
     * they were. loadCarrierCell does the same.
     */
    public final void loadTargetCell() {
        int carrierId;
        if ((carrierId = this.params[23]) >= 0) {
            Vehicle v = Game.getVehicle(carrierId);
            this.params[10] = v.getLeft() >> 8;
            this.params[11] = v.getTop() >> 8;
            this.params[12] = this.params[10] + 1;
            this.params[13] = this.params[11] + 1;
        }
    }

    /**
     * Sets params[25], which type-5 applyPhysics reads to slide falling members toward posX.
     */
    public final void setFlagCompleted(boolean flag) {
        this.params[25] = flag ? 1 : 0;
    }

    // Nearest earlier member that horizontally overlaps the given unit.
    private Unit findSupport(Unit me) {
        int i;
        int selfIndex = -1;
        for (i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] < 0 || me != Game.units[this.slots[i]]) continue;
            selfIndex = i;
            break;
        }
        // Only slots before the unit's own are searched, and the test uses tileX + moveOffsetX. A
        // unit that is not in slots gets null, because the loop then starts at -1.
        for (i = selfIndex - 1; i >= 0; --i) {
            if (this.slots[i] >= 0 && Game.units[this.slots[i]] != null && Game.spanOverlap(me.tileX + me.moveOffsetX, me.width * 2560, Game.units[this.slots[i]].tileX + Game.units[this.slots[i]].moveOffsetX, Game.units[this.slots[i]].width * 2560)) {
                return Game.units[this.slots[i]];
            }
        }
        return null;
    }

    public final boolean isSpawner() {
        return this.params[0] == 5;
    }

    /**
     * Builds a type-6 group in the same way as createSpawner, following vehicle params[23].
     */
    public static Animation2 createEscort(int posX, int posY, int variant, int reserved, int direction, int speed, int capacity, int action, int maxSpeed, int targetX, int phase, int carrierId) {
        Animation2.initUnit(6, 0, 0, 0, -1, 15, 0, 0, -1);
        Game.scratch[18] = 0;
        Game.scratch[22] = phase;
        Game.scratch[23] = carrierId;
        Game.scratch[10] = posX;
        Game.scratch[11] = posY;
        Game.scratch[12] = posX + 1;
        Game.scratch[13] = posY + 1;
        return new Animation2((byte) 10, posX, posY, Game.scratch, 0);
    }

    public final void loadCarrierCell() {
        int carrierId;
        if ((carrierId = this.params[23]) >= 0) {
            Vehicle v = Game.getVehicle(carrierId);
            this.params[10] = v.getLeft() >> 8;
            this.params[11] = v.getTop() >> 8;
            this.params[12] = this.params[10] + 1;
            this.params[13] = this.params[11] + 1;
        }
    }

    public final boolean isEscort() {
        return this.params[0] == 6;
    }

    /**
     * Builds a type-7 group with capacity 15 and the vehicle in params[22]. maxSpeed 5 is staged
     * as 1280, which becomes the spiral's starting radius params[9], and params[23], the spiral
     * angle, starts at 0.
     */
    public static Animation2 createGuard(int posX, int posY, int variant, int reserved, int carrierId) {
        Animation2.initUnit(7, -1, -1, -1, -1, 15, -1, 5, -1);
        Game.scratch[18] = 0;
        Game.scratch[10] = posX;
        Game.scratch[11] = posY;
        Game.scratch[12] = posX + 1;
        Game.scratch[13] = posY + 1;
        Game.scratch[22] = carrierId;
        Game.scratch[23] = 0;
        return new Animation2((byte) 10, posX, posY, Game.scratch, 0);
    }

    /**
     * Type-8 group: params[22] = 1 asks for an ordered reveal, the bounds are a point at the
     * position in pixels, and the delay goes into params[15].
     */
    static int createGate(int posX, int posY, int direction, int delay) {
        Animation2.initUnit(8, 0, 0, 0, direction, 0, 0, 0, delay);
        Game.scratch[10] = posX >> 8;
        Game.scratch[11] = posY >> 8;
        Game.scratch[12] = posX >> 8;
        Game.scratch[13] = posY >> 8;
        Game.scratch[22] = 1;
        Game.scratch[25] = -1;
        Game.scratch[23] = 0;
        Game.scratch[24] = 0;
        Game.scratch[26] = 0;
        // The gate is inactivated right after creation. The first addSlot turns it on and runs
        // resetReveal through onVisible.
        int entityId = Game.createEntity(posX, posY, Game.scratch);
        Animation2 entity = Game.unitAnims[entityId];
        entity.params[16] = 0;
        return entityId;
    }

    private void setSweepDone(boolean flag) {
        this.params[23] = flag ? 1 : 0;
    }

    private void setSweep(int value) {
        this.params[24] = value;
    }

    private void setRevealed(int value) {
        this.params[25] = value;
    }

    public final boolean isPaused2() {
        if (this.params[26] == 1) {
            return true;
        }
        return false;
    }

    public final void setFlagBit3(boolean flag) {
        this.params[26] = 1;
    }

    /**
     * Switches to the unordered reveal and restarts it, which shows every member at once.
     */
    public final void resetOrder() {
        this.params[22] = 0;
        this.resetReveal();
    }

    /**
     * An ordered group starts its reveal at -1 with the sweep pending. Otherwise every member is
     * shown at once and the sweep counts as done. The sweep position always restarts at 0.
     */
    private void resetReveal() {
        if (this.params[22] == 1) {
            this.setRevealed(-1);
            this.setSweepDone(false);
        } else {
            this.setRevealed(this.slots.length << 8);
            this.setSweepDone(true);
        }
        this.setSweep(0);
    }

    /**
     * Clears the count of actors that consumeAction found in range.
     */
    final void clearRangeCount() {
        this.params[14] = 0;
    }

    /**
     * Type-0 objects stamp their static frame through Game.placeAnim at the pixel position: the
     * base frame for states 0 and 1, base + 12 for state 2. select and deselect call it after they
     * reset the state.
     */
    private void bakeFrame() {
        switch (this.params[0]) {
            case 0: {
                int base = this.params[5];
                switch (this.params[2]) {
                    case 0:
                    case 1:
                        Game.placeAnim(this.animator.source, base + 0, this.posX >> 8, this.posY >> 8);
                        return;
                    case 2:
                        Game.placeAnim(this.animator.source, base + 12, this.posX >> 8, this.posY >> 8);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Kind-11 frame step. It advances the animator and keeps types 0 and 1 on their tracks: in
     * state 1 they go back to the base track once the current one finishes, and in state 2 they go
     * to base + 12. steerActor sets state 2 between ticks; tick records it as the previous state
     * and resets the current one to 1, so a 2 is seen for one tick only.
     */
    final void tick() {
        if (animator != null) {
            animator.advance(Game.frameDelta);
        }
        switch (this.params[0]) {
            default:
                break;
            case 0: {
                int base = this.params[5];
                switch (this.params[1]) {
                    case 1:
                        if (this.animator.isFinished()) {
                            this.advanceIfDifferent(base + 0);
                        }
                        break;
                    case 2:
                        this.advanceIfDifferent(base + 12);
                        break;
                }
                break;
            }
            case 1: {
                int base = this.params[5];
                switch (this.params[1]) {
                    case 1:
                        if (this.animator.isFinished()) {
                            this.advanceIfDifferent(base + 0);
                        }
                        break;
                    case 2:
                        this.advanceIfDifferent(base + 12);
                        break;
                }
                break;
            }
        }
        if (this.isSelected()) {
            int previousInteract = this.params[2];
            int currentInteract = this.params[1];
            this.params[2] = this.params[1];
            this.params[1] = 1;
            // On each change from 2 back to 1, the hold count params[12] drops by 1. deselect runs
            // when it reaches 0, and a count of 0 or less disables this.
            if (currentInteract == 1 && previousInteract == 2) {
                int timer;
                if ((timer = this.params[12]) > 0) {
                    if (--timer <= 0) {
                        this.deselect();
                    }
                    this.setHoldCount(timer);
                }
            }
        }
    }

    /**
     * In mode 1 every actor is steered on each call, whatever its range. Mode-0 objects steer only
     * through consumeAction.
     */
    final void steerAllActors() {
        if (this.params[11] == 1) {
            for (int i = 0; i < Game.actorCount; ++i) {
                this.steerActor(Game.actors[i]);
            }
        }
    }

    /**
     * Mode 1, type 3 only. Actors with stamina of at least 1100 within 11520 (45 px) get speed
     * 3840 and a velocity rescale, and actors in range snap to track 227.
     */
    final void pickUp2() {
        if (this.params[11] == 1) {
            for (int index = 0; index < Game.actorCount; ++index) {
                Actor actor = Game.actors[index];
                switch (this.params[0]) {
                    case 3:
                        boolean flag = false;
                        if (actor.stamina >= 1100 && Game.vecLength(this.posX - actor.posX, this.posY - actor.posY) < 11520) {
                            actor.speed = 3840;
                            flag = true;
                        }
                        if (this.inRange(actor)) {
                            actor.snapToTrack(227);
                        }
                        if (flag) {
                            actor.rescaleVelocity(false);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Kind-11 drawing by type. Type 0 stamps its base frame on the top layer when called without
     * Graphics while selected, or draws base + 12 after a steering tick. Type 1 renders its
     * animator while selected or still playing. Type 3 draws an indicator and, while selected with
     * actors in range, a hit region. Type 2 draws nothing.
     */
    final void drawSelf(Graphics g) {
        switch (this.params[0]) {
            default:
                break;
            case 0: {
                int base = this.params[5];
                if (g == null) {
                    if (this.params[1] != 0) {
                        MediaEngine.drawSpriteClipped(Game.layerCount - 1, this.animator.source, base + 0, this.posX >> 8, this.posY >> 8, 0, false);
                        break;
                    }
                } else if (this.params[2] == 2) {
                    this.animator.source.drawFrame(g, base + 12, (this.posX >> 8) - (Game.cameraX >> 8) + 5, (this.posY >> 8) - (Game.cameraY >> 8) + 48, 0, 0, 0);
                }
                return;
            }
            case 1:
                if (this.animator != null) {
                    if (!this.isSelected() && this.animator.isFinished()) {
                        return;
                    }
                    this.animator.originX = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
                    this.animator.originY = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
                    this.animator.render();
                }
                return;
            case 2:
                return;
            case 3: {
                if (g == null || !this.isSelected()) {
                    break;
                }
                final int sx = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
                final int sy = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
                // Outside editing, or in scenes 30 and 31, the shared region is removed first when
                // it is registered at an index above 0.
                if ((!Game.isEditing() || Game.sceneId == 30 || Game.sceneId == 31) && Game.indexOfRegion(2, hoverIndicator) > 0) {
                    Game.removeRegion(2, Game.indexOfRegion(2, hoverIndicator));
                }
                int w = Game.animations[85].glyphWidth(0);
                int height = Game.animations[85].glyphHeight(0);
                int x = sx - w / 2;
                int y = sy - height / 2;
                // The active indicator (frame 0) shows in state 1 while actors are counted in
                // range. Outside scenes 30 and 31 it registers a region on list 2, and the shared
                // region's bounds follow the indicator. Until the tutorial is done, a hint text is
                // drawn over it.
                if (this.params[1] == 1 && this.params[14] > 0) {
                    Game.animations[85].drawFrame(g, 0, sx, sy, 0, 0, 0);
                    int id = -1;
                    if (Game.sceneId != 30 && Game.sceneId != 31) {
                        id = Game.addRegion(2, 20, 0, x, y, w, height, -1, 530, 0);
                    }
                    if (id > 0) {
                        hoverIndicator = Game.regionAt(2, id);
                    }
                    if (hoverIndicator != null) {
                        hoverIndicator.setBounds(x, y, w, height);
                    }
                    if (!Game.isTutorialDone()) {
                        Game.animations[3].setGroup(3);
                        Game.wrapBuffer = Game.animations[3].wrapText(Game.getText(2683), 120, false);
                        Game.animations[3].drawWrappedText(g, Game.getText(2683), Game.wrapBuffer, sx, sy, 0, -1, 3, -1);
                        return;
                    }
                    break;
                }
                Game.animations[85].drawFrame(g, 1, sx, sy, 0, 0, 0);
                break;
            }
        }
    }

    /**
     * Selected means any non-zero interaction state, 1 or 2.
     */
    final boolean isSelected() {
        return this.params[1] != 0;
    }

    final int getType() {
        return this.params[0];
    }

    final int getObjectId() {
        return this.params[10];
    }

    /**
     * Clears the current and previous states and stamps the frame again.
     */
    final void deselect() {
        this.params[1] = 0;
        this.params[2] = 0;
        this.bakeFrame();
    }

    private void setHoldCount(int value) {
        this.params[12] = value;
    }

    final void select() {
        this.params[1] = 1;
        this.params[2] = 0;
        this.bakeFrame();
    }

    /**
     * Applies the object's effect to one actor and marks a selected object as steering (state 2).
     * Types 0 and 1 push the actor along the object's direction, type 2 boosts it with params[8]
     * and params[9], and type 3 pulls it into an orbit.
     */
    private void steerActor(Actor actor) {
        if (this.isSelected()) {
            this.params[1] = 2;
        }
        switch (this.params[0]) {
            case 0:
                this.moveToward(actor);
                break;
            case 1:
                this.moveToward(actor);
                break;

            case 2:
                actor.boosted = true;
                actor.boostAmount = this.params[8];
                actor.boostTime = this.params[9];
                break;

            case 3: {
                int xDiff = this.posX - actor.posX;
                int yDiff = this.posY - actor.posY;
                int normalX = yDiff;
                int normalY = -xDiff;
                int dist = Game.distanceSquared(xDiff, yDiff);
                // Actors at the centre, or beyond SizeConstants.vortexRangeSquared, are ignored.
                if (dist >> 8 == 0 || dist > SizeConstants.vortexRangeSquared) {
                    break;
                }
                // The orbit radius shrinks by velocityStep(128) on each call but not below 2560
                // (10 px), so the actor spirals in toward that ring.
                int radius = Game.radiusAt(dist);
                actor.orbiting = true;
                int dot = Game.mulFixed(normalX, actor.velX) + Game.mulFixed(normalY, actor.velY);
                int sign = dot < 0 ? -1 : 1;
                int orbit = radius - Game.velocityStep(128);
                if (orbit < 2560) {
                    orbit = 2560;
                }
                // The angular step is speed over radius in pixels, times frame time × 32 / 1000.
                // The next orbit point lies that far on from the actor's angle, in the direction
                // it is already circling.
                int angVel = ((actor.speed / (radius >> 8)) * Game.frameDelta << 5) / 1000;
                int aim = Game.angleOf(xDiff, yDiff);
                if (aim < 0) {
                    aim += 4096;
                }
                int next = Game.wrapAngle(aim, sign * angVel);
                // vector from the actor to the next point on the orbit
                int toX = this.posX + (orbit * -Game.cosOf(next) >> 12) - actor.posX;
                int toY = this.posY + (orbit * -Game.sinOf(next) >> 12) - actor.posY;
                // The turn limit is 500 degrees per 1000 units, in 4096-unit angles: 40 units give
                // 20 degrees, and (20 << 12) / 360 = 227. When |delta| is below 2048 − maxTurn the
                // actor turns by maxTurn; otherwise it turns by the smaller remainder 2048 −
                // |delta|.
                int maxTurn = ((500 * Game.frameDelta / 1000) << 12) / 360;
                int delta = Game.angleDelta(Game.angleOf(-toX, -toY), Game.angleOf(actor.velX, actor.velY));
                int turnSign = delta < 0 ? -1 : 1;
                if ((delta < 0 ? -delta : delta) < 2048 - maxTurn) {
                    actor.steerBy(turnSign * maxTurn);
                } else {
                    actor.steerBy(turnSign * (2048 - (delta < 0 ? -delta : delta)));
                }
                actor.rescaleVelocity(false);
                Game.setDirtyFlag(true);
                // The sound plays only when the shared cooldown is 0, and it then sets the
                // cooldown to 800.
                if (Game.soundCooldown == 0) {
                    Game.playSound(34);
                    Game.soundCooldown = 800;
                }
                break;
            }
        }
    }

    /**
     * With a positive params[3], a per-axis test comes first, and the squared distance must then
     * be below params[4]. Otherwise the params[6] by params[7] box tested by pointInBox decides.
     * With neither set, no actor is in range.
     */
    private boolean inRange(Actor a) {
        int ax = a.posX;
        int ay = a.posY;
        if (this.params[3] > 0) {
            int dx = ax - this.posX;
            dx = dx < 0 ? -dx : dx;
            if (dx <= this.params[3]) {
                int dy = ay - this.posY;
                dy = dy < 0 ? -dy : dy;
                if (dy <= this.params[3]) {
                    int dist = Game.distanceSquared(ax - this.posX, ay - this.posY);
                    if (dist < this.params[4]) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
        if (this.params[6] > 0 && Game.pointInBox(ax, ay, this.posX, this.posY, this.params[6], this.params[7])) {
            return true;
        }
        return false;
    }

    /**
     * Called for each actor: counts the actor in params[14] when it is in range, steers it at once
     * in mode 0, and for type 3 sets the interact flag.
     */
    final void consumeAction(Actor actor) {
        if (this.inRange(actor)) {
            this.params[14]++;
            switch (this.params[11]) {
                case 0:
                    this.steerActor(actor);
                    break;
            }
            if (this.params[0] == 3) {
                Game.setInteract(true);
            }
        }
    }

    /**
     * Pushes the actor along the direction code params[5], one of 12 lattice directions: 0 is (0,
     * −2), 3 is (−2, 0), 6 is (0, 2) and 9 is (2, 0), with the other codes in between. Actors that
     * have a lock target are left alone.
     */
    private void moveToward(Actor actor) {
        int rangeX = 0;
        int rangeY = 0;
        if (actor.lockTarget != -1) {
            return;
        }
        switch (this.params[5]) {
            case 0:
                rangeY = -2;
                break;
            case 1:
                rangeX = -1;
                rangeY = -2;
                break;
            case 2:
                rangeX = -2;
                rangeY = -1;
                break;
            case 3:
                rangeX = -2;
                break;
            case 4:
                rangeX = -2;
                rangeY = 1;
                break;
            case 5:
                rangeX = -1;
                rangeY = 2;
                break;
            case 6:
                rangeY = 2;
                break;
            case 7:
                rangeX = 1;
                rangeY = 2;
                break;
            case 8:
                rangeX = 2;
                rangeY = 1;
                break;
            case 9:
                rangeX = 2;
                break;
            case 10:
                rangeX = 2;
                rangeY = -1;
                break;
            case 11:
                rangeX = 1;
                rangeY = -2;
        }
        // Snap mode: an actor within squared distance mulFixed(2560, 2560) is placed 2560 (10 px)
        // out along the direction and turned to face it.
        if (this.params[15] == 1) {
            int distance = Game.distanceSquared(actor.posX - this.posX, actor.posY - this.posY);
            if (distance < Game.mulFixed(2560, 2560)) {
                int angle = Game.angleOf(rangeX, rangeY);
                int targetX = this.posX + ((2560 * Game.cosOf(angle)) >> 12);
                int targetY = this.posY + ((2560 * Game.sinOf(angle)) >> 12);
                actor.setPosition(targetX, targetY);
                actor.setHeading(angle);
            }
        } else {
            // Otherwise the actor speeds up along the direction by velocityStep(512). When it is
            // on one side of the direction line and moving further out on that side, a correction
            // is added in proportion to its distance from the line, clamped to 0..6400 and divided
            // by 25.
            Game.unitVector(rangeX << 8, rangeY << 8);
            int vx = Game.resultX;
            int vy = Game.resultY;
            int centerSide = Game.sideOfLine(actor.posX, actor.posY, this.posX, this.posY, this.posX + vx, this.posY + vy);
            int normalX = -vy;
            int normalY = vx;
            int accelX = Game.mulFixed(vx, Game.velocityStep(512));
            int accelY = Game.mulFixed(vy, Game.velocityStep(512));
            int side = Game.mulFixed(actor.velX, normalX) + Game.mulFixed(actor.velY, normalY) < 0 ? -1 : 1;
            if (centerSide == 1 && side > 0 || centerSide == -1 && side < 0) {
                int localDistance = Game.projectDistance(actor.posX, actor.posY, this.posX, this.posY, vx, vy);
                localDistance = 6400 < (localDistance < 0 ? 0 : localDistance) ? 6400 : (localDistance < 0 ? 0 : localDistance);
                int sideScale = Game.velocityStep(Game.mulFixed(1024, localDistance / 25));
                if (centerSide == 1) {
                    accelX -= Game.mulFixed(sideScale, normalX);
                    accelY -= Game.mulFixed(sideScale, vx);
                } else {
                    accelX += Game.mulFixed(sideScale, normalX);
                    accelY += Game.mulFixed(sideScale, vx);
                }
            }
            // The velocity is normalised by its new length through scaleVector and then passed to
            // rescaleVelocity. A zero velocity is left as it is.
            actor.velX += accelX;
            actor.velY += accelY;
            actor.speed = Game.vecLength(actor.velX, actor.velY);
            if (actor.speed != 0) {
                Game.scaleVector(actor.velX, actor.velY, actor.speed);
                actor.velX = Game.resultX;
                actor.velY = Game.resultY;
                actor.rescaleVelocity(false);
            }
        }
        // deflected is set for every actor handled. Sound 33 plays only when the shared cooldown
        // is 0, and it then sets the cooldown to 3000.
        actor.deflected = true;
        if (Game.soundCooldown == 0) {
            Game.playSound(33);
            Game.soundCooldown = 3000;
        }
    }

    /**
     * Effects 83 and 84 are started as a pair, and 84 uses Game.startEffectGroup.
     */
    static void placeStartEffects() {
        Game.spawnEffect(83, 43, -1, false);
        Game.spawnEffect(84, 44, Game.startEffectGroup, true);
    }

    /**
     * Rebuilds the images of animation 83 for one group: it releases the old images, renders the
     * group's range, releases the buffers and then selects the group, which kind-11 type-0 objects
     * read in setup.
     */
    static void startEffect(int group) {
        Game.animations[83].releaseImages();
        Game.animations[83].renderRange(group, 0, -1, -1);
        Game.animations[83].releaseBuffers(true);
        Game.animations[83].setGroup(group);
    }

    static void clearEffects() {
        Game.removeEffect(83);
        Game.removeEffect(84);
    }

    /**
     * Kind-4 frame step: a shot outside the view ends at once. Inside the view it moves by
     * sub-type, resyncs its box and looks for a hit. Sub-type 0 is destroyed by the first tile,
     * group member, pickup, hazard or trigger it meets. Sub-type 1 pairs two matching tiles and,
     * after its timer, strikes one of them. Sub-type 2 ends on the first actor it bounces.
     */
    final void updateShot() {
        // Game.frameDelta is capped at Game.maxFrame for this call and restored on exit, so every
        // call made from here that reads it sees the capped step.
        int oldDelta = Game.frameDelta;
        if (Game.frameDelta > Game.maxFrame) {
            Game.frameDelta = Game.maxFrame;
        }
        Animation2 proj = this;
        int x = proj.params[1];
        int y = proj.params[2];
        int w = proj.params[3];
        int h = proj.params[4];
        boolean inView = Game.rectHit(Game.viewX, Game.viewY, Game.viewW, Game.viewH, x, y, w, h);
        if (inView) {
            switch (proj.params[0]) {
                case 0:
                    proj.applyVelocity();
                    break;
                case 1: {
                    proj.applyVelocity();
                    // Sub-type 1 spans its level's length along its facing. Facings 0 and 1 make
                    // it length × 256 wide and 216 px high; facings 2 and 3 make it 120 px wide
                    // and length × 256 high.
                    int[] radii = LayoutConstants.levelRadii;
                    int length = radii[proj.params[16]];
                    switch (proj.params[14]) {
                        case 0:
                        case 1:
                            proj.params[3] = length << 8;
                            proj.params[4] = 432 << 7;
                            break;
                        case 2:
                        case 3:
                            proj.params[3] = 30720;
                            proj.params[4] = length << 8;
                            break;
                    }
                    break;
                }
                case 2:
                    proj.applyVelocity();
                    proj.params[3] += Game.velocityStep(proj.params[11]);
                    break;
            }
            proj.syncPosition();
            // The tile under the centre point is checked for every sub-type. Sub-type 1 skips the
            // rest of the search, and sub-type 0 also scans the tiles under its whole box.
            int hitUnitId = Animation2.firstTileIn(proj.posX, proj.posY, 0, 0);
            if (hitUnitId < 0 && proj.params[0] != 1) {
                if (hitUnitId < 0 && proj.params[0] == 0) {
                    hitUnitId = Animation2.firstTileIn(proj.params[1], proj.params[2], proj.params[3], proj.params[4]);
                }
                if (hitUnitId < 0) {
                    x = proj.params[1];
                    y = proj.params[2];
                    w = proj.params[3];
                    h = proj.params[4];
                    int found = -1;
                    search:
                    {
                        // Next come members of active mobile groups whose fixed-point box overlaps
                        // the shot. The first one found makes its group react at angle 1024 and
                        // stops the search.
                        if (Game.unitAnims != null) {
                            for (int e = 0; e < Game.entityCount; e++) {
                                if (Game.unitAnims[e] == null) {
                                    continue;
                                }
                                Animation2 other = Game.unitAnims[e];
                                if (other.isMobile() && other.params[16] == 1 && other.slots != null) {
                                    for (int s = 0; s < other.slots.length; s++) {
                                        int id = other.slots[s];
                                        if (id >= 0 && Game.units[id] != null && !Game.units[id].isDestroyed()
                                                && Game.rectHit(x, y, w, h, Game.units[id].tileX + Game.units[id].moveOffsetX,
                                                Game.units[id].tileY + Game.units[id].moveOffsetY,
                                                Game.units[id].width * 2560, Game.units[id].height * 2560)) {
                                            other.reactToHit(1024, Game.units[id]);
                                            found = id;
                                            break search;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    hitUnitId = found;
                }
                if (hitUnitId < 0) {
                    x = proj.params[1];
                    y = proj.params[2];
                    w = proj.params[3];
                    h = proj.params[4];
                    int found = -1;
                    // Last come the pickups, each tested with a box at its centre sized from its
                    // unit. Sub-type 0 knocks the first one back with velocityStep(1280).
                    for (int p = 0; p < Game.pickupCount; p++) {
                        Actor coin = Game.pickups[p];
                        Unit body = Game.units[coin.itemId];
                        if (!Game.rectHit(x, y, w, h, coin.posX - coin.halfWidth, coin.posY - coin.halfWidth, body.width * 2560, body.height * 2560)) {
                            continue;
                        }
                        if (proj.params[0] == 0) {
                            coin.knockBack(x, y, Game.velocityStep(1280));
                        }
                        found = coin.itemId;
                        break;
                    }
                    hitUnitId = found;
                }
            }
            // A sub-type-0 hit damages the unit with cause 1 and ends the shot.
            if (hitUnitId >= 0 && proj.params[0] == 0) {
                Game.damageUnit(hitUnitId, null, -1, 1);
                proj.state = 0;
            }
            // Sub-type 1 pairs only while it is unpaired. The cells at the centre and at the two
            // ends along its facing are clamped into the grid. The tile under the centre, or else
            // the end tiles, is offered to findAdjacentTile, with the partner required to lie
            // within the shot's cell range. A partner makes the pair with sound 49.
            if (proj.params[0] == 1 && proj.params[5] == -1) {
                proj.params[5] = -1;
                proj.setPairTile(-1);
                int srcX = proj.posX;
                int srcY = proj.posY;
                int halfW = proj.params[3] >> 1;
                int halfH = proj.params[4] >> 1;
                int col = srcX / 2560;
                int row = srcY / 2560;
                int leftCol = (srcX - halfW) / 2560;
                int leftRow = row;
                int rightCol = (srcX + halfW) / 2560;
                int rightRow = row;
                int topCol = col;
                int topRow = (srcY - halfH) / 2560;
                int bottomCol = col;
                int bottomRow = (srcY + halfH) / 2560;
                int firstCol = 0;
                int firstRow = 0;
                int secondCol = 0;
                int secondRow = 0;
                // clamp every cell into the tile grid
                int gridCol = Game.tileGrid.length - 1 < (col < 0 ? 0 : col) ? Game.tileGrid.length - 1 : col < 0 ? 0 : col;
                int gridRow = Game.tileGrid[0].length - 1 < (row < 0 ? 0 : row) ? Game.tileGrid[0].length - 1 : row < 0 ? 0 : row;
                // With a 24-column grid, a column of −1 becomes 0 and a column of 30 becomes 23.
                int gridLeftCol = Game.tileGrid.length - 1 < (leftCol < 0 ? 0 : leftCol) ? Game.tileGrid.length - 1 : leftCol < 0 ? 0 : leftCol;
                int gridLeftRow = Game.tileGrid[0].length - 1 < (leftRow < 0 ? 0 : leftRow) ? Game.tileGrid[0].length - 1 : leftRow < 0 ? 0 : leftRow;
                int gridRightCol = Game.tileGrid.length - 1 < (rightCol < 0 ? 0 : rightCol) ? Game.tileGrid.length - 1 : rightCol < 0 ? 0 : rightCol;
                int gridRightRow = Game.tileGrid[0].length - 1 < (rightRow < 0 ? 0 : rightRow) ? Game.tileGrid[0].length - 1 : rightRow < 0 ? 0 : rightRow;
                int gridTopCol = Game.tileGrid.length - 1 < (topCol < 0 ? 0 : topCol) ? Game.tileGrid.length - 1 : topCol < 0 ? 0 : topCol;
                int gridTopRow = Game.tileGrid[0].length - 1 < (topRow < 0 ? 0 : topRow) ? Game.tileGrid[0].length - 1 : topRow < 0 ? 0 : topRow;
                int gridBottomCol = Game.tileGrid.length - 1 < (bottomCol < 0 ? 0 : bottomCol) ? Game.tileGrid.length - 1 : bottomCol < 0 ? 0 : bottomCol;
                int gridBottomRow = Game.tileGrid[0].length - 1 < (bottomRow < 0 ? 0 : bottomRow) ? Game.tileGrid[0].length - 1 : bottomRow < 0 ? 0 : bottomRow;
                switch (proj.params[14]) {
                    case 0:
                    case 1:
                        firstCol = gridLeftCol;
                        firstRow = gridLeftRow;
                        secondCol = gridRightCol;
                        secondRow = gridRightRow;
                        break;
                    case 2:
                    case 3:
                        firstCol = gridTopCol;
                        firstRow = gridTopRow;
                        secondCol = gridBottomCol;
                        secondRow = gridBottomRow;
                        break;
                }
                if (gridCol < Game.tileGrid.length && gridCol >= 0) {
                    short idx = -1;
                    int partner = -1;
                    if (Game.tileGrid[gridCol][gridRow] >= 0 && Game.tileGrid[gridCol][gridRow] != -1) {
                        partner = proj.findAdjacentTile(gridCol, gridRow, gridLeftCol, gridRightCol, gridTopRow, gridBottomRow);
                        idx = Game.tileGrid[gridCol][gridRow];
                    }
                    if (partner < 0) {
                        if (Game.tileGrid[firstCol][firstRow] >= 0 && Game.tileGrid[firstCol][firstRow] != idx) {
                            partner = proj.findAdjacentTile(firstCol, firstRow, gridLeftCol, gridRightCol, gridTopRow, gridBottomRow);
                            idx = Game.tileGrid[firstCol][firstRow];
                        }
                        if (partner < 0 && Game.tileGrid[secondCol][secondRow] >= 0 && Game.tileGrid[secondCol][secondRow] != idx) {
                            partner = proj.findAdjacentTile(secondCol, secondRow, gridLeftCol, gridRightCol, gridTopRow, gridBottomRow);
                            idx = Game.tileGrid[secondCol][secondRow];
                        }
                    }
                    if (partner >= 0 && idx >= 0) {
                        Game.playSound(49);
                        proj.params[5] = partner;
                        proj.setPairTile(idx);
                    }
                }
            }
            // Sub-type 2 ends on the first actor it touches that is not orbiting, and bounces that
            // actor.
            for (int a = 0; a < Game.actorCount; a++) {
                Actor actor = Game.actors[a];
                if (actor == null) continue;
                switch (proj.params[0]) {
                    case 2:
                        if (!actor.orbiting && actor.touchesSprite(proj)) {
                            actor.bounceOffSprite(proj);
                            proj.state = 0;
                        }
                        break;
                }
            }
            // Hazards other than behaviour 29 destroy a sub-type-0 shot that overlaps them.
            for (int h2 = 0; h2 < Game.hazardCount; h2++) {
                if (Game.hazards[h2].params[4] == 29) continue;
                if (Game.rectHit(Game.hazards[h2].params[0], Game.hazards[h2].params[1], Game.hazards[h2].params[2], Game.hazards[h2].params[3], proj.params[1], proj.params[2], proj.params[3], proj.params[4])) {
                    switch (proj.params[0]) {
                        case 0:
                            proj.state = 0;
                            break;
                    }
                }
            }
            // A live trigger that overlaps a sub-type-0 shot fires at the shot's top-left, and the
            // shot ends.
            for (int t = 0; t < Game.triggerCount; t++) {
                if (Game.triggers[t] == null || !Game.triggers[t].isLive() || !Game.triggers[t].overlapsRect(proj.params[1], proj.params[2], proj.params[3], proj.params[4]))
                    continue;
                switch (proj.params[0]) {
                    case 0:
                        Game.triggers[t].fire(proj.params[1], proj.params[2], 15, 0);
                        proj.state = 0;
                        break;
                }
            }
            // The sub-type-1 timer params[8] starts at 200 and runs only once the shot is paired.
            // When it crosses below 100, Game.pickTarget chooses one of the two tiles, or the shot
            // ends if either tile is gone. At 0 the shot ends.
            if (proj.params[0] == 1) {
                int prevTimer = proj.params[8];
                if (proj.params[5] >= 0) {
                    proj.params[8] -= Game.frameDelta;
                }
                if (proj.params[8] < 100 && prevTimer >= 100 && proj.state != 0) {
                    if (Game.units[proj.params[5]] != null && Game.units[proj.params[6]] != null) {
                        proj.params[7] = Game.pickTarget(proj.params[5], proj.params[6]);
                        // the chosen one is struck as a shot strikes (damageUnit cause 1)
                        Game.damageUnit(proj.params[7], null, -1, 1);
                    } else {
                        proj.state = 0;
                    }
                } else if (proj.params[8] <= 0 && proj.state != 0) {
                    proj.state = 0;
                }
            }
        } else {
            proj.state = 0;
        }
        Game.frameDelta = oldDelta;
    }

    /**
     * Scans every 10-px cell from (x, y) to (x + w, y + h) inclusive, column by column and top to
     * bottom within each, and returns the first non-negative tile id. With w and h both 0, only
     * the cell under the point is checked.
     */
    private static int firstTileIn(int x, int y, int w, int h) {
        int cellLeft = x / 2560;
        int cellRight = (x + w) / 2560;
        int cellTop = y / 2560;
        int cellBottom = (y + h) / 2560;
        for (int cx = cellLeft; cx <= cellRight; cx++) {
            for (int cy = cellTop; cy <= cellBottom; cy++) {
                short t;
                if ((t = Game.tileAt(cx, cy, Game.tileGrid)) >= 0) return t;
            }
        }
        return -1;
    }

    /**
     * Kind-4 drawing by sub-type. Sub-type 0 draws frame 0 of animation 81 with its flip. Sub-type
     * 1 draws its level frame of animation 78 while the timer is 200; after that it fills the
     * paired tiles (timer 100 and up) or the chosen tile (below 100) with a fill value picked by
     * the timer. Sub-type 2 draws a stretched bar from animation 82.
     */
    final void paintFrame(Graphics g) {
        Animation a;
        switch (params[0]) {
            case 0: {
                Animation a1 = Game.animations[81];
                a1.drawFrame(g, 0, (posX >> 8) - (Game.cameraX >> 8) + 5, (posY >> 8) - (Game.cameraY >> 8) + 48, this.params[15], 0, 0);
                break;
            }
            case 1: {
                if (this.params[8] == 200) {
                    a = Game.animations[78];
                    a.drawFrame(g, this.params[16], (this.posX >> 8) - (Game.cameraX >> 8) + 5, (this.posY >> 8) - (Game.cameraY >> 8) + 48, this.params[15], 0, 0);
                    return;
                }
                // Timer values 1 to 9 pick their own fill value; every other timer uses 16777215.
                int fillCol = 16777215;
                switch (this.params[8]) {
                    case 1:
                        fillCol = 301989887;
                        break;
                    case 2:
                        fillCol = 1157627903;
                        break;
                    case 3:
                        fillCol = -1996488705;
                        break;
                    case 4:
                        fillCol = -1140850689;
                        break;
                    case 5:
                        fillCol = -1;
                        break;
                    case 6:
                        fillCol = -570425345;
                        break;
                    case 7:
                        fillCol = -1711276033;
                        break;
                    case 8:
                        fillCol = 1728053247;
                        break;
                    case 9:
                        fillCol = 872415231;
                        break;
                }
                g.setColor(fillCol);
                if (this.params[8] >= 100) {
                    // Each tile rectangle is the tile's cell position × 10 px, moved to the
                    // screen.
                    if (this.params[5] >= 0 && Game.units[this.params[5]] != null) {
                        g.fillRect(Game.units[this.params[5]].tileX * 10 + 5 - (Game.cameraX >> 8),
                                Game.units[this.params[5]].tileY * 10 + 48 - (Game.cameraY >> 8), Game.units[this.params[5]].width * 10,
                                Game.units[this.params[5]].height * 10);
                    }
                    if (this.params[6] >= 0 && Game.units[this.params[6]] != null) {
                        g.fillRect(Game.units[this.params[6]].tileX * 10 + 5 - (Game.cameraX >> 8),
                                Game.units[this.params[6]].tileY * 10 + 48 - (Game.cameraY >> 8), Game.units[this.params[6]].width * 10,
                                Game.units[this.params[6]].height * 10);
                    }
                } else if (this.params[8] > 0 && this.params[7] >= 0 && Game.units[this.params[7]] != null) {
                    g.fillRect(Game.units[this.params[7]].tileX * 10 + 5 - (Game.cameraX >> 8),
                            Game.units[this.params[7]].tileY * 10 + 48 - (Game.cameraY >> 8), Game.units[this.params[7]].width * 10,
                            Game.units[this.params[7]].height * 10);
                }
                break;
            }
            // The bar has end pieces at both edges (frames 3 and 5, then 0 and 2) and frames 4 and
            // 1 repeated between them. One more piece is drawn than fits, and the clip trims it.
            // The clip is reset to the full 240 × 432 screen afterwards.
            case 2: {
                int cy = (this.posY >> 8) - (Game.cameraY >> 8) + 48;
                int width = this.params[3] >> 8;
                int cx = (this.posX - (this.params[3] >> 1) >> 8) - (Game.cameraX >> 8) + 5;
                int cx2 = cx + width;
                int tileWidth = Game.animations[82].glyphWidth(0);
                Animation a2 = Game.animations[82];
                a2.drawFrame(g, 3, cx, cy, this.params[15], 0, 0);
                Animation a3 = Game.animations[82];
                a3.drawFrame(g, 5, cx2 - tileWidth, cy, this.params[15], 0, 0);
                Animation a4 = Game.animations[82];
                a4.drawFrame(g, 0, cx, cy, this.params[15], 0, 0);
                Animation a5 = Game.animations[82];
                a5.drawFrame(g, 2, cx2 - tileWidth, cy, this.params[15], 0, 0);
                int cx3 = cx + tileWidth;
                int innerWidth = width - (tileWidth << 1);
                int count = innerWidth / tileWidth;
                count++;
                g.setClip(cx3, 48, innerWidth, 384);
                for (int i = 0; i < count; i++) {
                    int cx4 = cx3 + i * tileWidth;
                    Animation aMid = Game.animations[82];
                    aMid.drawFrame(g, 4, cx4, cy, this.params[15], 0, 0);
                    Animation aTop = Game.animations[82];
                    aTop.drawFrame(g, 1, cx4, cy, this.params[15], 0, 0);
                }
                g.setClip(0, 0, 240, 432);
                break;
            }
        }
    }

    final int getFacing() {
        return this.params[14];
    }

    private void setFlip(int value) {
        this.params[15] = value;
    }

    /**
     * Moves the shot by its velocity params[12] and params[13] through velocityStep.
     */
    private void applyVelocity() {
        this.posX += Game.velocityStep(this.params[12]);
        this.posY += Game.velocityStep(this.params[13]);
    }

    /**
     * Keeps the box's top-left centred on the position: posX 25600 with width 5120 gives a left
     * edge of 23040.
     */
    final void syncPosition() {
        this.params[1] = this.posX - (this.params[3] >> 1);
        this.params[2] = this.posY - (this.params[4] >> 1);
    }

    /**
     * Finds a tile that can pair with the tile at (col, row). Only unlocked tiles with orientation
     * 0, 2, 4 or 6 and a type code other than 11, 30 or 31 qualify. The neighbours are tried left,
     * right, above and then below, taken at the tile's own cell position, which is used directly
     * as a grid index. The first neighbour that canShareTile accepts is returned.
     */
    private int findAdjacentTile(int col, int row, int minX, int maxX, int minY, int maxY) {
        short[][] tiles = Game.tileGrid;
        short dest;
        if ((dest = tiles[col][row]) < 0) {
            return -1;
        }
        if (!Game.units[dest].isLocked() && Game.units[dest].typeCodes[0] != 11 && Game.units[dest].typeCodes[0] != 30 && Game.units[dest].typeCodes[0] != 31) {
            if (Game.units[dest].orientation == 0 || Game.units[dest].orientation == 2 || Game.units[dest].orientation == 4 || Game.units[dest].orientation == 6) {
                int xx = Game.units[dest].tileX;
                int dY = Game.units[dest].tileY;
                int sW = Game.units[dest].width;
                int sH = Game.units[dest].height;
                if (xx > 0 && tiles[xx - 1][dY] >= 0 && canShareTile(dest, tiles[xx - 1][dY], minX, maxX, minY, maxY)) {
                    return tiles[xx - 1][dY];
                }
                if (xx + sW < tiles.length && tiles[xx + sW][dY] >= 0 && canShareTile(dest, tiles[xx + sW][dY], minX, maxX, minY, maxY)) {
                    return tiles[xx + sW][dY];
                }
                if (dY > 0 && tiles[xx][dY - 1] >= 0 && canShareTile(dest, tiles[xx][dY - 1], minX, maxX, minY, maxY)) {
                    return tiles[xx][dY - 1];
                }
                if (dY + sH < tiles[0].length && tiles[xx][dY + sH] >= 0 && canShareTile(dest, tiles[xx][dY + sH], minX, maxX, minY, maxY)) {
                    return tiles[xx][dY + sH];
                }
            }
            return -1;
        }
        return -1;
    }


    /**
     * Two tiles match when they share column and width or row and height and have the same
     * orientation. The second tile must also lie inside the cell range minX..maxX by minY..maxY,
     * be unlocked and have an allowed type code.
     */
    private static boolean canShareTile(int tile1, int tile2, int minX, int maxX, int minY, int maxY) {
        int x1 = Game.units[tile1].tileX;
        int y1 = Game.units[tile1].tileY;
        int w1 = Game.units[tile1].width;
        int h1 = Game.units[tile1].height;
        int orientation = Game.units[tile1].orientation;
        int x2 = Game.units[tile2].tileX;
        int y2 = Game.units[tile2].tileY;
        int w2 = Game.units[tile2].width;
        int h2 = Game.units[tile2].height;
        if ((x1 == x2 && w1 == w2 || y1 == y2 && h1 == h2) && orientation == Game.units[tile2].orientation && minX <= Game.units[tile2].tileX && maxX >= Game.units[tile2].tileX + Game.units[tile2].width - 1 && minY <= Game.units[tile2].tileY && maxY >= Game.units[tile2].tileY + Game.units[tile2].height - 1 && !Game.units[tile2].isLocked() && Game.units[tile2].typeCodes[0] != 11 && Game.units[tile2].typeCodes[0] != 30 && Game.units[tile2].typeCodes[0] != 31) {
            return true;
        }
        return false;
    }

    private void setPairTile(int value) {
        this.params[6] = value;
    }

    /**
     * Restores the charges and resets the sub-type's working state. Sub-type 0 clears its scan,
     * timer and drop phase and allocates its 550-entry unit list the first time. Sub-type 6 goes
     * to animation state 3 when armed, and to 2 otherwise.
     */
    private void resetZone() {
        this.setCharges(this.params[7]);
        switch (this.params[1]) {
            case 0:
                this.setScanned(false);
                this.setTimerValue(0);
                this.setDropStarted(false);
                if (this.slots == null) {
                    this.slots = new int[550];
                }
                return;
            case 6:
                if (this.hasAction()) {
                    this.setAnimState3(3);
                    return;
                }
                this.setAnimState3(2);
                break;
        }
    }

    /**
     * Kind-12 frame step by sub-type. Sub-types 0, 1 and 2 run the zone's script through
     * releaseTargetAt when their condition holds while armed. Sub-type 3 completes the level or
     * advances the stage instead. Sub-type 6 catches, holds and animates.
     */
    final void updateActions() {
        switch (this.params[1]) {
            case 0: {
                if (!this.hasAction()) {
                    return;
                }
                if (!this.paused) {
                    // While the drop phase runs, progress params[14] advances by 10240 per 1000
                    // time units, forty entries, and fast-forward freezes it. It flashes the three
                    // scanned units from progress >> 8 onward, skipping index 0 and anything past
                    // the count.
                    if (this.params[12] != -1) {
                        if (!this.wasBare()) {
                            int dt = Game.frameDelta;
                            if (Game.fastForward) {
                                Game.skipRequested = true;
                            }
                            if (Game.fastForward) {
                                dt = 0;
                            }
                            int top = this.params[14] >> 8;
                            if (top <= this.params[13]) {
                                this.setProgress(this.params[14] + dt * 10240 / 1000);
                                for (int j = top; j < top + 3; ++j) {
                                    if (j <= 0 || j > this.params[13] || this.slots[j] < 0 || Game.units[this.slots[j]] == null)
                                        continue;
                                    Game.units[this.slots[j]].flash();
                                }
                            }
                        }
                    } else {
                        if (Game.fastForward) {
                            Game.skipRequested = true;
                        }
                        // While params[12] is -1, params[11] counts up to 1000. Once it reaches 1000, the
                        // drop phase starts from progress 0.
                        if (!Game.fastForward && this.params[11] < 1000) {
                            this.params[11] += Game.frameDelta;
                            if (this.params[11] >= 1000) {
                                this.setTimerValue(1000);
                                this.setDropStarted(true);
                                this.setProgress(0);
                            }
                        }
                    }
                }
                // The box is in fixed point, with the position as its top-left and params[3] by
                // params[4] as its size.
                int a = this.posX;
                int b = this.posY;
                int w = this.params[3];
                int h = this.params[4];
                // Runs once, because setScanned sets params[9] to 1. Units are stored from index 1,
                // since cnt is incremented before the store, so at most 549 fit.
                if (this.params[9] != 1) {
                    this.setBare(true);
                    // A box over a platform or a ramp is not bare, and only then are units
                    // gathered: live blocking units that are linked to an entity inside the box,
                    // or that overlap the box themselves.
                    if (Game.overlapsPlatform(a, b, w, h) || Game.overlapsRamp(a, b, w, h)) {
                        this.setBare(false);
                    }
                    if (!this.wasBare()) {
                        int cnt = 0;
                        Unit[] units = Game.units;
                        if (units != null) {
                            for (int k = 0; k < Game.unitCount; ++k) {
                                Unit unit = units[k];
                                if (unit == null || !unit.blocks || unit.isDestroyed()) {
                                    continue;
                                }
                                if (unit.linkedIndex < 0 || !Game.pointInBox(Game.unitAnims[unit.linkedIndex].posX, Game.unitAnims[unit.linkedIndex].posY, a, b, w, h)) {
                                    if (!Game.rectHit(unit.pixelLeft(), unit.pixelTop(), unit.width * 2560, unit.height * 2560, a, b, w, h))
                                        continue;
                                }
                                ++cnt;
                                this.slots[cnt] = k;
                            }
                        }
                        this.params[13] = cnt;
                    }
                    this.setScanned(true);
                }
                // The script fires on every frame the condition holds, spending one charge each
                // time, until releaseTargetAt disarms the zone. The condition for a bare zone is
                // that no brick or wall overlaps it; for any other zone it is that no platform,
                // ramp or wall overlaps it.
                if (this.wasBare()) {
                    if (!Game.overlapsBrick(a, b, w, h) && !Game.overlapsWall(a, b, w, h)) {
                        this.releaseTargetAt(null);
                    }
                } else if (!Game.overlapsPlatform(a, b, w, h) && !Game.overlapsRamp(a, b, w, h) && !Game.overlapsWall(a, b, w, h)) {
                    this.releaseTargetAt(null);
                }
                return;
            }
            // Sub-type 1 tracks whether any actor not in state 3 is inside. params[8] = 0 fires
            // when the zone becomes empty; params[8] = 1 fires when it becomes occupied and passes
            // the actor inside.
            case 1: {
                if (!this.hasAction()) {
                    return;
                }
                int before = this.params[9];
                boolean inside = false;
                for (int i = 0; i < Game.actorCount; ++i) {
                    int rx = Game.actors[i].posX;
                    int ry = Game.actors[i].posY;
                    if (Game.actors[i].state != 3 && Game.pointInBox(rx, ry, this.posX, this.posY, this.params[3], this.params[4])) {
                        inside = true;
                        break;
                    }
                }
                if (inside) {
                    this.params[9] = 1;
                } else {
                    this.params[9] = 0;
                }
                int now = this.params[9];
                switch (this.params[8]) {
                    case 0:
                        if (before == 1 && now == 0) {
                            this.releaseTargetAt(null);
                        }
                        return;
                    case 1:
                        if (before == 0 && now == 1) {
                            this.releaseTargetAt(this.actorInside());
                        }
                        return;
                    default:
                        return;
                }
            }
            // Sub-type 2 fires while progress is below params[9] percent: 30 of 120 is 25, so a
            // threshold of 50 fires.
            case 2: {
                if (this.hasAction()) {
                    int threshold = this.params[9];
                    if (100 * Game.progressCount / Game.progressTotal < threshold) {
                        this.releaseTargetAt(null);
                    }
                }
                return;
            }
            // Sub-type 3. With the focus actor in state 5, actors in state 3 inside the box are
            // released and marked, and drops carried by such actors are moved to the centre or
            // removed. The level completes when no actor or drop is left outside and nothing is
            // pending. Otherwise the first actor inside is selected and released, and the stage
            // advances.
            case 3: {
                if (!this.hasAction()) {
                    return;
                }
                if (Game.focusActor != null) {
                    if (Game.focusActor.state == 5) {
                        Game.setControlState(true, false);
                        boolean actorsDone = true;
                        for (int i = 0; i < Game.actorCount; i++) {
                            if (Game.actors[i].state == 3) {
                                Actor actor = Game.actors[i];
                                if (Game.pointInBox(actor.posX, actor.posY, this.posX, this.posY, this.params[3], this.params[4])) {
                                    Game.releaseActor(Game.actors[i]);
                                    Game.showMarker(this.posX + (this.params[3] >> 1), this.posY + (this.params[4] >> 1));
                                } else {
                                    actorsDone = false;
                                }
                            }
                        }
                        boolean dropsDone = true;
                        int centerX = this.posX + (this.params[3] >> 1);
                        int centerY = this.posY + (this.params[4] >> 1);
                        for (int i = 0; i < Game.drops.length; i++) {
                            if (Game.drops[i].state != 0) {
                                Animation2 drop = Game.drops[i];
                                Actor carried = (Actor) drop.target;
                                // Drops are tested with the box layout that kind 2 uses, centre ±
                                // half of params[3] and params[4]. A drop that has no carrier,
                                // whose carrier is not in state 3 or 5, or that is released, is
                                // removed.
                                if (carried != null && drop.params[11] != 1 && (carried.state == 3 || carried.state == 5)) {
                                    if (Game.rectHit(drop.posX - (drop.params[3] << 7), drop.posY - (drop.params[4] << 7), drop.params[3] << 8, drop.params[4] << 8, this.posX, this.posY, this.params[3], this.params[4])) {
                                        Game.moveDrop(i, centerX, centerY);
                                        continue;
                                    }
                                    dropsDone = false;
                                    continue;
                                }
                                Game.removeDrop(i);
                            }
                        }
                        if (actorsDone && dropsDone && Game.pendingCount == 0) {
                            Game.completeLevel();
                        }
                    } else {
                        Actor carrier;
                        if ((carrier = this.actorInside()) != null) {
                            Game.followEnabled = false;
                            Game.selectActor(carrier);
                            Game.releaseActor(carrier);
                            Game.showMarker(this.posX + (this.params[3] >> 1), this.posY + (this.params[4] >> 1));
                            Game.advanceStage();
                        }
                    }
                }
                Game.updateTargets();
                Game.refreshHud();
                return;
            }
            case 4:
                return;
            // Sub-type 6 while armed and not holding: actors in state 1 within range pixels on
            // both axes are pulled with strength params[12] when inside rangeSquared << 8. An
            // actor within squared distance 36864 is caught instead: it is stopped, pinned and set
            // to state 6, animation state 1 begins, and the script runs with that actor.
            case 6: {
                if (this.hasAction() && !this.isHolding()) {
                    int range = this.params[11];
                    int rangeSquared = range * range;
                    int pull = this.params[12];
                    int a = this.posX;
                    int b = this.posY;
                    for (int idx = 0; idx < Game.actorCount; ++idx) {
                        Actor actor;
                        if ((actor = Game.actors[idx]) != null && actor.state == 1 && (a - actor.posX < 0 ? -(a - actor.posX) : a - actor.posX) <= range << 8 && (b - actor.posY < 0 ? -(b - actor.posY) : b - actor.posY) <= range << 8) {
                            int delta = Game.distanceSquared(a - actor.posX, b - actor.posY);
                            if (delta < 36864) {
                                Actor caught = Game.actors[idx];
                                this.params[8] = 1;
                                this.target = caught;
                                caught.state = 6;
                                caught.stop();
                                caught.clearPathLock();
                                caught.setPosition(this.posX, this.posY);
                                Game.playSound(30);
                                this.setAnimState3(1);
                                this.releaseTargetAt(caught);
                                break;
                            }
                            if (delta < rangeSquared << 8) {
                                actor.attract(a, b, pull);
                            }
                        }
                    }
                }
                if (this.isHolding()) {
                    Actor actor = (Actor) this.target;
                    actor.setPosition(this.posX, this.posY);
                }
                // Animation states: 0 is idle on track 0 and goes to 4 when disarmed. 1 is
                // catching and goes back to 0 once released while armed, or to 4 otherwise. 2
                // stays on track 2 until armed, then goes to 3. States 3 and 4 play their track to
                // the end and then move to 0 and 2.
                switch (this.params[13]) {
                    case 0:
                        this.advanceIfDifferent(0);
                        if (!this.hasAction()) {
                            this.setAnimState3(4);
                        }
                        break;
                    case 1:
                        this.advanceIfDifferent(0);
                        if (!this.isHolding()) {
                            if (this.hasAction()) {
                                this.setAnimState3(0);
                                break;
                            }
                            this.setAnimState3(4);
                        }
                        break;
                    case 2:
                        this.advanceIfDifferent(2);
                        if (this.hasAction()) {
                            this.setAnimState3(3);
                        }
                        break;
                    case 3:
                        this.advanceIfDifferent(3);
                        if (this.animator.isFinished()) {
                            this.setAnimState3(0);
                        }
                        break;
                    case 4:
                        this.advanceIfDifferent(4);
                        if (this.animator.isFinished()) {
                            this.setAnimState3(2);
                        }
                        break;
                }
                this.updateCell();
                break;
            }
        }
    }

    /**
     * Sub-type 3 requests a skip and, while armed, draws the cursor at the box centre in screen
     * pixels. Sub-type 6 draws its sprite. Sub-type 0 and all others draw nothing.
     */
    final void drawIndicatorAt(Graphics g, int offset) {
        if (this.paused) {
            return;
        }
        switch (this.params[1]) {
            case 0:
                return;
            case 3:
                Game.skipRequested = true;
                if (this.hasAction()) {
                    int screenX = (this.posX >> 8) - (Game.cameraX >> 8) + 5;
                    int screenY = (this.posY + offset >> 8) - (Game.cameraY >> 8) + 48;
                    Game.drawCursor(screenX + ((this.params[3] >> 8) >> 1), screenY + ((this.params[4] >> 8) >> 1));
                }
                return;
            case 6:
                this.paintAt(g, offset);
                break;
        }
    }


    /**
     * Spends one charge and starts script params[5] with the given actor. When the script does not
     * start, the charge is refunded. When the last charge went to a script that started, the zone
     * disarms: with 1 charge and a successful start, the charges reach 0 and params[2] is cleared.
     * With 0 charges nothing happens.
     */
    final void releaseTargetAt(Actor actor) {
        int n;
        if ((n = this.params[6]) > 0) {
            setCharges(--n);
            if (!ScriptInterpreter.start(this.params[5], actor)) {
                ++n;
                setCharges(n);
            } else if (n <= 0) {
                this.params[2] = 0;
            }
        }
    }

    final int getSub() {
        return this.params[1];
    }

    final int getAction() {
        return this.params[2];
    }

    final int getZoneId() {
        return this.params[0];
    }

    final int getX() {
        return this.posX;
    }

    final int getY() {
        return this.posY;
    }

    final int getW() {
        return this.params[3];
    }

    final int getH() {
        return this.params[4];
    }

    private boolean hasAction() {
        return this.params[2] != 0;
    }

    final void clearAction() {
        this.params[2] = 0;
    }

    /**
     * Arms the zone and resets its charges and working state.
     */
    final void setAction() {
        this.params[2] = 1;
        this.resetZone();
    }

    private void setCharges(int value) {
        this.params[6] = value;
    }

    final void setWidth(int width) {
        this.params[3] = width;
    }

    final void setHeight(int height) {
        this.params[4] = height;
    }

    /**
     * Returns the first actor not in state 3 whose position is inside the box, or null.
     */
    private Actor actorInside() {
        for (int i = 0; i < Game.actorCount; ++i) {
            int rx = Game.actors[i].posX;
            int ry = Game.actors[i].posY;
            if (Game.actors[i].state == 3 || !Game.pointInBox(rx, ry, this.posX, this.posY, this.params[3], this.params[4]))
                continue;
            return Game.actors[i];
        }
        return null;
    }

    private boolean wasBare() {
        if (this.params[15] == 1) {
            return true;
        }
        return false;
    }

    private void setBare(boolean flag) {
        this.params[15] = flag ? 1 : 0;
    }

    private void setScanned(boolean flag) {
        this.params[9] = flag ? 1 : 0;
    }

    private void setTimerValue(int value) {
        this.params[11] = value;
    }

    /**
     * Drop-phase flag stored in params[12]: 0 means started, −1 means waiting.
     */
    private void setDropStarted(boolean flag) {
        this.params[12] = flag ? 0 : -1;
    }

    private void setProgress(int value) {
        this.params[14] = value;
    }

    /**
     * An armed zone fires once more through releaseTargetAt.
     */
    final void stopHold() {
        if (this.hasAction()) {
            this.releaseTargetAt(null);
        }
    }

    /**
     * A non-zero params[8] means an actor is held in target.
     */
    final boolean isHolding() {
        if (this.params[8] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Throws the held actor along direction code params[9], using the same 12 lattice directions
     * as moveToward, at the actor's own speed. The actor returns to state 1, the zone stops
     * holding, and sound 30 plays.
     */
    final void launchHeld() {
        if (this.isHolding()) {
            Actor held = (Actor) this.target;
            byte vx = 0;
            byte vy = 0;
            switch (this.params[9]) {
                case 0:
                    vx = 0;
                    vy = -2;
                    break;
                case 1:
                    vx = -1;
                    vy = -2;
                    break;
                case 2:
                    vx = -2;
                    vy = -1;
                    break;
                case 3:
                    vx = -2;
                    vy = 0;
                    break;
                case 4:
                    vx = -2;
                    vy = 1;
                    break;
                case 5:
                    vx = -1;
                    vy = 2;
                    break;
                case 6:
                    vx = 0;
                    vy = 2;
                    break;
                case 7:
                    vx = 1;
                    vy = 2;
                    break;
                case 8:
                    vx = 2;
                    vy = 1;
                    break;
                case 9:
                    vx = 2;
                    vy = 0;
                    break;
                case 10:
                    vx = 2;
                    vy = -1;
                    break;
                case 11:
                    vx = 1;
                    vy = -2;
                    break;
            }
            Game.unitVector(vx << 8, vy << 8);
            int vx2 = Game.resultX;
            int vy2 = Game.resultY;
            held.velX = Game.mulFixed(vx2, held.speed);
            held.velY = Game.mulFixed(vy2, held.speed);
            held.state = 1;
            this.params[8] = 0;
            Game.playSound(30);
        }
    }

    private void setAnimState3(int value) {
        this.params[13] = value;
    }

}
