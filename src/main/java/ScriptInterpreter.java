// Tiny state-machine driven interpreter for event scripts
//
// Scripts are compiled from arrays of opcodes and arguments into compact
// internal tables and executed here. Execution can be synchronous or
// tick-based, depending on the opcode used.
//
// Known opcodes (from execute/tick):
// 100 - script header stored by compile() (script id)
// 105 - setVisible
// 106 - setPaused
// 107 - spawnAt
// 108 - setLocked
// 109 - wait until an actor is in state 0 (sets Game.waitFlag)
// 110 - remove the first active vehicle matching lastItem if actorCount < 15
// 111 - set timer and block until expired
// 112 - setBlocked
// 113 - reset vehicles matching lastItem (-1 matches all)
// 114 - setHidden
// 115 - playSound
// 116 - setTimer
// 117 - retarget a rival toward an actor index
// 118 - release actor when arg == 1, else clear followEnabled if this is the focus actor
// 119 - move actor toward an actor index
// 120 - focus actor when arg == 1, else choose a new focus (clears followEnabled)
// 121 - setMusic
// 122 - setLayer
// 123 - setInput
// 124 - stopRival
// 125 - play animation by id

public final class ScriptInterpreter {

    // Compiled script storage
    private static byte[] opcodes; // stream of [op, argCount, args...]
    /**
     * Each slot's start in opcodes, taken from the byte cursor when compile meets a 100 header.
     */
    private static int[] offsets;  // opcode offset per script
    /**
     * Counts only ops of 105 or more after the slot's header; start copies it into remaining.
     */
    private static byte[] counts;  // opcode count per script
    /**
     * Script id per slot; start compares it with the requested id cast to byte, and the first
     * matching slot wins.
     */
    private static byte[] ids;
    /**
     * Offset of the running script's current op; each finished op moves it on by 2 plus twice its
     * argument count.
     */
    private static int scriptPos;
    /**
     * Running slot, or -1 when idle; start refuses while it is 0 or more.
     */
    private static int currentIndex = -1;
    /**
     * Ops still to finish, the current one included.
     */
    private static int remaining;


    static int[] state = null;
    /**
     * Countdown for op 111, loaded by execute and lowered by tick by Game.frameDelta per call.
     */
    private static short timer;

    /**
     * Drops any running script and zeroes state; compiled tables stay, so scripts can be started
     * again.
     */
    static void reset() {
        if (state == null) {
            state = new int[3];
        }
        for (int _i = 0; _i < 3; _i++) {
            state[_i] = 0;
        }
        currentIndex = -1;
    }

    /**
     * First pass: walks records from pos until a byte below 100 and returns where it stopped. A
     * record is op, id, two 2-byte fields, an argument count len and len 2-byte arguments.
     * counters[0] gains one per 100 header; counters[1] gains 2 + 2*len per other op, the opcode
     * bytes compile needs. Example: a 100 record with len 0, then a 105 with len 2, gives {1, 6}.
     */
    static int countEntries(byte[] code, int pos, int[] counters) {

        int k = 1;
        while (k != 0 && pos < code.length) {
            int op;
            if ((op = code[pos++] & 0xFF) < 100) {
                k = 0;
                pos--;
            } else {
                pos++;
                pos += 2;
                pos += 2;
                int len = code[pos++] & 0xFF;
                switch (op) {
                    case 100:
                        if (counters != null) {
                            counters[0]++;
                        }
                        pos += len << 1;
                        break;
                    default:
                        if (counters != null) {
                            counters[1] += (len << 1) + 2;
                        }
                        pos += len << 1;
                        break;
                }
            }
        }
        currentIndex = -1;
        return pos;
    }

    /**
     * Sizes the tables from countEntries totals, then zeroes totals[0..2] so the same array serves
     * as compile's write cursors; it needs at least three entries.
     */
    static void allocate(int[] totals) {
        opcodes = new byte[totals[1]];
        offsets = new int[totals[0]];
        ids = new byte[totals[0]];
        counts = new byte[totals[0]];
        for (int _i = 0; _i < 3; _i++) {
            totals[_i] = 0;
        }
    }

