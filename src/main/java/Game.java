import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas: main loop, global state and the shared helpers. Coordinates are 8.8 fixed point
 * (256 = 1 px), angles 4096 per turn with 0 = +x and 1024 = +y (down).
 */
public class Game extends Canvas implements Runnable {

    // ---- lifecycle and main loop ----
    static int exitCode;
    static int frameDelta;
    static int maxFrame = 100;
    static int followerIndex;
    static byte gameState;
    static boolean running;
    static int phase;
    static int mode;
    static int raceState;
    static boolean isTestRun;
    static int sceneId;
    static boolean fastForward, skipRequested;
    static int screenWidth = 240, screenHeight = 432;
    static int playerCount = 1;
    static boolean multiplayer;
    private static boolean paused;
    // the loop aims at one frame each FRAME ms and counts no frame as longer than LONGEST_FRAME
    private static final int FRAME = 30, LONGEST_FRAME = 100;
    /**
     * The ball and item arrays are this size; multiball never goes past 8 balls.
     */
    private static final int SOUNDS = 56, LABELS = 4, BALLS = 8, PICKUPS = 16;
    static int keysDown, keysHit;
    static boolean tapped;

    private static GloftBB3U midlet;
    private static Display display;

    // ---- resources ----
    static int resourceFormat;
    static Animation[] animations = new Animation[112];
    static Animation activeAnim;
    static short[] wrapBuffer;
    static boolean audioMuted;

    // ---- math outputs and scratch ----
    static int angleScale = 4096;
    static int resultX, resultY;
    static int[] scratch = new int[32];
    private static final Random random = new Random();
    // sin over a quarter turn, x4096, index 0..1024
    private static final int[] SIN = new int[1025];

    static {
        for (int i = 0; i <= 1024; i++) {
            // Rounded to nearest, so SIN[0] is 0, SIN[512] is 2896 and SIN[1024] is exactly 4096.
            // The 1025th entry lets sinOf read 1024 - r for r = 0.
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        }
    }

    // ---- drawing ----
    static int layerCount = 1;

    // ---- world tables ----
    static Unit[] units;
    static int unitCount;
    static short[][] tileGrid;
    static int mapTilesW, mapTilesH;
    static int cameraX, cameraY;
    /**
     * The play area, 230 x 384 px, in 8.8.
     */
    static int viewX, viewY, viewW = 230 << 8, viewH = 384 << 8;
    static Actor[] actors;
    static int actorCount;
    static Actor leader, focusActor, player;
    static boolean followEnabled;
    static Actor[] pickups;
    static int pickupCount;
    static Vehicle[] vehicles = new Vehicle[20];
    static Rival[] rivals = new Rival[1];
    static Animation2[] unitAnims;
    static int entityCount;
    static Animation2[] drops;
    static Animation2[] hazards;
    static int hazardCount;
    // field objects (kind 11), trigger zones (kind 12), labels (kind 3) and projectiles (kind 4)
    static Animation2[] objects;
    static int objectCount;
    static Animation2[] zones;
    static int zoneCount;
    /**
     * Fixed sizes: addShot and spawnAt drop what does not fit.
     */
    static Animation2[] labels = new Animation2[8];
    static int labelCount;
    static Animation2[] shots = new Animation2[16];
    static int shotCount;
    static Rival[] triggers;
    static int triggerCount;
    /**
     * Room for 256 routes and 4096 points before ensureRoutes grows the arrays.
     */
    static int[] routeLengths = new int[256], routeStarts = new int[256], routePoints = new int[4096 * 3];
    private static int routeCount, routePointCount;
    static int trackId = -1;

    // ---- level data tables ----
    static short[][] unitStats, unitTypes, unitTypeFlags, levelData;
    static int levelIndex, levelId;
    static short[] orderTable;
    static int defaultColor = 1;
    static short[][] tileMarks;
    static byte[] tileCodes;
    static byte[] powerupDurations = new byte[11];

    // ---- gameplay state ----
    static int brokenCount;
    static int pendingCount, progressCount, progressTotal;
    static int startEffectGroup;
    static int soundCooldown;
    static boolean fastStart, hasSavedSpeed;
    static int savedSpeed, speedBonus, maxSpeed = 3840, baseSpeed;
    static int bounceCount, spawnCount;
    static long pickupTimer;
    static int powerFlags;
    static boolean waitFlag;
    // game actions a script switched off (bit 1 << action; bit 0 the touch screen)
    private static int inputOff;
    // the tiles of the background layer, which a script may change
    private static byte[] layerTiles;

    // ---- touch regions ----
    static int touchX = -1, prevTouchX = -1, touchY = -1;
    // lists of HitRegion; slot 0 of each list stays unused so that every id is > 0
    private static Vector[] regionLists = new Vector[4];
    // set by the first tap on the vortex's hover indicator, whose hint shows until then
    private static boolean tutorialDone;

    Game(GloftBB3U m, Display d) {
        midlet = m;
        display = d;
        setFullScreenMode(true);
    }

    void init() {
        MediaEngine.startMixer(0);
        for (int id = 0; id < SOUNDS; id++) {
            try {
                MediaEngine.loadSound("sounds", id, false);
            } catch (Exception e) {
                // a sound that cannot be prepared stays silent
            }
        }
        try {
            // Must come before readResource, which builds its paths from the archive name.
            openArchive("sprites");
        } catch (IOException e) {
        }
        for (int id = 0; id < animations.length; id++) {
            // An id with no file in any ending leaves animations[id] null. The font loop and
            // addEffect skip such ids.
            byte[] data = readResource(id);
            if (data != null) {
                animations[id] = new Animation();
                animations[id].loadFromBytes(data, 0);
            }
        }
        // a font's glyph table: fonts/<id>.bin, little-endian int16 values
        for (int id = 0; id < animations.length; id++) {
            byte[] data = readFile("/fonts/" + id + ".bin");
            if (data != null && animations[id] != null) {
                // An odd trailing byte is dropped by the division.
                short[] glyphs = new short[data.length / 2];
                for (int i = 0; i < glyphs.length; i++) {
                    glyphs[i] = readShort(data, i * 2);
                }
                animations[id].loadGlyphTable(glyphs);
            }
        }
        Animation2.labels = new String[LABELS];
        for (int i = 0; i < LABELS; i++) {
            Animation2.labels[i] = getText(i);
        }
        // Before loadLevel, which reads levelData. The table routes become the first rays.
        loadTables();
        drops = new Animation2[50];
        for (int i = 0; i < drops.length; i++) {
            drops[i] = new Animation2((byte) 2);
        }
        Actor.resetStatics();
        actors = new Actor[BALLS];
        for (int i = 0; i < BALLS; i++) {
            actors[i] = new Actor();
        }
        pickups = new Actor[PICKUPS];
        for (int i = 0; i < PICKUPS; i++) {
            pickups[i] = new Actor();
        }
        MediaEngine.initLayers(0, 0, 240, 384);
        // After drops, actors and pickups exist, because loadLevel clears the drops and fills
        // balls and items from those arrays.
        loadLevel(0);
        gameState = 2;
        display.setCurrent(this);
        // The loop starts only once the first level is in place and gameState is 2.
        new Thread(this).start();
    }

    void resume() {
        paused = false;
        MediaEngine.resumeMixer();
    }

    static void onPause() {
        paused = true;
        MediaEngine.stopAll();
    }