    /**
     * Second pass into the allocated tables: counters[0] is the next slot and counters[1] the next
     * opcode byte. A 100 header opens a slot at the byte cursor; later ops of 105 or more are
     * copied as op, len and 2*len argument bytes. A byte below 100 stops with pos on it; ops 101
     * to 104 stop with pos just past their seven-byte header. Null code returns pos unchanged.
     */
    static int compile(byte[] code, int pos, int[] counters) {

        if (code != null) {
            int k = 0;
            int i = 1;
            while (i != 0 && pos < code.length) {
                int op;
                if ((op = code[pos++] & 0xFF) < 100) {
                    i = 0;
                    pos--;
                } else {
                    byte id = code[pos++];
                    pos += 2;
                    pos += 2;
                    int len = code[pos++] & 0xFF;
                    switch (op) {
                        case 100:
                            offsets[counters[0]] = counters[1];
                            counts[counters[0]] = 0;
                            ids[counters[0]++] = id;
                            // Ops copied before the first header of a call are stored but counted
                            // for no slot.
                            k = 1;
                            pos += len << 1;
                            break;
                        default:
                            if (op >= 105) {
                                if (k != 0) {
                                    counts[counters[0] - 1]++;
                                }
                                opcodes[counters[1]++] = (byte) op;
                                opcodes[counters[1]++] = (byte) len;
                                for (int _i = 0; _i < len << 1; _i++) {
                                    opcodes[counters[1]++] = code[pos++];
                                }
                            } else {
                                i = 0;
                            }
                            break;
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Starts the matching script unless one runs, executing it at once with which as actor.
     * Returns true on a match even if the script then blocks; false when busy or unmatched.
     */
    static boolean start(int id, Actor which) {
        if (currentIndex >= 0) {
            return false;
        }
        int i;
        int slot = 0;
        do {
            if (slot >= offsets.length) {
                i = -1;
                break;
            }
            if (ids[slot] == (byte) id) {
                i = slot;
                break;
            }
            slot++;
        } while (true);

        if (i >= 0) {
            currentIndex = i;
            scriptPos = offsets[i];
            remaining = counts[i];

            execute(which);
            return true;
        }
        return false;
    }

    /**
     * Runs ops from scriptPos while each finishes, freeing the slot and returning true once none
     * remain. Any op code with no case, such as one above 125, halts the script there, since tick
     * only resumes 109 and 111.
     */
    private static boolean execute(Actor actor) {
        // A script with no ops reads no opcode: its offset may be the end of the table.
        int op = remaining > 0 ? opcodes[scriptPos] & 0xff : 0;
        // Starting true lets an empty script count as finished and free its slot at once.
        boolean completed = true;
        // Arguments are 2 bytes each after the op and count bytes, so argument n sits at base +
        // 2n.
        int base = scriptPos + 2;

        while (remaining > 0 && completed) {
            // Each case sets it back only when its op finishes.
            completed = false;

            switch (op) {
                // Flag first, target second in the stream; 114, 112, 106 and 108 share this
                // layout.
                case 105: // setVisible(target, visible?)
                    Game.setVisible(Game.readShort(opcodes, base + 2),
                            Game.readShort(opcodes, base) == 1);
                    completed = true;
                    break;
                case 114: // setHidden(target, hidden?)
                    Game.setHidden(Game.readShort(opcodes, base + 2),
                            Game.readShort(opcodes, base) == 1);
                    completed = true;
                    break;
                case 122: // setLayer
                    Game.setLayer(Game.readShort(opcodes, base),
                            Game.readShort(opcodes, base + 2));
                    completed = true;
                    break;
                case 125: // play animation
                {
                    short id = Game.readShort(opcodes, base);
                    Animation2 animation = Game.findAnimation(id);
                    if (animation != null) {
                        animation.play();
                    }
                    completed = true;
                    break;
                }
                case 112: // setBlocked(target, blocked?)
                    Game.setBlocked(Game.readShort(opcodes, base + 2),
                            Game.readShort(opcodes, base) == 1);
                    completed = true;
                    break;
                case 107: // spawnAt
                    // Passes argument 3, argument 0, the fixed 120 and 145, argument 4 compared
                    // with 1, then arguments 1 and 2.
                    Game.spawnAt(Game.readShort(opcodes, base + 6),
                            Game.readShort(opcodes, base),
                            120,
                            145,
                            Game.readShort(opcodes, base + 8) == 1,
                            Game.readShort(opcodes, base + 2),
                            Game.readShort(opcodes, base + 4));
                    completed = true;
                    break;
                case 117: // retarget rival
                {
                    Rival rival;
                    int idx;
                    // Retargets only if both rival and route are found; the op completes either
                    // way.
                    if ((rival = Game.findRival(Game.readShort(opcodes, base))) != null &&
                            (idx = Game.findRoute(Game.readShort(opcodes, base + 2))) >= 0) {
                        rival.setTarget(idx);
                    }
                    completed = true;
                    break;
                }
                case 109: // wait for an idle actor
                    // Blocks only when an actor exists, leaving tick to poll; with none it
                    // completes at once.
                    if (Game.actorCount >= 1) {
                        Game.waitFlag = true;
                        break;
                    }
                    completed = true;
                    break;
                case 110: // remove vehicle
                    // Completes whether or not a vehicle was removed; Game.vehicles needs at least
                    // 20 slots.
                    if (Game.actorCount < 15) {
                        int i;
                        for (i = 0; i < 20; i++) {
                            if (Game.vehicles[i] != null && Game.vehicles[i].isActive() &&
                                    Game.vehicles[i].lastItem == Game.readShort(opcodes, base)) {
                                Game.removeVehicle(Game.vehicles[i]);
                                break;
                            }
                        }
                    }
                    completed = true;
                    break;
                case 111: // set timer; tick() counts it down
                    // A zero or negative argument completes at once; a positive one blocks.
                    if ((timer = Game.readShort(opcodes, base)) <= 0) {
                        completed = true;
                    }
                    break;
                case 121: // setMusic
                    Game.setMusic(Game.readShort(opcodes, base));
                    completed = true;
                    break;
                case 115: // playSound
                    Game.playSound(Game.readShort(opcodes, base));
                    completed = true;
                    break;
                case 119: // move actor
                    if (actor != null) {
                        int idx;
                        if ((idx = Game.findRoute(Game.readShort(opcodes, base))) >= 0) {
                            // State 4 is set before setRoute so the actor is no longer idle for a
                            // 109 wait.
                            actor.state = 4;
                            actor.setRoute(idx);
                        }
                    }
                    completed = true;
                    break;
                case 116: // setTimer
                    Game.setTimer(Game.readShort(opcodes, base),
                            Game.readShort(opcodes, base + 2));
                    completed = true;
                    break;
                case 106: // setPaused
                    Game.setPaused(Game.readShort(opcodes, base + 2),
                            Game.readShort(opcodes, base) == 1);
                    completed = true;
                    break;
                case 108: // setLocked
                    Game.setLocked(Game.readShort(opcodes, base + 2),
                            Game.readShort(opcodes, base) == 1);
                    completed = true;
                    break;
                case 118: // release actor
                    if (actor != null) {
                        if (Game.readShort(opcodes, base) == 1) {
                            Game.releaseActor(actor);
                        } else if (actor == Game.focusActor) {
                            Game.followEnabled = false;
                        }
                    }
                    completed = true;
                    break;
                case 124: // stopRival
                    Game.stopRival(Game.readShort(opcodes, base));
                    completed = true;
                    break;
                case 120: // focusActor
                    if (actor != null) {
                        if (Game.readShort(opcodes, base) == 1) {
                            Game.focusActor = actor;
                        } else if (Game.actorCount > 1) {
                            if (actor == Game.focusActor) {
                                int i;
                                // Takes the last actor with explodeTimer 0 other than this one; if
                                // none qualifies the focus is kept but following is still turned
                                // off.
                                for (i = 0; i < Game.actorCount; i++) {
                                    if (Game.actors[i] != null && Game.actors[i] != actor &&
                                            (Game.actors[i].explodeTimer == 0)) {
                                        Game.focusActor = Game.actors[i];
                                    }
                                }
                                Game.followEnabled = false;
                            }
                        }
                    }
                    completed = true;
                    break;
                case 123:
                    // Here the flag is the second argument and the value the first.
                    Game.setInput(Game.readShort(opcodes, base + 2) == 1,
                            Game.readShort(opcodes, base));
                    completed = true;
                    break;
                case 113: // reset vehicles
                {
                    short id = Game.readShort(opcodes, base);

                    int i;
                    for (i = 0; i < 20; i++) {
                        if (Game.vehicles[i] != null &&
                                (id == -1 || id == Game.vehicles[i].lastItem)) {
                            Game.vehicles[i].resetState();
                            Game.vehicles[i].reset();
                        }
                    }
                    completed = true;
                    break;
                }
            }
            if (completed) {
                remaining--;
                // The cursor moves only while ops remain, so nothing past the last op is read.
                // Example: an op at 10 with 2 arguments leads to the next at 16.
                if (remaining > 0) {
                    if (remaining > 0) {
                        scriptPos += 2 + (opcodes[scriptPos + 1] << 1);
                        op = opcodes[scriptPos] & 0xff;
                        base = scriptPos + 2;
                    }
                }
            }
        }

        // A blocked op keeps currentIndex so tick can resume it.
        if (completed) {
            currentIndex = -1;
        }
        return completed;
    }

    /**
     * Checks only 109 and 111 at scriptPos; once one finishes, the rest run through execute until
     * the next block or the end.
     */
    static void tick() {
        if (currentIndex >= 0) {
            int advance = 0;
            boolean completed = false;

            int op = opcodes[scriptPos] & 0xff;
            int base = scriptPos + 2;
            switch (op) {
                case 109: // until an actor is idle
                {
                    int i;
                    // Every idle actor is handled, not just the first; actors up to actorCount
                    // must be non-null.
                    for (i = 0; i < Game.actorCount; i++) {
                        if (Game.actors[i].state == 0) {
                            if (Game.readShort(opcodes, base) == 1) {
                                Game.releaseActor(Game.actors[i]);
                            }
                            advance = 1;
                            Game.waitFlag = false;
                        }
                    }
                    break;
                }
                case 111: // tick timer
                    // The result narrows back to short. Example: timer 50 with frameDelta 30 gives
                    // 20, then -10, which advances.
                    timer -= Game.frameDelta;
                    if (timer <= 0) {
                        advance = 1;
                    }
                    break;
            }
            if (advance != 0) {
                remaining--;
                if (remaining > 0) {
                    if (remaining > 0) {
                        scriptPos += 2 + (opcodes[scriptPos + 1] << 1);
                        // Resumed ops get a null actor, so 118, 119 and 120 do nothing but
                        // complete.
                        completed = execute(null);
                    }
                }
            }
            // Also frees the slot when the finished op was the script's last.
            if (completed || remaining <= 0) {
                currentIndex = -1;
            }
        }
    }
}