    public void run() {
        long last = System.currentTimeMillis();
        // Runs until exitCode is -1; then the sounds stop and the MIDlet ends.
        while (exitCode != -1) {
            long now = System.currentTimeMillis();
            // a paused game has no frames: the first one after it is counted from the resume
            if (!paused) {
                // Capped at LONGEST_FRAME, so a long stall advances the game at most 100 ms in one
                // frame.
                frameDelta = (int) Math.min(now - last, LONGEST_FRAME);
                update();
                repaint();
                // serviceRepaints returns once paint is done, so the next update never runs while
                // this frame is being drawn.
                serviceRepaints();
            }
            last = now;
            // Sleeps what is left of the 30 ms budget after update and paint. It sleeps at least 1
            // ms, so other threads get time even when a frame overruns. Example: a 12 ms frame
            // sleeps 18 ms.
            long spare = FRAME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(spare > 1 ? spare : 1);
            } catch (InterruptedException e) {
            }
        }
        MediaEngine.stopAll();
        midlet.notifyDestroyed();
    }

    // one frame of the current game state
    static void update() {
        if (gameState == 2) {
            updatePlay();
        } else if (gameState == 3 || gameState == 4) {
            // a lost round's or a cleared level's label shows, then the first or the next level
            // loads (past the last, loadLevel starts over at the first); a tap meanwhile is spent
            stateLabel.tickLifetime();
            tapped = false;
            if (stateLabel.state == 0) {
                loadLevel(gameState == 4 ? levelIndex + 1 : 0);
                gameState = 2;
                showLabel(1);
            }
        }
        // Input edges are cleared after the frame's logic. keysHit holds only presses since the
        // last update, and prevTouchX keeps this frame's touch for the next.
        followerIndex = 0;
        keysHit = 0;
        prevTouchX = touchX;
    }

    protected void paint(Graphics g) {
        Painter.currentGraphics = g;
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x404040);
        // A one-pixel grey frame just outside the play area.
        g.drawRect(4, 47, 231, 385);
        drawLevel(g);
        drawEffects(g);
    }

    // ---- levels: the data tables, loading a level and drawing it ----

    // tables/<name>.txt: one row a line, integers separated by spaces or commas
    static void loadTables() {
        unitStats = readTable("unitStats");
        unitTypes = readTable("unitTypes");
        unitTypeFlags = readTable("unitTypeFlags");
        levelData = readTable("levelData");
        tileMarks = readTable("tileMarks");
        // These files need at least one line, because row 0 is the whole table.
        orderTable = readTable("orderTable")[0];
        // Values are cut to a byte, so entries beyond -128..127 wrap.
        tileCodes = toBytes(readTable("tileCodes")[0]);
        powerupDurations = toBytes(readTable("powerupDurations")[0]);
        // one static route a line, x y pairs in px; route r is the r-th line, as the actors'
        // rays are created after the tables
        short[][] routes = readTable("routes");
        for (int r = 0; r < routes.length; r++) {
            // Points are stored in 8.8. The first pair opens the route and each further pair adds
            // a point, so a line needs an even count of numbers.
            createRay(0, routes[r][0] << 8, routes[r][1] << 8);
            for (int i = 2; i < routes[r].length; i += 2) {
                addRayPoint(routes[r][i] << 8, routes[r][i + 1] << 8);
            }
        }
    }

    private static short[][] readTable(String name) {
        // A missing file reads as empty text and gives a table of no rows.
        String[] rows = lines(utf8(readFile("/tables/" + name + ".txt")));
        short[][] t = new short[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            int[] v = numbers(rows[r], 0);
            t[r] = new short[v.length];
            for (int i = 0; i < v.length; i++) {
                // Each number is cut to 16 bits, so 40000 would read as -25536.
                t[r][i] = (short) v[i];
            }
        }
        return t;
    }

    private static byte[] toBytes(short[] v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    // the non-empty lines of a text
    private static String[] lines(String text) {
        Vector v = new Vector();
        for (int start = 0, end; start < text.length(); start = end + 1) {
            // The last line needs no newline. trim also drops a carriage return, so CRLF files
            // read the same.
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                v.addElement(line);
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    // the integers in line from index from on, separated by anything but digits (a '-' starts one)
    private static int[] numbers(String line, int from) {
        // No line holds more numbers than characters, so this bound always holds.
        int[] v = new int[line.length()];
        int n = 0;
        for (int i = from, start = -1; i <= line.length(); i++) {
            // A space past the end flushes a number that runs to the end of the line.
            char c = i < line.length() ? line.charAt(i) : ' ';
            // A '-' starts a number only between numbers. One right after digits only ends that
            // number, so "3-4" reads as 3 and 4 while "a-5" reads as -5.
            if (c >= '0' && c <= '9' || c == '-' && start < 0) {
                if (start < 0) {
                    start = i;
                }
            } else if (start >= 0) {
                v[n++] = Integer.parseInt(line.substring(start, i));
                start = -1;
            }
        }
        int[] a = new int[n];
        System.arraycopy(v, 0, a, 0, n);
        return a;
    }

    // group members that broke for good and left units (null there); op 116 brings one back
    private static Unit[] broken;

    // static brick i is drawn in the layer buffer
    private static boolean[] inLayer;
    // the palette the start effects are rendered in
    private static int palette = -1;

    // levels/<index>.txt: one record a line, a keyword and its integers, '#' lines are comments
    // (README, "Levels and tables"); past the last level of levelData the game starts over
    static void loadLevel(int index) {
        if (index >= levelData.length) {
            index = 0;
        }
        String[] lines = lines(utf8(readFile("/levels/" + index + ".txt")));
        levelIndex = levelId = index;
        // the level's track: balls keep its slope limit (trackClass)
        trackId = index;
        mode = 0;
        mapTilesW = 23;
        mapTilesH = 38;
        // Every per-kind array gets one slot per line, an upper bound for any record kind, so the
        // record loop needs no growth checks.
        units = new Unit[lines.length];
        broken = new Unit[lines.length];
        hazards = new Animation2[lines.length];
        objects = new Animation2[lines.length];
        zones = new Animation2[lines.length];
        unitAnims = null;
        // Shots are cleared before shotCount is zeroed. The array is kept and addShot reuses its
        // slots.
        for (int i = 0; i < shotCount; i++) {
            shots[i].state = 0;
        }
        unitCount = entityCount = hazardCount = objectCount = zoneCount = labelCount = shotCount = 0;
        pickupCount = actorCount = triggerCount = 0;
        brokenCount = progressCount = progressTotal = pendingCount = 0;
        waitFlag = false;
        followEnabled = true;
        inputOff = 0;
        rivals[0] = null;
        for (int i = 0; i < drops.length; i++) {
            drops[i].state = 0;
        }
        for (int i = 0; i < vehicles.length; i++) {
            if (vehicles[i] != null) {
                vehicles[i].active = false;
            }
        }
        Actor.resetStatics();
        // without a layer record: one empty tile, repeated
        byte[] header = {1, 0, 1, 0}, tiles = {-1};
        int layerModeH = 1, layerModeV = 1, layerOrientation = 0, tileRow = 0;
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        int[] blocks = new int[lines.length];
        int blockCount = 0, paddles = 0;
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            if (line.charAt(0) == '#') {
                continue;
            }
            int end = line.indexOf(' ');
            String key = end < 0 ? line : line.substring(0, end);
            // Numbers are read after the keyword. Each keyword reads a fixed count from a, so a
            // shorter record throws.
            int[] a = numbers(line, key.length());
            if (key.equals("size")) {
                mapTilesW = a[0];
                mapTilesH = a[1];
            } else if (key.equals("mode")) {
                mode = a[0];
            } else if (key.equals("brick")) {
                Unit u = new Unit(a[1], a[2], a[3], a[4], a[0]);
                // The brick's index in units is also its number in record order, the id scripts
                // and tileGrid use.
                u.markValue = unitCount;
                u.findGridCell();
                // the drop it leaves when it breaks: a random one of orderTable (0 none)
                u.setRandomOrder();
                // a brick of 8 cells or more leaves a bonus drop as well (Unit.render)
                u.drawsCount = true;
                units[unitCount++] = u;
            } else if (key.equals("group")) {
                // creators that leave the bounds box or a flag unset find these
                fillArray(scratch, 0);
                // A bounds box at the record's point, running from (a[1], a[2]) to one unit past
                // it on each axis.
                scratch[10] = a[1];
                scratch[11] = a[2];
                scratch[12] = a[1] + 1;
                scratch[13] = a[2] + 1;
                int x = a[1] << 8, y = a[2] << 8;
                switch (a[0]) {
                    case 0:
                        Animation2.createUnit(x, y, a[3], 0, a[4], a[5], a[6], a[7], a[8], a[9]);
                        break;
                    case 1:
                        Animation2.createCannon(x, y, a[3], 0, a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12]);
                        break;
                    case 2:
                        Animation2.createCarrier(x, y, a[3], 0, a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11]);
                        break;
                    case 3:
                        Animation2.initUnit(3, a[3], 0, 0, 0, a[4], 0, 0, 0);
                        createEntity(x, y, scratch);
                        break;
                    case 4:
                        Animation2.createSpecial(x, y, a[3], 0, a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11]);
                        break;
                    case 5:
                        addEntity(Animation2.createSpawner(x, y, 0, 0, 0, 0, 0, 0, 0, 0, a[3], a[4]));
                        break;
                    case 6:
                        addEntity(Animation2.createEscort(x, y, 0, 0, 0, 0, 0, 0, 0, 0, a[3], a[4]));
                        break;
                    case 7:
                        addEntity(Animation2.createGuard(x, y, 0, 0, a[3]));
                        break;
                    case 8:
                        // createGate leaves no room for members: the record gives it. unitAnims is
                        // read after the call, which may make it (first group) or grow it
                        int gateId = Animation2.createGate(x, y, a[3], a[4]);
                        Animation2 gate = unitAnims[gateId];
                        gate.params[6] = a[5];
                        gate.slots = new int[a[5]];
                        fillArray(gate.slots, -1);
                        break;
                }
            } else if (key.equals("member")) {
                // Needs the group record (its index in unitAnims, in creation order) and the brick
                // record earlier in the file.
                Animation2 g = unitAnims[a[0]];
                Unit u = units[a[1]];
                u.linkedIndex = a[0];
                // Runs before the orbit below, which mixes tileX/tileY with the group's 8.8
                // position.
                u.toPixels();
                if (g.params[0] == 5) {
                    // kind-5 members fall until they rest
                    u.mode = 0;
                    g.insertSlotSorted(a[1]);
                } else {
                    g.addSlot(a[1]);
                }
                if (g.params[0] == 2 || g.params[0] == 4) {
                    // orbit radius and angle around the group, where the member stands
                    int dx = u.tileX + u.width * 1280 - g.posX, dy = u.tileY + u.height * 1280 - g.posY;
                    u.radius = vecLength(dx, dy);
                    u.headingDeg = angleOf(dx, -dy);
                }
            } else if (key.equals("item")) {
                Actor item = pickups[pickupCount++];
                item.reset(a[0] << 8, a[1] << 8, 0, 0, (byte) 1);
                item.itemId = a[2];
            } else if (key.equals("hazard")) {
                int[] v = {a[1] << 8, a[2] << 8, a[3] << 8, a[4] << 8, a[0]};
                hazards[hazardCount++] = new Animation2((byte) 9, v[0], v[1], v, a[0] == 21 ? 20 : 21);
            } else if (key.equals("object")) {
                int[] v = new int[16];
                // A record must hold 18 numbers: the position and 16 values.
                System.arraycopy(a, 2, v, 0, 16);
                objects[objectCount++] = new Animation2((byte) 11, a[0] << 8, a[1] << 8, v, v[0] == 0 ? 83 : v[0] == 1 ? 22 : 0);
            } else if (key.equals("zone")) {
                int[] v = {a[0], a[1], a[2], a[5] << 8, a[6] << 8, a[7], a[8], 0, a[9], a[10], 0, a[11], a[12]};
                zones[zoneCount++] = new Animation2((byte) 12, a[3] << 8, a[4] << 8, v, a[1] == 6 ? 23 : 0);
            } else if (key.equals("script")) {
                // The offset where this block starts in the shared byte stream.
                blocks[blockCount++] = scripts.size();
                for (int i = 0; i < a.length; i++) {
                    // Each number is written as its low 8 bits, and a 0 byte follows each block.
                    scripts.write(a[i]);
                }
                scripts.write(0);
            } else if (key.equals("layer")) {
                header = new byte[4];
                // Width and height in tiles, as little-endian 16-bit values.
                writeShort(header, 0, (short) a[0]);
                writeShort(header, 2, (short) a[1]);
                // A new layer record replaces the tiles, so tiles records must come after it.
                tiles = new byte[a[0] * a[1]];
                layerModeH = a[2];
                layerModeV = a[3];
                layerOrientation = a[4];
            } else if (key.equals("tiles")) {
                for (int i = 0; i < a.length; i++) {
                    // Each tiles record fills the next row of width cells, row-major. A short row
                    // leaves the rest at 0.
                    tiles[tileRow * readShort(header, 0) + i] = (byte) a[i];
                }
                tileRow++;
            } else if (key.equals("paddle")) {
                // Paddle k of the file is vehicles[k]; getVehicle grows the array past 20 if
                // needed.
                Vehicle v = getVehicle(paddles++);
                v.side = a[0];
                v.posX = a[1] << 8;
                v.posY = a[2] << 8;
                v.length = a[3] << 8;
                // A fixed 6 px thickness; the record gives only side, position and length.
                v.thickness = 6 << 8;
                v.active = true;
                v.pickupType = v.heldBalls = 0;
                v.turretActive = false;
                // scripts (ops 110, 113) take paddles by their number in record order
                v.lastItem = v.index;
            } else if (key.equals("rival")) {
                // a[1], a[2] are the top-left corner and a[3], a[4] the size, in px. The rival
                // gets the centre and half the size: a 20 px width gives 20 << 7 = 2560, 10 px.
                rivals[0] = new Rival(a[0], (a[1] << 8) + (a[3] << 7), (a[2] << 8) + (a[4] << 7), a[3] << 7, a[4] << 7);
                rivals[0].setTarget(a[5]);
            } else if (key.equals("ball")) {
                Actor ball = actors[actorCount];
                ball.reset(a[0] << 8, a[1] << 8, 0, 0, (byte) 0);
                // Only the first ball record starts on paddle 0 and becomes leader, focus and
                // player.
                if (actorCount++ == 0) {
                    ball.attachTo(getVehicle(0));
                    leader = focusActor = player = ball;
                }
            }
        }
        // -1 marks a cell with no brick. markTiles below writes the brick index into its cells.
        tileGrid = new short[mapTilesW][mapTilesH];
        for (int c = 0; c < mapTilesW; c++) {
            for (int r = 0; r < mapTilesH; r++) {
                tileGrid[c][r] = -1;
            }
        }
        // the view starts at the bottom of the field
        cameraX = viewX = 0;
        // A field 384 px high or less gives 0. 50 rows (500 px) give 116 px.
        cameraY = viewY = (Math.max(384, mapTilesH * 10) - 384) << 8;
        inLayer = new boolean[unitCount];
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            // Only bricks of no group go into the grid. Group members are found by their boxes in
            // collide.
            if (u.linkedIndex < 0) {
                u.markTiles(tileGrid, i);
            }
            if (u.typeCodes[0] == 30) {
                // a round brick: its centre, and its radius plus a cell
                u.targetX = u.pixelLeft() + u.width * 1280;
                u.targetY = u.pixelTop() + u.height * 1280;
                u.outerRadius = u.width * 1280 + 2560;
            }
            if (Vehicle.isBreakable(u)) {
                progressTotal++;
            }
            // inLayer starts as the bricks that show, so drawLevel repaints only on a change.
            inLayer[i] = showsInLayer(u);
        }
        // progressCount counts the breakable bricks left
        progressCount = progressTotal;
        running = true;
        for (int i = 0; i < entityCount; i++) {
            // Kind-1 groups build their grid once every record has been read.
            if (unitAnims[i].params[0] == 1) {
                unitAnims[i].buildGrid();
            }
        }
        byte[] code = scripts.toByteArray();
        int[] counters = new int[3];
        // Two passes: countEntries sums every block's needs into counters and allocate sizes for
        // the total. Only then does compile fill in.
        for (int b = 0; b < blockCount; b++) {
            ScriptInterpreter.countEntries(code, blocks[b], counters);
        }
        ScriptInterpreter.allocate(counters);
        for (int b = 0; b < blockCount; b++) {
            ScriptInterpreter.compile(code, blocks[b], counters);
        }
        ScriptInterpreter.reset();
        MediaEngine.enableLayer(0);
        MediaEngine.defineLayer(0, header, tiles, null, animations[25], 0, layerOrientation, layerModeH, layerModeV);
        layerTiles = tiles;
        layerCount = 1;
        Animation2.placeStartEffects();
        // The start effect runs again only when the palette (column 5 of levelData) differs from
        // the last. palette starts at -1, so the first level always starts it.
        if (levelData[index][5] != palette) {
            palette = levelData[index][5];
            Animation2.startEffect(palette);
        }
    }

    // a static brick that shows: drawn in the layer buffer (walls and invisible bricks are not)
    private static boolean showsInLayer(Unit u) {
        return u != null && u.linkedIndex < 0 && !u.broken && !u.hidden && u.typeCodes[0] != 19 && u.typeCodes[0] != 22;
    }

    // draws a static brick into the parts of the layer buffer repainted this frame
    private static void bakeBrick(Unit u) {
        // Cell coordinates times 10 px, in the layer buffer with no camera offset.
        int x = u.tileX * 10, y = u.tileY * 10;
        if (u.typeCodes[0] == 30) {
            animations[51].setGroup(Unit.resolveIcon(u.iconIndex));
            MediaEngine.drawSprite(0, animations[51], u.drawOffset + (u.categoryId == 4 ? 40 : 0), x + u.width * 5, y + u.height * 5, 0);
            return;
        }
        // A brick with no atlas row draws nothing here.
        if (u.row < 0) {
            return;
        }
        animations[50].setGroup(Unit.resolveIcon(u.iconIndex));
        // as Unit.paint: a 3x3 block of the atlas, or a two-tile piece for styles 7-10 of shapes 1-4, 7, 9
        int style = unitStats[u.typeId][2], shape = unitStats[u.typeId][1];
        // last is the atlas offset of the far edge: 2 normally, 1 for the two-tile pieces.
        int last = style >= 7 && style <= 10 && (shape <= 4 && shape >= 1 || shape == 7 || shape == 9) ? 1 : 2;
        for (int dx = 0; dx < u.width; dx++) {
            for (int dy = 0; dy < u.height; dy++) {
                // The first cell takes offset 0, the last takes last and the inner ones 1, so a
                // width of 4 takes 0, 1, 1, 2. The x offset indexes tileMarks' row and the y
                // offset its column.
                int mark = tileMarks[u.row + (dx == 0 ? 0 : dx == u.width - 1 ? last : 1)][u.col + (dy == 0 ? 0 : dy == u.height - 1 ? last : 1)];
                if (mark > 0) {
                    // A mark of 0 is an empty cell; others draw frame mark - 1.
                    MediaEngine.drawSprite(0, animations[50], mark - 1, x + dx * 10, y + dy * 10, 0);
                }
            }
        }
    }

    static void drawLevel(Graphics g) {
        MediaEngine.setOffset(0, cameraX >> 8, cameraY >> 8);
        MediaEngine.paintLayers(null, 5, 48, -1);
        // a static brick that broke, came back or was hidden since the last frame is repainted
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            // Only a change of showsInLayer marks the brick's cells. markRect adds 1 to width and
            // height, hence the -1 here; a 3-cell brick marks 30 px.
            if (showsInLayer(u) != inLayer[i]) {
                inLayer[i] = !inLayer[i];
                if (u != null) {
                    markRect(u.tileX * 10, u.tileY * 10, u.width * 10 - 1, u.height * 10 - 1);
                }
            }
        }
        // outline modules draw on Painter.currentGraphics, the screen: nothing of them shows there
        setClip(g, 0, 0, 0, 0);
        for (int i = 0; i < unitCount; i++) {
            if (inLayer[i]) {
                bakeBrick(units[i]);
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].getType() == 0) {
                objects[i].drawSelf(null);
            }
        }
        // The play area is 230 x 384 px at (5, 48), the same offsets pointerDragged removes.
        setClip(g, 5, 48, 230, 384);
        MediaEngine.paintLayers(g, 5, 48, -1);
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            if (u != null && u.linkedIndex < 0 && !u.broken && !u.hidden && u.isOnScreen()) {
                u.paint(g);
            }
        }
        for (int i = 0; i < entityCount; i++) {
            if (unitAnims[i] != null) {
                unitAnims[i].paintSprites(g);
            }
        }
        for (int i = 0; i < hazardCount; i++) {
            hazards[i].paintHazard(g);
        }
        for (int i = 0; i < objectCount; i++) {
            objects[i].drawSelf(g);
        }
        for (int i = 0; i < zoneCount; i++) {
            zones[i].drawIndicatorAt(g, 0);
        }
        for (int i = 0; i < drops.length; i++) {
            if (drops[i].state != 0) {
                drops[i].paintOffset(g, 0);
            }
        }
        for (int i = 0; i < vehicles.length; i++) {
            if (vehicles[i] != null && vehicles[i].active) {
                vehicles[i].paint(g);
            }
        }
        if (rivals[0] != null) {
            rivals[0].paint(g);
        }
        for (int i = 0; i < pickupCount; i++) {
            pickups[i].paint(g);
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].paint(g);
        }
        for (int i = 0; i < shotCount; i++) {
            if (shots[i].state != 0) {
                shots[i].paintFrame(g);
            }
        }
        for (int i = 0; i < labelCount; i++) {
            if (labels[i].state != 0) {
                labels[i].paintBody(g);
            }
        }
        // the HUD: level number and progress in %
        resetClip(g);
        animations[3].drawText(g, Animation2.labels[0], 5, 20, 0);
        animations[4].drawNumber(g, levelIndex + 1, 10, 0, 50, 20, 0, false);
        // 100 - 100 * left / total: 3 of 12 left shows 75. A level with no breakable bricks shows
        // 0.
        animations[4].drawNumber(g, progressTotal > 0 ? 100 - 100 * progressCount / progressTotal : 0, 10, 0, 230, 20, 8, false);
    }

    // ---- play: one frame of the playing state (gameState 2) ----

    static void updatePlay() {
        Animation2.counter = 0;
        // Timers count down by the frame's ms and stop at 0.
        Animation2.cooldown = Math.max(0, Animation2.cooldown - frameDelta);
        soundCooldown = Math.max(0, soundCooldown - frameDelta);
        for (int i = 0; i < actorCount; i++) {
            // Per-frame flags, cleared before anything this frame can set them.
            actors[i].deflected = actors[i].orbiting = actors[i].boosted = false;
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null && units[i].flashTimer > 0) {
                units[i].flashTimer -= frameDelta;
            }
        }
        // Scripts run before groups, bricks and balls move.
        ScriptInterpreter.tick();
        for (int i = 0; i < entityCount; i++) {
            Animation2 group = unitAnims[i];
            if (group != null) {
                group.updateOnView();
                group.applyAi();
                group.updateMembers();
                group.restoreOffsets();
                if (group.params[0] == 6) {
                    fallEscort(group);
                }
            }
        }
        // Runs after the groups' AI and before the brick updates. Members that broke for good
        // leave units, so the loops below see null there.
        removeBroken();
        // bricks of no group: their timers, fuses, breaking, regrowth and respawn
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null && units[i].linkedIndex < 0) {
                units[i].update();
            }
        }
        // tick last: it keeps this frame's interaction (params[2]) and leaves a selected
        // object's params[1] at 1, which drawSelf reads (a vortex's hover indicator)
        for (int i = 0; i < objectCount; i++) {
            // params[14] counts the balls in range this frame: the vortex's indicator shows while any is
            objects[i].clearRangeCount();
            for (int j = 0; j < actorCount; j++) {
                objects[i].consumeAction(actors[j]);
            }
            objects[i].steerAllActors();
            objects[i].pickUp2();
            objects[i].tick();
        }
        // paddles before balls, so that a held ball rides where its paddle is now
        for (int i = 0; i < vehicles.length; i++) {
            if (vehicles[i] != null && vehicles[i].isActive()) {
                vehicles[i].update();
            }
        }
        if (rivals[0] != null) {
            rivals[0].update();
        }
        // in modes 9 and 10 a tap on a drop is for the drop (Animation2.update), not a launch
        boolean launch = (keysHit & 1 << FIRE) != 0 || tapped && !tapsDrop();
        // A tap is spent this frame whether or not it launched.
        tapped = false;
        // a paddle's pickup: shots fly on a launch that serves no ball; it runs out in time
        for (int i = 0; i < vehicles.length; i++) {
            Vehicle v = vehicles[i];
            if (v != null && v.isActive() && v.pickupType != 0) {
                // A launch that frees a held ball fires nothing.
                if (launch && !v.isLoaded()) {
                    if (v.pickupType == SHOTS) {
                        fireShots(v);
                    } else if (v.pickupType == BEAM) {
                        fireBeam(v);
                    } else if (v.pickupType == BAR) {
                        fireBar(v);
                    }
                }
                // The timer runs whether or not anything fired. setPickup(v, 0) undoes the
                // pickup's length or corridor.
                if ((v.pickupTimer -= frameDelta) <= 0) {
                    setPickup(v, 0);
                }
            }
        }
        // The field is at least 384 px high, as the camera clamp assumes.
        int fieldH = (mapTilesH * 10 < 384 ? 384 : mapTilesH * 10) << 8;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // a ball waiting on a paddle is held: a lurker (hazard 29) near it hunts it
            a.setHeld(a.state == 0);
            switch (a.state) {
                case 0:
                    a.slideAlongVehicle();
                    if (launch) {
                        releaseActor(a);
                    }
                    break;
                case 1:
                case 3:
                    // in steps of at most 10 ms, so that a fast ball neither skips a brick nor
                    // sinks half into one
                    int dt = frameDelta;
                    // frameDelta is narrowed for the calls inside and put back after. 30 ms runs
                    // as 10, 10, 10 and 25 ms as 10, 10, 5. The loop stops early once the ball
                    // leaves states 1 and 3.
                    for (int left = dt; left > 0 && (a.state == 1 || a.state == 3); left -= frameDelta) {
                        frameDelta = Math.min(left, 10);
                        a.tickPhysics();
                        a.lockTarget = collide(a, true);
                        a.checkTrackZone();
                        a.updateHistory();
                    }
                    frameDelta = dt;
                    break;
                case 4:
                    // A ball whose route ends flies free (state 1).
                    if (!a.followRoute()) {
                        a.state = 1;
                    }
                    break;
                case 7:
                    a.chaseLeader();
                    break;
                case 8:
                    a.updateExplodeTimer();
                    break;
            }
            a.updateAnimation();
            a.updateTrail();
            // the field has no bottom wall for balls: one below it is out of play
            if (a.type == 0 && a.posY - a.halfWidth > fieldH) {
                a.state = 2;
            }
        }
        // a lost ball leaves play; losing the last ends the round
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i].state == 2) {
                removeActor(i);
                if (actorCount == 0) {
                    endRound();
                }
            }
        }
        // the balls' power-up runs out
        if (pickupTimer > 0 && (pickupTimer -= frameDelta) <= 0) {
            for (int i = 0; i < actorCount; i++) {
                actors[i].resetStats();
            }
        }
        if (leader != null) {
            leader.recordHistory();
        }
        // the view follows the focused ball while followEnabled
        if (followEnabled && focusActor != null) {
            // Clamped so the view never leaves the field, which counts as at least 230 x 384 px.
            // The ball is centred where it can be. Example: a ball 100 px down a 500 px field
            // gives viewY 0, not -92.
            int fieldW = (mapTilesW * 10 < 230 ? 230 : mapTilesW * 10) << 8;
            cameraX = viewX = Math.max(0, Math.min(fieldW - viewW, focusActor.posX - (viewW >> 1)));
            cameraY = viewY = Math.max(0, Math.min(fieldH - viewH, focusActor.posY - (viewH >> 1)));
        }
        // a hazard moves; a ball touching a falling crusher stops it (onBallTouch). One that has
        // caught something (mode 3: a crusher a paddle or a ball touched, a lurker at the held ball)
        // or is past the field's bottom is done (hasLeftPlay): it leaves the list, which stays
        // packed (Animation2.updateShot reads hazards[0..hazardCount))
        for (int i = 0; i < hazardCount; i++) {
            Animation2 h = hazards[i];
            h.runBehavior();
            for (int j = 0; j < actorCount; j++) {
                if (h.overlapsActor(actors[j])) {
                    h.onBallTouch(actors[j]);
                }
            }
            if (h.hasLeftPlay()) {
                // Shifting rather than swapping keeps the list in order. i-- revisits the element
                // that moved into slot i.
                System.arraycopy(hazards, i + 1, hazards, i, hazardCount - i - 1);
                hazards[--hazardCount] = null;
                i--;
            }
        }
        // drops fall, a magnet paddle pulls them in, a paddle catches them; those that leave go
        int falling = 0;
        for (int i = 0; i < drops.length; i++) {
            Animation2 d = drops[i];
            if (d.state == 0) {
                continue;
            }
            d.update();
            // The inner loop stops once the drop is caught, so one drop gives one pickup.
            for (int j = 0; j < vehicles.length && d.state != 0; j++) {
                Vehicle v = vehicles[j];
                if (v != null && v.isActive()) {
                    if (v.pickupType == MAGNET) {
                        d.followTarget(v, PULL);
                    }
                    if (d.overlaps(v)) {
                        // removeDrop only clears the state, so d.params[0] is still the drop's
                        // type for catchDrop.
                        removeDrop(i);
                        catchDrop(d.params[0], v);
                    }
                }
            }
            if (d.state != 0 && d.isOutOfBounds()) {
                removeDrop(i);
            }
            // one trailing a ball (modes 9 and 10: held no more, not released) is not falling
            if (d.state != 0 && (d.params[9] > 0 || d.params[11] == 1)) {
                falling++;
            }
        }
        for (int i = 0; i < shotCount; i++) {
            if (shots[i].state != 0) {
                shots[i].updateShot();
            }
        }
        for (int i = 0; i < zoneCount; i++) {
            zones[i].updateActions();
            // a trap (sub-kind 6) holds a caught ball until the player launches it
            if (launch && zones[i].getSub() == 6) {
                zones[i].launchHeld();
            }
        }
        for (int i = 0; i < labelCount; i++) {
            labels[i].tickLifetime();
        }
        // A finished effect frees its slot for addEffect.
        for (int i = 0; i < EFFECTS; i++) {
            if (effects[i] != null) {
                effects[i].advance(frameDelta);
                if (effects[i].isFinished()) {
                    effects[i] = null;
                }
            }
        }
        // every breakable brick broken and no drop falling: the level is complete
        if (progressTotal > 0 && progressCount == 0 && falling == 0) {
            completeLevel();
        }
    }

    // ---- input: game actions as bits of keysDown (held) and keysHit (pressed this frame) ----

    protected void keyPressed(int keyCode) {
        int bit = actionBit(keyCode);
        keysDown |= bit;
        keysHit |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~actionBit(keyCode);
    }

    private int actionBit(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for a key code it does not know, and
            // such a key sets no bit. A key with no game action (0) gives bit 1, which shares
            // inputOff's touch-screen bit. A switched-off action is neither held nor hit.
            return 1 << getGameAction(keyCode) & ~inputOff;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    // touchX/touchY: the touch point in world coordinates (8.8), -1 when the screen is not touched
    protected void pointerPressed(int x, int y) {
        // With the touch screen off, a press leaves touchX, touchY and tapped as they were.
        if ((inputOff & 1) != 0) {
            return;
        }
        // The point is set before tapped, so this frame's launch and tapsDrop see where the tap
        // fell.
        pointerDragged(x, y);
        tapped = true;
        // the touch regions (screen px): a tap on the vortex's hover indicator ends its hint
        HitRegion r = regionAt(2, indexOfRegion(2, Animation2.hoverIndicator));
        if (r != null && r.contains(x, y)) {
            tutorialDone = true;
        }
    }

    protected void pointerDragged(int x, int y) {
        if ((inputOff & 1) != 0) {
            return;
        }
        // Screen to world, with the play area at (5, 48) on screen. Example: a touch at y 248 with
        // cameraY 116 px gives touchY (200 + 116) << 8.
        touchX = (x - 5 + (cameraX >> 8)) << 8;
        touchY = (y - 48 + (cameraY >> 8)) << 8;
    }

    protected void pointerReleased(int x, int y) {
        // Runs even while touch input is off, so a press made before that ends.
        touchX = touchY = -1;
    }

    static int getRaceMode() {
        return 0;
    }

    static boolean isCinematic() {
        return false;
    }

    static boolean isGameOver() {
        return gameState == 3;
    }

    static boolean hasNitroHud() {
        return false;
    }

    static boolean isEditing() {
        return false;
    }

    static boolean isTutorialDone() {
        return tutorialDone;
    }

    // ---- resources ----

    // An archive is a folder of src/main/resources; entry id is the file <id>.bin (data), <id>.wav
    // or <id>.txt in it, and resourceFormat is the index of its ending in ENDINGS.
    private static final String[] ENDINGS = {".bin", ".wav", ".txt"};
    private static String archive;
    private static Hashtable texts;

    static void openArchive(String name) throws IOException {
        archive = name;
    }

    static byte[] readResource(int id) {
        // Endings are tried in order and the first file found wins. resourceFormat is set only on
        // a hit, so read it right after a non-null return.
        for (int f = 0; f < ENDINGS.length; f++) {
            byte[] data = readFile("/" + archive + "/" + id + ENDINGS[f]);
            if (data != null) {
                resourceFormat = f;
                return data;
            }
        }
        return null;
    }

    static byte[] readFile(String path) {
        // A missing resource gives null, not an exception.
        InputStream in = Game.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static String getMimeType(int fmt) {
        // Format 1 is the .wav ending; anything else is raw data.
        return fmt == 1 ? "audio/x-wav" : "application/octet-stream";
    }

    // text.txt: one entry a line, "id<TAB>text", in UTF-8
    static String getText(int id) {
        // Parsed once, on the first call, and kept.
        if (texts == null) {
            texts = new Hashtable();
            String[] lines = lines(utf8(readFile("/text.txt")));
            for (int i = 0; i < lines.length; i++) {
                int tab = lines[i].indexOf('\t');
                // A line with no tab, or with the tab first, is skipped.
                if (tab > 0) {
                    texts.put(new Integer(Integer.parseInt(lines[i].substring(0, tab).trim())), lines[i].substring(tab + 1).trim());
                }
            }
        }
        String text = (String) texts.get(new Integer(id));
        // An unknown id gives an empty string, never null.
        return text == null ? "" : text;
    }

    static String utf8(byte[] data) {
        try {
            // A missing file (null) reads as empty text.
            return data == null ? "" : new String(data, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    static void playSound(int id) {
        if (!audioMuted) {
            MediaEngine.playSound(0, id, 100, 1, 0);
        }
    }

    static void stopLoop(int unitId) {
    }

    // ---- angles ----

    static int sinOf(int a) {
        // Folds any angle, negative ones too, into 0..4095 and reads the quarter-turn table by
        // quadrant. The second and fourth quadrants use a mirrored index, and the third and fourth
        // a negated value. Example: sinOf(1536) is SIN[512], about 2896, and sinOf(-1024) is
        // -4096.
        a &= 4095;
        int r = a & 1023;
        switch (a >> 10) {
            case 0:
                return SIN[r];
            case 1:
                return SIN[1024 - r];
            case 2:
                return -SIN[r];
            default:
                return -SIN[1024 - r];
        }
    }

    static int cosOf(int a) {
        // A quarter turn ahead: cos(a) = sin(a + 1024), so cosOf(0) is 4096.
        return sinOf(a + 1024);
    }

    // angle 0..512 whose tangent is closest to n/d, for 0 <= n <= d, d > 0
    private static int octantAngle(long n, long d) {
        // Binary search for the largest a in 0..512 with sin(a)/cos(a) <= n/d. It is
        // cross-multiplied as SIN[a]*d <= SIN[1024-a]*n, so no division is needed. mid rounds up,
        // so lo = mid always moves the search forward. n == d ends at 512 (45 degrees) and n == 0
        // at 0.
        int lo = 0, hi = 512;
        // largest a with tan(a) <= n/d
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if (SIN[mid] * d <= SIN[1024 - mid] * n) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // Rounds to the nearer neighbour. e0 is how far tan(lo) falls short of n/d, and e1 is how
        // far tan(lo+1) overshoots it, both scaled by the cosines. At 512 there is no neighbour
        // inside the octant.
        if (lo < 512) {
            long e0 = SIN[1024 - lo] * n - SIN[lo] * d;
            long e1 = SIN[lo + 1] * d - SIN[1023 - lo] * n;
            if (e1 < e0) {
                lo++;
            }
        }
        return lo;
    }

    static int angleOf(int x, int y) {
        long ax = x < 0 ? -(long) x : x, ay = y < 0 ? -(long) y : y;
        // A zero vector has no direction, so it gives 0 (+x).
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // Works in the first octant and mirrors out. Past 45 degrees x and y swap roles (1024
        // minus the angle), a negative x reflects about 1024 and a negative y about 0. Example:
        // angleOf(0, 5) is 1024, angleOf(-3, 0) is 2048 and angleOf(1, -1) is 3584.
        int a = ax >= ay ? octantAngle(ay, ax) : 1024 - octantAngle(ax, ay);
        if (x < 0) {
            a = 2048 - a;
        }
        if (y < 0) {
            a = 4096 - a;
        }
        return a & 4095;
    }

    static int angleDelta(int a, int b) {
        // The signed shortest turn from b to a, in -2048..2047. Example: a = 100 and b = 4000 give
        // 196, not -3900.
        int d = (a - b) & 4095;
        return d >= 2048 ? d - 4096 : d;
    }

    static int wrapAngle(int a, int b) {
        // The same wrap for a sum: 3000 + 1000 gives -96.
        int d = (a + b) & 4095;
        return d >= 2048 ? d - 4096 : d;
    }

    static int wrapAngle(int deg) {
        // Degrees, not the 4096 scale: the result is 0..359, and -30 gives 330.
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    static int mirrorAngle(int a) {
        // Reflects across the vertical axis (x negated): 0 becomes 2048, 1024 stays 1024 and 512
        // becomes 1536.
        return (2048 - a) & 4095;
    }

    static boolean inRange(int a, int lo, int hi) {
        // True when a lies on the arc going up from lo to hi, wrapping past 4095. Example: lo =
        // 4000 and hi = 100 take in 50 and 4050 but not 200.
        return ((a - lo) & 4095) <= ((hi - lo) & 4095);
    }

    // ---- vectors ----

    static void rotateVector(int x, int y, int a) {
        long c = cosOf(a), s = sinOf(a);
        // Turns (x, y) by -a, so angleOf of the result is angleOf(x, y) - a; (256, 0) turned by
        // 1024 points to 3072. The result is then scaled to length 256.
        unitVector((int) ((x * c + y * s) >> 12), (int) ((y * c - x * s) >> 12));
    }

    static void unitVector(int x, int y) {
        // Length 256 (1.0 in 8.8) in resultX/resultY; a zero vector gives (0, 0).
        scaleVector(x, y, vecLength(x, y));
    }

    static void scaleVector(int x, int y, int len) {
        if (len == 0) {
            resultX = 0;
            resultY = 0;
            return;
        }
        // The result is (x, y) * 256 / len, so the vector's own length gives a unit vector in 8.8.
        // Example: (3, 4) with len 5 gives (153, 204); the division truncates toward zero.
        resultX = (int) (((long) x << 8) / len);
        resultY = (int) (((long) y << 8) / len);
    }

    static void setHeading(int len, int a) {
        // A vector of length len at angle a: 0 gives (len, 0) and 1024 gives (0, len), y down.
        resultX = (int) ((long) len * cosOf(a) >> 12);
        resultY = (int) ((long) len * sinOf(a) >> 12);
    }

    private static int sqrtLong(long v) {
        if (v <= 0) {
            return 0;
        }
        // Digit-by-digit integer square root giving the floor, so 24 gives 4 and 25 gives 5. bit
        // starts at the highest power of four not above v. A root beyond the int range is capped.
        long r = 0, bit = 1L << 62;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
    }

    static int sqrt(int v) {
        return sqrtLong(v);
    }

    static int vecLength(int x, int y) {
        return sqrtLong((long) x * x + (long) y * y);
    }

    static int distanceSquared(int x, int y) {
        // Shifting out one factor of 256 keeps the result comparable with mulFixed(r, r). Example:
        // (2560, 0), i.e. 10 px, gives 25600, which is 100 px squared in 8.8.
        long d = ((long) x * x + (long) y * y) >> 8;
        return d > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) d;
    }

    static int radiusAt(int d2) {
        // The inverse of distanceSquared: radiusAt(25600) is 2560, 10 px.
        return sqrtLong((long) d2 << 8);
    }

    static int radiusFor(int a, int b) {
        return a;
    }

    static int mulFixed(int a, int b) {
        // The product of two 8.8 values in 8.8: 384 (1.5) times 512 (2.0) is 768 (3.0). The long
        // product cannot overflow before the shift.
        return (int) ((long) a * b >> 8);
    }

    static int computeLimit(int a, int b) {
        return mulFixed(a, b);
    }

    static int ratioOf(int v, int max) {
        // A max of 0 or less gives 0 rather than dividing by zero. v is clamped into 0..max, so
        // the result lies in 0..256; 50 of 200 gives 64.
        if (max <= 0) {
            return 0;
        }
        if (v < 0) {
            v = 0;
        } else if (v > max) {
            v = max;
        }
        return (int) (((long) v << 8) / max);
    }

    static int velocityStep(int v) {
        // v is a speed per 50 ms, and this is the distance for this frame. Example: 2304 (9 px) at
        // a 30 ms frame gives 1382.
        return (int) ((long) v * frameDelta / 50);
    }

    static int slopeTo(int px, int py, int x0, int y0, int x1, int y1) {
        // The sign of the cross product: 1 on one side, -1 on the other, 0 on the line through
        // both ends. The long keeps large 8.8 products from overflowing.
        long c = (long) (x1 - x0) * (py - y0) - (long) (y1 - y0) * (px - x0);
        return c > 0 ? 1 : c < 0 ? -1 : 0;
    }

    static int sideOfLine(int px, int py, int x0, int y0, int x1, int y1) {
        return slopeTo(px, py, x0, y0, x1, y1);
    }

    static int projectDistance(int px, int py, int x0, int y0, int ux, int uy) {
        // The distance from the point to the line through (x0, y0) along (ux, uy). It is in 8.8
        // only when (ux, uy) has length 256, as unitVector gives.
        long c = ((long) ux * (py - y0) - (long) uy * (px - x0)) >> 8;
        if (c < 0) {
            c = -c;
        }
        return c > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) c;
    }

    // ---- boxes ----

    static boolean rectHit(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes are half-open, so boxes that only share an edge do not hit, e.g. x1 = 0, w1 = 10
        // and x2 = 10.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    static boolean pointInBox(int px, int py, int bx, int by, int bw, int bh) {
        // Right and bottom edges are excluded, as in rectHit.
        return px >= bx && px < bx + bw && py >= by && py < by + bh;
    }

    static boolean withinBounds(int x, int y, int minX, int maxX, int minY, int maxY) {
        // Inclusive on all four sides.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    static boolean spanOverlap(int x1, int w1, int x2, int w2) {
        return x1 < x2 + w2 && x2 < x1 + w1;
    }

    // ---- misc helpers ----

    static void fillArray(int[] a, int v) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] = v;
        }
    }

    static int randomBelow(int n) {
        // n of 0 or less gives 0 instead of the exception Random.nextInt throws.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    // a ball's start speed, random within a tenth of 1280
    static int randomInt() {
        // 1152..1408, i.e. 1280 plus or minus 128.
        return 1152 + randomBelow(257);
    }

    // ---- little-endian bytes ----

    static short readShort(byte[] b, int off) {
        // The high byte keeps its sign, so 0xFF 0xFF reads as -1 and 0x00 0x80 as -32768.
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    static int readInt(byte[] b, int off) {
        // The top byte is not masked, so its sign becomes the int's.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    // ---- clip and draw helpers ----

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipW(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipH(Graphics g) {
        return g.getClipHeight();
    }

    static void drawImage(Graphics g, Image i, int x, int y, int anchor, boolean f) {
        g.drawImage(i, x, y, anchor);
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    static void drawWorld(Graphics g) {
    }

    static void drawShadow(int wx, int wy, int sx, int sy) {
    }

    // the goal's cursor: a ring around screen point (sx, sy)
    static void drawCursor(int sx, int sy) {
        Graphics g = Painter.currentGraphics;
        g.setColor(0xFFE040);
        // A 16 px circle centred on (sx, sy).
        g.drawArc(sx - 8, sy - 8, 16, 16, 0, 360);
    }

    static void showMarker(int x, int y) {
        addFlash(x, y);
    }

    // Would switch on render effect n (Painter.renderFlags bit 1 << n), but the effect's parameter
    // array is lost and bits 0x400/0x800 make drawing throw: kept a no-op on purpose.
    static void setRenderEffect(int n, boolean b) {
    }

    static void setDirtyFlag(boolean b) {
    }

    static void placeAnim(Animation a, int seq, int x, int y) {
        // Erases before drawing at the same spot on the top layer.
        MediaEngine.eraseSprite(layerCount - 1, a, seq, x, y, 0);
        MediaEngine.drawSpriteClipped(layerCount - 1, a, seq, x, y, 0, false);
    }

    // ---- world tables ----

    static short cellAt(int c, int r) {
        return tileAt(c, r, tileGrid);
    }

    static short tileAt(int c, int r, short[][] g) {
        // Outside the grid, or with no grid, reads as -1, the same as an empty cell.
        if (g == null || c < 0 || c >= g.length || r < 0 || r >= g[c].length) {
            return -1;
        }
        return g[c][r];
    }

    static Vehicle getVehicle(int id) {
        // Grows to exactly id + 1 slots and creates a missing paddle on demand.
        if (id >= vehicles.length) {
            Vehicle[] grown = new Vehicle[id + 1];
            System.arraycopy(vehicles, 0, grown, 0, vehicles.length);
            vehicles = grown;
        }
        if (vehicles[id] == null) {
            vehicles[id] = new Vehicle(id);
        }
        return vehicles[id];
    }

    static int createEntity(int x, int y, int[] v) {
        return addEntity(new Animation2((byte) 10, x, y, v, 0));
    }

    // a group the kind-5, 6 and 7 creators return, into unitAnims; returns its index
    static int addEntity(Animation2 a) {
        if (unitAnims == null) {
            // The first group makes room for 32; after that the array doubles, copying only the
            // filled part.
            unitAnims = new Animation2[32];
        } else if (entityCount >= unitAnims.length) {
            Animation2[] grown = new Animation2[unitAnims.length * 2];
            System.arraycopy(unitAnims, 0, grown, 0, entityCount);
            unitAnims = grown;
        }
        unitAnims[entityCount] = a;
        return entityCount++;
    }

    static int indexOfActor(Actor a) {
        if (a != null) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] == a) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ---- routes: route r has routeLengths[r] points from routeStarts[r]; point p at routePoints[3p] ----

    private static void ensureRoutes(int routes, int points) {
        if (routes > routeLengths.length) {
            // Grows to at least double, copying only the filled part.
            int n = Math.max(routes, routeLengths.length * 2);
            int[] l = new int[n], s = new int[n];
            System.arraycopy(routeLengths, 0, l, 0, routeCount);
            System.arraycopy(routeStarts, 0, s, 0, routeCount);
            routeLengths = l;
            routeStarts = s;
        }
        if (points * 3 > routePoints.length) {
            // Each point takes 3 ints; x and y are set here.
            int[] p = new int[Math.max(points * 3, routePoints.length * 2)];
            System.arraycopy(routePoints, 0, p, 0, routePointCount * 3);
            routePoints = p;
        }
    }

    static int createRay(int kind, int x, int y) {
        ensureRoutes(routeCount + 1, routePointCount + 1);
        int r = routeCount++;
        routeStarts[r] = routePointCount;
        routeLengths[r] = 0;
        // The first point goes in at once, so a route never has length 0.
        addRayPoint(x, y);
        return r;
    }

    static void addRayPoint(int x, int y) {
        // Adds to the route created last, so createRay must come first.
        ensureRoutes(routeCount, routePointCount + 1);
        int p = routePointCount++;
        routePoints[p * 3] = x;
        routePoints[p * 3 + 1] = y;
        routeLengths[routeCount - 1]++;
    }

    static void setRayPoint(int r, int i, int x, int y) {
        // i counts from the route's first point.
        int p = routeStarts[r] + i;
        routePoints[p * 3] = x;
        routePoints[p * 3 + 1] = y;
    }

    static int trackClass(int id) {
        // paddles play at the bottom: class 0, a ball goes at most 4 px across for 1 px down
        return 0;
    }

    // ---- gameplay callbacks ----

    // A ball's box is sampled at its corners and edge midpoints (offsets in half widths); each
    // sample stands for the corners of steerAndBounce's mask: 1 bottom-right, 2 bottom-left,
    // 4 top-right, 8 top-left.
    private static final int[] SAMPLE_X = {-1, 0, 1, 1, 1, 0, -1, -1}, SAMPLE_Y = {-1, -1, -1, 0, 1, 1, 1, 0},
            SAMPLE_BITS = {8, 12, 4, 5, 1, 3, 2, 10};
    private static int[] hitIds = new int[8], roundIds = new int[4];

    /**
     * The collision pass of one ball, in order paddles (550), field walls (551), other balls (552),
     * the rival (554) and bricks (the unit id); it returns the id of the last one hit (a paddle's
     * before a wall's), or -1. With apply false nothing is changed.
     */
    static int collide(Actor a, boolean apply) {
        int hit = -1, hw = a.halfWidth;
        for (int i = 0; i < vehicles.length; i++) {
            Vehicle v = vehicles[i];
            if (v == null || !v.isActive()) {
                continue;
            }
            if (apply) {
                a.checkPathLock(i);
            }
            int side = a.hitSide(i);
            if (side != 0) {
                if (apply) {
                    a.reflectHit(side, true);
                }
                hit = 550;
            } else if (a.touchesVehicle(v)) {
                // in front of the contact edge and moving into it: the bounce aimed by where it
                // hits, else (at an end) pushed off sideways
                int along = v.side < 2 ? a.posY - v.posY : a.posX - v.posX, vel = v.side < 2 ? a.velY : a.velX;
                boolean front = (v.side & 1) == 0 ? along < 0 && vel > 0 : along > 0 && vel < 0;
                if (!apply) {
                    hit = 550;
                } else if (!front) {
                    a.bounceOffVehicle(v);
                    hit = 550;
                } else if (a.deflectOffVehicle(v)) {
                    // Puts the ball's centre half a width off the paddle's line, on the side it
                    // came from.
                    int to = (v.side & 1) == 0 ? -hw : hw;
                    if (v.side < 2) {
                        a.posY = v.posY + to;
                    } else {
                        a.posX = v.posX + to;
                    }
                    hit = 550;
                    // a catching paddle holds the ball until the next launch
                    if (v.pickupType == CATCH) {
                        a.attachTo(v);
                    }
                }
            }
        }
        int mask = a.edgeMask();
        if (mask != 0) {
            if (apply) {
                a.bounceByMask(mask);
            }
            // A wall keeps the id of a paddle hit in the same pass.
            if (hit < 0) {
                hit = 551;
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor b = actors[i];
            int dx = b.posX - a.posX, dy = b.posY - a.posY, r = hw + b.halfWidth;
            // Two balls collide only when they overlap and are closing: the dot product of
            // relative velocity and offset is negative. Balls already drifting apart after a hit
            // are not struck again.
            if (b != a && (b.state == 1 || b.state == 3) && (long) dx * dx + (long) dy * dy < (long) r * r
                    && (long) (b.velX - a.velX) * dx + (long) (b.velY - a.velY) * dy < 0) {
                if (apply) {
                    a.collideWith(b, true);
                    // the other ball's new velocity comes in frame steps: back to its speed
                    b.rescaleVelocity(false);
                }
                hit = 552;
            }
        }
        Rival rival = rivals[0];
        // A rival of type 4 is not tested here. Otherwise it takes the same overlap-and-closing
        // test as the balls.
        if (rival != null && rival.type != 4 && rival.isLive() && rival.overlapsRect(a.posX - hw, a.posY - hw, a.scale, a.scale)
                && (long) (rival.velX - a.velX) * (rival.posX - a.posX) + (long) (rival.velY - a.velY) * (rival.posY - a.posY) < 0) {
            if (apply) {
                a.collideWithRival(rival, scratch);
                rival.velX = scratch[0];
                rival.velY = scratch[1];
            }
            hit = 554;
        }
        int flags = 0, hits = 0, rounds = 0;
        for (int k = 0; k < 8; k++) {
            // A sample on a positive side moves in by one unit, so it lies inside the half-open
            // box and not on the next cell's edge. Example: hw 1280 at posX 2560 samples x 1280,
            // 2560 and 3839.
            int x = a.posX + SAMPLE_X[k] * hw - (SAMPLE_X[k] > 0 ? 1 : 0);
            int y = a.posY + SAMPLE_Y[k] * hw - (SAMPLE_Y[k] > 0 ? 1 : 0);
            // Negative points are skipped before dividing, because integer division rounds -1 /
            // 2560 toward 0 and would read cell 0. Cells are 10 px (2560).
            int id = x < 0 || y < 0 ? -1 : cellAt(x / 2560, y / 2560);
            // bricks of moving groups are not in the grid: their boxes
            for (int i = 0; id < 0 && i < unitCount; i++) {
                Unit u = units[i];
                if (u != null && u.isLinkedAndActive() && pointInBox(x, y, u.pixelLeft(), u.pixelTop(), u.width * 2560, u.height * 2560)) {
                    id = i;
                }
            }
            Unit u = id < 0 ? null : units[id];
            // as with paddles, only a brick the ball moves into strikes it: one strike, one bounce
            if (u == null || !u.blocks || u.isDestroyed() || u.isDiagonal() && u.linkedIndex < 0 && !insideSlope(u, x, y) || !movingInto(a, u)) {
                continue;
            }
            if (u.typeCodes[0] == 30) {
                // Round bricks gather apart and set no mask bits; they take the route-target path
                // below instead of steerAndBounce.
                rounds = addId(roundIds, rounds, id);
            } else {
                flags |= SAMPLE_BITS[k];
                hits = addId(hitIds, hits, id);
            }
        }
        if (rounds > 0) {
            if (apply) {
                // Slots past the count are -1, so checkRouteTargets sees only this pass's round
                // bricks.
                for (int i = rounds; i < 4; i++) {
                    roundIds[i] = -1;
                }
                a.checkRouteTargets(units[roundIds[rounds - 1]].classifyTarget(a), roundIds, true, true);
            }
            hit = roundIds[rounds - 1];
        }
        if (hits > 0) {
            if (apply) {
                // a member's group reacts to the hit by the ball's travel before the bounce (y up)
                int travel = angleOf(a.velX, -a.velY);
                // One bounce for all bricks hit, aimed by the last one found. Each brick hit is
                // then damaged once.
                a.steerAndBounce(flags, hitIds[hits - 1]);
                for (int i = 0; i < hits; i++) {
                    Unit u = units[hitIds[i]];
                    if (u.linkedIndex >= 0 && unitAnims[u.linkedIndex] != null) {
                        unitAnims[u.linkedIndex].reactToHit(travel, u);
                    }
                    damageUnit(hitIds[i], a, -1, 0);
                }
            }
            hit = hitIds[hits - 1];
        }
        return hit;
    }

    // adds id to the first n of ids unless there or full; returns the new count
    private static int addId(int[] ids, int n, int id) {
        for (int i = 0; i < n; i++) {
            if (ids[i] == id) {
                return n;
            }
        }
        // Ids past the capacity (8 bricks, 4 round ones) are dropped.
        if (n < ids.length) {
            ids[n++] = id;
        }
        return n;
    }

    // the ball moves toward the nearest point of the brick's box (a round brick: its centre); with
    // its centre in the box of a diagonal brick, against the slope (into the solid half)
    private static boolean movingInto(Actor a, Unit u) {
        int nx, ny;
        if (u.typeCodes[0] == 30) {
            nx = u.targetX - a.posX;
            ny = u.targetY - a.posY;
        } else {
            nx = Math.max(u.pixelLeft(), Math.min(a.posX, u.pixelRight())) - a.posX;
            ny = Math.max(u.pixelTop(), Math.min(a.posY, u.pixelBottom())) - a.posY;
            if (nx == 0 && ny == 0 && u.isDiagonal() && u.linkedIndex < 0) {
                boolean below = solidBelow(u);
                nx = below ? -u.slope : u.slope;
                ny = below ? 256 : -256;
            }
        }
        // A ball whose centre already is the nearest point, i.e. inside the box, counts as moving
        // in.
        return nx == 0 && ny == 0 || (long) a.velX * nx + (long) a.velY * ny > 0;
    }

    // (x, y) lies in the solid half of a diagonal brick (Unit.slope/intercept): below the line for
    // codes 6/23 and 7/24, above it for 8/25 and 9/26
    private static boolean insideSlope(Unit u, int x, int y) {
        // The line y = slope * x / 256 + intercept in 8.8, with slope an 8.8 factor (256 is one
        // for one).
        int line = (u.slope * x >> 8) + u.intercept;
        return solidBelow(u) ? y > line : y < line;
    }

    // a diagonal brick whose solid half lies below its line (codes 6/23 and 7/24)
    private static boolean solidBelow(Unit u) {
        int c = u.typeCodes[0];
        return c == 6 || c == 23 || c == 7 || c == 24;
    }

    /**
     * A ball strikes with its top speed, anything else (a shot) by default as a plain ball does, 15,
     * as a shot fires a trigger (Animation2.updateShot). A fortified brick loses
     * one point a hit to anything short of the strongest strike (1000). A brick hit and left with
     * points flashes and shakes; one left with none Unit.update breaks (render, which counts it,
     * clearMarks, with flash, sound and its drop): a fuse brick (code 2) after a second of burning
     * fuse, any other at once (stunTimer, then setDelay).
     */
    static void damageUnit(int unitId, Actor src, int amount, int cause) {
        Unit u;
        // A brick already counting down to break (stunTimer set) takes no more hits, so it breaks
        // once.
        if (unitId < 0 || (u = units[unitId]) == null || u.isDestroyed() || u.stunTimer != 0) {
            return;
        }
        if (amount == -1) {
            amount = src != null ? src.hitDamage() : 15;
        }
        if (u.isFortified() && amount < 1000) {
            amount = 1;
        }
        u.hitPoints -= amount;
        if (u.hitPoints > 0) {
            u.startFlash();
            u.shaking = true;
            return;
        }
        // 2250 against 1250 ms: a fuse brick waits 1000 ms longer.
        u.stunTimer = u.typeCodes[0] == 2 ? 2250 : 1250;
    }

    static void markRect(int px, int py, int w, int h) {
        // Width and height are given as the last offset: a 30 px box passes 29 and marks 30.
        MediaEngine.markDirty(0, px, py, w + 1, h + 1);
    }

    // the round is lost (its last ball, or a descending group at the bottom): GAME OVER shows,
    // then the game starts again from the first level (update)
    static void endRound() {
        // Only from play, so a second loss in the same frame or during a label changes nothing.
        if (gameState == 2) {
            gameState = 3;
            running = false;
            // update ticks this label to decide when to load.
            stateLabel = showLabel(2);
        }
    }

    // LEVEL CLEAR shows, then the next level loads (update)
    static void completeLevel() {
        if (gameState == 2) {
            gameState = 4;
            running = false;
            stateLabel = showLabel(3);
        }
    }

    // the label of a lost round or a cleared level
    private static Animation2 stateLabel;
    private static final int LABEL_TIME = 2000;

    // text id `text` on a banner across the middle of the play area for LABEL_TIME ms (kind 3,
    // screen position)
    private static Animation2 showLabel(int text) {
        int[] v = new int[11];
        v[0] = text;
        v[4] = LABEL_TIME;
        v[5] = 1;
        Animation2 label = new Animation2((byte) 3, 120, 240, v, 0);
        if (labelCount < labels.length) {
            // A full list still returns the label. update ticks stateLabel itself, but a label
            // outside the list is not drawn.
            labels[labelCount++] = label;
        }
        return label;
    }

    // ball i leaves play: the last ball takes its slot, and another stands in for it as the
    // leader, focus and player
    private static void removeActor(int i) {
        Actor lost = actors[i];
        // A swap, not a shift: the lost Actor moves to the first unused slot and is reused by
        // later balls. The balls' order changes.
        actors[i] = actors[--actorCount];
        actors[actorCount] = lost;
        Actor next = actorCount > 0 ? actors[0] : null;
        if (leader == lost) {
            leader = next;
        }
        if (focusActor == lost) {
            focusActor = next;
        }
        if (player == lost) {
            player = next;
        }
    }

    // the goal took the focused ball in (state 5): every other ball in play has to come home (3)
    static void advanceStage() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].state == 1 && actors[i] != focusActor) {
                actors[i].state = 3;
            }
        }
        // Needs a focusActor.
        focusActor.state = 5;
    }

    // the drops still trailing a ball turn to the focused one
    static void updateTargets() {
        for (int i = 0; i < drops.length; i++) {
            if (drops[i].state != 0 && drops[i].params[11] != 1) {
                drops[i].target = findTargetBall(drops[i].posX, drops[i].posY);
            }
        }
    }

    static void refreshHud() {
    }

    // ---- effects: a sprite's track played at a world point until it ends (id -1), or a lasting
    // one by id (its sprite), drawn at the play area's centre ----
    private static final int EFFECTS = 64;
    private static MediaEngine[] effects = new MediaEngine[EFFECTS];
    private static int[] effectIds = new int[EFFECTS], effectX = new int[EFFECTS], effectY = new int[EFFECTS];

    static void addFlash(int x, int y) {
        spawnEffect(57, 0, 0, x, y);
    }

    // track a of sprite anim, group b
    static void spawnEffect(int anim, int a, int b, int x, int y) {
        addEffect(-1, anim, a, b, 1, x, y);
    }

    // track anim of sprite id, group (-1 keeps the sprite's)
    static void spawnEffect(int id, int anim, int group, boolean loop) {
        // One lasting effect per id: the old one goes first.
        removeEffect(id);
        addEffect(id, id, anim, group, loop ? -1 : 1, 0, 0);
    }

    private static void addEffect(int id, int sprite, int track, int group, int repeats, int x, int y) {
        Animation s = animations[sprite];
        // Nothing is added if the sprite is missing, the track is beyond its count or all 64 slots
        // are in use.
        for (int i = 0; s != null && track < s.trackCount() && i < EFFECTS; i++) {
            if (effects[i] == null) {
                effects[i] = new MediaEngine();
                effects[i].setSource(s);
                effects[i].setTrack(track, repeats);
                effects[i].groupIndex = group;
                effectIds[i] = id;
                effectX[i] = x;
                effectY[i] = y;
                return;
            }
        }
    }

    static void removeEffect(int id) {
        for (int i = 0; i < EFFECTS; i++) {
            if (effectIds[i] == id) {
                effects[i] = null;
            }
        }
    }

    // the live effects, after the level
    static void drawEffects(Graphics g) {
        setClip(g, 0, 48, 240, 384);
        for (int i = 0; i < EFFECTS; i++) {
            if (effects[i] != null) {
                // Point effects (id -1) map world to screen with the play area at (5, 48). Lasting
                // ones sit at (120, 240), the play area's centre.
                effects[i].originX = effectIds[i] < 0 ? (effectX[i] >> 8) - (cameraX >> 8) + 5 : 120;
                effects[i].originY = effectIds[i] < 0 ? (effectY[i] >> 8) - (cameraY >> 8) + 48 : 240;
                effects[i].render();
            }
        }
        resetClip(g);
    }

    // a ball's trail (sprites 42-46): track variant, where the ball is now
    static void spawnTrail(int id, int variant, int zero, Actor a) {
        addEffect(-1, id, variant, -1, 1, a.posX, a.posY);
    }

    // ---- drops: a drop of a broken brick falls; the paddle that catches it gets its power-up.
    // Types 1-7 give every ball the power-up BALL_POWERUPS[type - 1] (Actor.setPowerup, for
    // Game.pickupTimer); MULTIBALL adds two balls; the others are the paddle's pickup, one at a
    // time for PICKUP_TIME: LONGER and SHORTER change its length, CATCH holds a ball that hits
    // it, SHOTS shoots on a launch, MAGNET pulls drops in at PULL ----
    private static final int[] BALL_POWERUPS = {1, 2, 4, 16, 32, 128, 64};
    static final int MULTIBALL = 8, LONGER = 9, SHORTER = 10, CATCH = 11, SHOTS = 12, MAGNET = 13, TURRET = 14, BEAM = 15, BAR = 16;
    private static final int PICKUP_TIME = 15000, PULL = 1024, SHOT_SPEED = 2560;

    // a kind-2 drop {type, dir, a, b} (sprite 8) at (x, y) in a free slot of drops
    static void spawnDrop(int type, int x, int y, int dir, int a, int b) {
        for (int i = 0; i < drops.length; i++) {
            // The first free slot. With all 50 in use no drop is made and pendingCount stays as it
            // was. pendingCount counts live drops, and removeDrop takes one back.
            if (drops[i].state == 0) {
                scratch[0] = type;
                scratch[1] = dir;
                scratch[2] = a;
                scratch[3] = b;
                drops[i].setup((byte) 2, x, y, scratch, 8);
                pendingCount++;
                return;
            }
        }
    }

    // a big brick's bonus drop
    static void spawnBonusDrop(int type, int x, int y, int dir) {
        spawnDrop(type, x, y, dir, 0, 1);
    }

    // a drop's palette class: 0 a ball's power-up, 1 the paddle's (not re-plantable on a ball)
    static int classOf(int type) {
        // Types above 7, the size of BALL_POWERUPS, are class 1.
        return type > BALL_POWERUPS.length ? 1 : 0;
    }

    // paddle v caught a drop of this type
    static void catchDrop(int type, Vehicle v) {
        if (type <= BALL_POWERUPS.length) {
            for (int i = 0; i < actorCount; i++) {
                actors[i].setPowerup(BALL_POWERUPS[type - 1]);
            }
        } else if (type == MULTIBALL) {
            // two copies of the first ball in flight, turned 45 degrees either way
            Actor from = null;
            // Goes backward, so the last assignment is the lowest index in flight: the first ball.
            for (int i = actorCount - 1; i >= 0; i--) {
                if (actors[i].state == 1) {
                    from = actors[i];
                }
            }
            for (int n = 0; from != null && n < 2 && actorCount < actors.length; n++) {
                Actor b = actors[actorCount++];
                b.copyFrom(from);
                // 512 is an eighth of a turn. The 8 ball slots cap the copies.
                b.steerBy(n == 0 ? 512 : -512);
            }
        } else {
            setPickup(v, type);
        }
    }

    // paddle v's pickup: the last one ends (its length restored) and this one starts
    static void setPickup(Vehicle v, int type) {
        // The old pickup is undone before the new one applies. LONGER takes 40 px (10240) to 60 px
        // and back.
        if (v.pickupType == LONGER) {
            v.length = v.length * 2 / 3;
        } else if (v.pickupType == SHORTER) {
            v.length <<= 1;
        } else if (v.pickupType == TURRET) {
            // the corridor goes: a ball locked in it has the field's side walls again
            v.turretActive = false;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].onPath) {
                    actors[i].clearPathLock();
                }
            }
        }
        if (type == LONGER) {
            v.length = v.length * 3 / 2;
        } else if (type == SHORTER) {
            v.length >>= 1;
        } else if (type == TURRET) {
            // Actor.checkPathLock: a ball wholly over the paddle and less than 380 px above it keeps
            // to the corridor turretLeft..turretRight (the paddle's span, Vehicle.update)
            v.turretActive = true;
        }
        v.pickupType = type;
        // Type 0 sets the timer too, but updatePlay only counts down a paddle with a pickup.
        v.pickupTimer = PICKUP_TIME;
    }

    // a shot (kind-4 projectile, sub-kind 0) from each end of paddle v, away from it (sides 0, 1)
    private static void fireShots(Vehicle v) {
        for (int end = -1; end <= 1; end += 2) {
            int[] values = new int[17];
            values[13] = v.side == 1 ? SHOT_SPEED : -SHOT_SPEED;
            // One shot at each end, 2 px in (length / 2 - 512), each in a 2 x 6 px box.
            addShot(v.posX + end * ((v.length >> 1) - 512), v.posY, values, 2 << 8, 6 << 8);
        }
    }

    // a beam (kind 4, sub-kind 1): a ring (sprite 78) rising from the middle of paddle v; its box,
    // levelRadii[BEAM_RADIUS] px across and 216 px high, pairs two bricks, and one of them is struck
    private static final int BEAM_RADIUS = 2;

    private static void fireBeam(Vehicle v) {
        int[] values = new int[17];
        values[0] = 1;
        values[13] = v.side == 1 ? SHOT_SPEED : -SHOT_SPEED;
        values[14] = v.side == 1 ? 1 : 0;
        values[16] = BEAM_RADIUS;
        addShot(v.posX, v.posY, values, LayoutConstants.levelRadii[BEAM_RADIUS] << 8, 432 << 7);
    }

    // a bar (kind 4, sub-kind 2, sprite 82): 8 px high, as long as paddle v at first, under it
    // (over a top paddle); it widens by 2 px each 50 ms (values[10] 0) and the first ball that comes
    // onto it bounces off it (Actor.bounceOffSprite) and ends it. One at a time.
    private static void fireBar(Vehicle v) {
        for (int j = 0; j < shotCount; j++) {
            // A live sub-kind-2 shot blocks a new bar.
            if (shots[j].state != 0 && shots[j].params[0] == 2) {
                return;
            }
        }
        int[] values = new int[17];
        values[0] = 2;
        values[14] = v.side == 1 ? 1 : 0;
        // 8 px past the paddle's edge, and at least 16 px long.
        int y = v.side == 1 ? v.getTop() - (8 << 8) : v.getBottom() + (8 << 8);
        addShot(v.posX, y, values, Math.max(v.length, 16 << 8), 8 << 8);
    }

    // a kind-4 projectile of values at (x, y), its box w x h around it, in a free slot of shots
    private static void addShot(int x, int y, int[] values, int w, int h) {
        for (int i = 0; i < shots.length; i++) {
            // A null or dead slot is reused. shotCount only grows until loadLevel, so loops read
            // 0..shotCount and check the state.
            if (shots[i] == null || shots[i].state == 0) {
                shots[i] = new Animation2((byte) 4, x, y, values, 0);
                shots[i].params[3] = w;
                shots[i].params[4] = h;
                // the box where it is: updateShot tests it against the view before moving it
                shots[i].syncPosition();
                shotCount = Math.max(shotCount, i + 1);
                return;
            }
        }
    }

    // a drop planted again by a tap becomes type 8, unless it is a special one (51 and up)
    static boolean canEvolve(int type) {
        return type < 51;
    }

    // the ball a drop trails: the focused one, else the nearest
    static Actor findTargetBall(int x, int y) {
        if (focusActor != null) {
            return focusActor;
        }
        Actor best = null;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // A squared distance in long. With no balls the result is null.
            long dx = a.posX - x, dy = a.posY - y, d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = a;
            }
        }
        return best;
    }

    static void addSprite(int x, int y, int w, int h, int id, Animation2 owner) {
    }

    // pulls drop i toward (x, y) at PULL; there it is gone
    static void moveDrop(int i, int x, int y) {
        Animation2 d = drops[i];
        int step = velocityStep(PULL);
        // Within one step the drop arrives and is removed.
        if (vecLength(x - d.posX, y - d.posY) <= step) {
            removeDrop(i);
            return;
        }
        unitVector(x - d.posX, y - d.posY);
        // resultX/resultY is a unit vector (256), so mulFixed gives step along it.
        d.posX += mulFixed(resultX, step);
        d.posY += mulFixed(resultY, step);
    }

    static void removeDrop(int i) {
        drops[i].state = 0;
        pendingCount--;
    }

    // a kind-6 member rose (Animation2.applyPhysics): once released it stops rising (fallState 0)
    static void pushUnit(Unit u) {
        if (u.released) {
            u.fallState = 0;
        }
    }

    // the released members of kind-6 group g fall as kind-5 members do (9 px a frame unit),
    // striking what they meet on the way (Unit.update); a paddle that touches one catches it, and
    // one below the field is lost: either way it breaks (Unit.render counts it; a lost one leaves
    // no drop)
    private static void fallEscort(Animation2 g) {
        // Only once params[16] and params[17] are both 1.
        if (g.params[16] != 1 || g.params[17] != 1) {
            return;
        }
        int fieldH = (mapTilesH * 10 < 384 ? 384 : mapTilesH * 10) << 8;
        for (int k = 0; k < g.slots.length; k++) {
            Unit u = g.slots[k] < 0 ? null : units[g.slots[k]];
            if (u == null || u.fallState != 0 || u.isDestroyed()) {
                continue;
            }
            // 2304 is 9 px per 50 ms.
            u.tileY += velocityStep(2304);
            boolean caught = false;
            for (int i = 0; i < vehicles.length; i++) {
                Vehicle v = vehicles[i];
                caught |= v != null && v.isActive() && rectHit(v.getLeft(), v.getTop(), v.getRight() - v.getLeft(), v.getBottom() - v.getTop(),
                        u.pixelLeft(), u.pixelTop(), u.width * 2560, u.height * 2560);
            }
            if (caught || u.pixelTop() > fieldH) {
                // A caught member stays visible as it breaks; one lost below the field is hidden.
                u.visible = caught;
                u.setDelay(1);
            }
        }
    }

    // a group member that broke for good (Unit.needsUpdate, no comeback timer) leaves units: the
    // group code takes units[id] == null as removed (Animation2.applyAi clears its slot)
    private static void removeBroken() {
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            if (u != null && u.linkedIndex >= 0 && u.broken && u.needsUpdate && u.timer <= 0) {
                // Kept in broken[] so that op 116 can bring it back at the same index.
                broken[i] = u;
                units[i] = null;
            }
        }
    }

    // an area effect of radius r at (x, y) strikes every brick it reaches as a scatter does
    static void strikeArea(int x, int y, int r) {
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            // The distance to the nearest point of the brick's box, both sides in
            // distanceSquared's scale. Every brick in reach takes 35.
            if (u != null && distanceSquared(x - Math.max(u.pixelLeft(), Math.min(x, u.pixelRight())),
                    y - Math.max(u.pixelTop(), Math.min(y, u.pixelBottom()))) <= mulFixed(r, r)) {
                damageUnit(i, null, 35, 5);
            }
        }
    }

    // a beam between two paired bricks strikes one of them
    static int pickTarget(int a, int b) {
        return randomBelow(2) == 0 ? a : b;
    }

    static int findTrackHit(int x, int y, int heading, int cone) {
        return -1;
    }

    static int hitX(int id) {
        return 0;
    }

    static int hitY(int id) {
        return 0;
    }

    // the nearest standing brick whose centre lies within cone of heading, seen from (x, y)
    static Unit findUnitAt(int x, int y, int heading, int cone) {
        Unit nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            if (u != null && !u.broken) {
                // From the brick's centre.
                int dx = u.pixelLeft() + (u.width * 2560 >> 1) - x, dy = u.pixelTop() + (u.height * 2560 >> 1) - y;
                int d = vecLength(dx, dy);
                // cone is in angle units, 4096 a turn: 256 takes in 22.5 degrees either side.
                if (d < nearestDistance && Math.abs(angleDelta(angleOf(dx, dy), heading)) <= cone) {
                    nearest = u;
                    nearestDistance = d;
                }
            }
        }
        return nearest;
    }

    static boolean useOverride() {
        return false;
    }

    static int overrideValue() {
        return -1;
    }

    // launches a held ball; a ball coming home (state 3) is taken in by the goal (state 5)
    static void releaseActor(Actor a) {
        if (a.state == 0) {
            a.releaseFromVehicle();
        } else if (a.state == 3) {
            a.state = 5;
        }
    }

    static void selectActor(Actor a) {
        focusActor = a;
    }

    static void setControlState(boolean a, boolean b) {
    }

    static void setInteract(boolean b) {
    }

    static void clearTargets() {
    }

    static void clearSelection() {
    }

    // a zone (box 8.8) and the live bricks in it: a platform or a ramp (diagonal) is a static
    // brick, a wall (code 19) any; overlapsBrick: any brick, of a group too, is still there
    static boolean overlapsPlatform(int x, int y, int w, int h) {
        return bricksIn(x, y, w, h, 0);
    }

    static boolean overlapsRamp(int x, int y, int w, int h) {
        return bricksIn(x, y, w, h, 1);
    }

    static boolean overlapsWall(int x, int y, int w, int h) {
        return bricksIn(x, y, w, h, 2);
    }

    static boolean overlapsBrick(int x, int y, int w, int h) {
        return bricksIn(x, y, w, h, 3);
    }

    private static boolean bricksIn(int x, int y, int w, int h, int what) {
        for (int i = 0; i < unitCount; i++) {
            Unit u = units[i];
            if (u == null || !u.blocks || u.isDestroyed() || !rectHit(u.pixelLeft(), u.pixelTop(), u.width * 2560, u.height * 2560, x, y, w, h)) {
                continue;
            }
            // Kind 2 is a wall, 1 a diagonal and 0 any other. Platforms and ramps count only
            // static bricks, walls any; what 3 takes any live blocking brick.
            int kind = u.typeCodes[0] == 19 ? 2 : u.isDiagonal() ? 1 : 0;
            if (what == 3 || kind == what && (kind == 2 || u.linkedIndex < 0)) {
                return true;
            }
        }
        return false;
    }

    // ---- script hooks (ScriptInterpreter ops): ids are ball, brick, paddle and rival numbers in
    // the order of their level records; findAnimation ids are zone and field-object ids ----

    // 105: shows or hides ball id
    static void setVisible(int id, boolean b) {
        if (id >= 0 && id < actorCount) {
            actors[id].setVisible(b);
        }
    }

    // 106: pauses zone or field object id
    static void setPaused(int id, boolean b) {
        Animation2 a = findAnimation(id);
        if (a != null) {
            a.setPaused(b);
        }
    }

    // 108, 112, 114: brick id no longer pairs (locked), stops balls (blocks) or shows (hidden)
    static void setLocked(int id, boolean b) {
        if (brick(id) != null) {
            units[id].locked = b;
        }
    }

    static void setBlocked(int id, boolean b) {
        if (brick(id) != null) {
            units[id].blocks = b;
        }
    }

    static void setHidden(int id, boolean b) {
        if (brick(id) != null) {
            units[id].hidden = b;
        }
    }

    private static Unit brick(int id) {
        // Ids outside 0..unitCount-1, and removed members (null), do nothing.
        return id >= 0 && id < unitCount ? units[id] : null;
    }

    // 107: label text (Animation2.labels) at screen point (x, y) for duration ms, on a banner if
    // banner, sliding by slide px up (direction 1: down) as it runs
    static void spawnAt(int text, int duration, int x, int y, boolean banner, int slide, int direction) {
        if (labels == null) {
            labels = new Animation2[8];
        }
        int i = 0;
        // The first free slot among the used ones, else the next new one. With all 8 in use the
        // label is dropped.
        while (i < labelCount && labels[i].state != 0) {
            i++;
        }
        if (i < labels.length) {
            int[] v = {text, 0, slide, direction, duration, banner ? 1 : 0, 0, 0, 0, 0, 0};
            labels[i] = new Animation2((byte) 3, x, y, v, -1);
            labelCount = Math.max(labelCount, i + 1);
        }
    }

    // 110: the paddle leaves play (113 brings it back)
    static void removeVehicle(Vehicle v) {
        v.active = false;
    }

    // 116: broken brick id comes back after time ms
    static void setTimer(int id, int time) {
        // Only for a member that removeBroken took out.
        if (id >= 0 && id < unitCount && units[id] == null && broken[id] != null) {
            // a member that left its group comes back into it (a kind-5 one where its bottom sorts it)
            Unit u = units[id] = broken[id];
            broken[id] = null;
            Animation2 g = unitAnims[u.linkedIndex];
            int k = 0, free = -1;
            // Stops at the member's own slot if it still has one. free is the first empty slot
            // among the first params[7].
            for (; k < g.slots.length && g.slots[k] != id; k++) {
                if (free < 0 && k < g.params[7] && g.slots[k] < 0) {
                    free = k;
                }
            }
            // applyAi cleared its slot: it takes a free one
            if (k == g.slots.length) {
                if (g.params[0] == 5) {
                    g.insertSlotSorted(id);
                } else if (free >= 0) {
                    g.slots[free] = id;
                } else {
                    g.addSlot(id);
                }
            }
        }
        // Any brick in range gets the timer, including one just brought back.
        if (brick(id) != null) {
            units[id].timer = time;
        }
    }

    // 117, 124: the rival; 117 and 119: a route of tables/routes.txt
    static Rival findRival(int id) {
        return id >= 0 && id < rivals.length ? rivals[id] : null;
    }

    static int findRoute(int id) {
        return id >= 0 && id < routeCount ? id : -1;
    }

    // 121: sound id (nothing loops)
    static void setMusic(int id) {
        playSound(id);
    }

    // 122: tile cell (row-major) of the background layer becomes tile
    static void setLayer(int cell, int tile) {
        if (cell >= 0 && cell < layerTiles.length) {
            layerTiles[cell] = (byte) tile;
            // Marks the whole view (240 x 384 from the camera) dirty, not just the cell.
            MediaEngine.markDirty(0, cameraX >> 8, cameraY >> 8, 240, 384);
        }
    }

    // 123: switches game action what (Canvas; 0 the touch screen) on or off
    static void setInput(boolean on, int what) {
        // on clears the action's bit and off sets it. Held keys of a switched-off action are
        // released at once.
        inputOff = on ? inputOff & ~(1 << what) : inputOff | 1 << what;
        keysDown &= ~inputOff;
    }

    // 124: rival id stops where it is
    static void stopRival(int id) {
        Rival r = findRival(id);
        if (r != null) {
            r.setTarget(-1);
        }
    }

    // 125 (and 106): the trigger zone, else the field object, of this id
    static Animation2 findAnimation(int id) {
        for (int i = 0; i < zoneCount; i++) {
            if (zones[i].getZoneId() == id) {
                return zones[i];
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].getObjectId() == id) {
                return objects[i];
            }
        }
        return null;
    }

    // ---- touch regions ----

    // the touch point lies in the box (8.8)
    static boolean isTouchInside(int x, int y, int w, int h) {
        return isTouchInside(touchX, x, y, w, h);
    }

    static boolean isTouchInside(int touchX, int x, int y, int w, int h) {
        // -1 means not touched. The touchX parameter stands in for the field; touchY is always the
        // field.
        return touchX != -1 && pointInBox(touchX, touchY, x, y, w, h);
    }

    // in modes 9 and 10 (not a test run) the touch point lies on a drop
    private static boolean tapsDrop() {
        for (int i = 0; (mode == 9 || mode == 10) && !isTestRun && i < drops.length; i++) {
            Animation2 d = drops[i];
            // The drop's box is params[3] x params[4] px centred on its position, half of it (<<
            // 7) to either side.
            if (d.state != 0 && isTouchInside(d.posX - (d.params[3] << 7), d.posY - (d.params[4] << 7), d.params[3] << 8, d.params[4] << 8)) {
                return true;
            }
        }
        return false;
    }

    private static Vector regionList(int list) {
        if (regionLists[list] == null) {
            regionLists[list] = new Vector();
            // Slot 0 holds null, so ids start at 1.
            regionLists[list].addElement(null);
        }
        return regionLists[list];
    }

    // adds a touch region to a list and returns its id (> 0)
    static int addRegion(int list, int kind, int shape, int x, int y, int w, int h, int z, int group, int tag) {
        Vector v = regionList(list);
        HitRegion r = new HitRegion(0, shape, kind, x, y, w, h, z, group, tag);
        // Reuses the first slot removeRegion freed, so an id may come back.
        for (int i = 1; i < v.size(); i++) {
            if (v.elementAt(i) == null) {
                v.setElementAt(r, i);
                return i;
            }
        }
        v.addElement(r);
        return v.size() - 1;
    }

    static HitRegion regionAt(int list, int id) {
        Vector v = regionList(list);
        return id > 0 && id < v.size() ? (HitRegion) v.elementAt(id) : null;
    }

    static int indexOfRegion(int list, HitRegion r) {
        // -1 for null or for a region not in the list.
        return r == null ? -1 : regionList(list).indexOf(r);
    }

    static void removeRegion(int list, int idx) {
        Vector v = regionList(list);
        if (idx > 0 && idx < v.size()) {
            // Nulls rather than removes, so later ids keep their index.
            v.setElementAt(null, idx);
        }
    }
}
