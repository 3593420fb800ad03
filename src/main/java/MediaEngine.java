import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * MediaEngine -- sprite animator (instances), a queued sound player driven by
 * a worker thread, and a tile-map layer compositor with dirty-rectangle
 * tracking, wrapping and clamped scrolling, and per-layer flip-Y.
 */
final class MediaEngine implements Runnable {

    /* ===========================================================
     *  Sprite Animator
     *  Plays one track of an Animation with position, flags and
     *  repeat count.
     * =========================================================== */

    int originX, originY;
    int flags;
    Animation source;
    int trackIndex;
    int trackOffset;
    private int elapsed;
    private int repeatsLeft;
    private boolean finished;
    private int prevIndex;
    private int nextIndex;
    private static int tickScale = 50; // multiplier for the per-frame duration
    int groupIndex;
    public static int defaultIndex = -1;

    MediaEngine() {
        reset();
    }

    final void reset() {
        originX = 0;
        originY = 0;
        trackIndex = defaultIndex;
        trackOffset = 0;
        source = null;
        flags = 0;
        elapsed = 0;
        repeatsLeft = 1;
        groupIndex = -1;
        // finished starts true, so advance does nothing until setTrack.
        finished = true;
        nextIndex = -1;
        prevIndex = -1;
    }

    final void setSource(Animation source) {
        this.source = source;
        if (source != null) {
            // A new source starts the default track with repeats -1, looping forever.
            setTrack(defaultIndex, -1);
        } else {
            trackIndex = defaultIndex;
        }
    }

    final void setTrack(int track, int repeats) {
        // Asking for the track already running does not restart it; once it has finished, the same
        // track can be started again.
        if (!finished && track == trackIndex) return;
        trackIndex = track;
        normalizePosition(0);
        // repeats counts plays. 1 gives repeatsLeft 0 and plays once, and 3 plays three times. 0
        // or less makes the count negative.
        repeatsLeft = repeats - 1; // a negative count repeats forever
        finished = false;
    }

    final int normalizePosition(int position) {
        if (trackIndex < 0) return -1;
        int length = getLength();
        // The position is brought down by whole lengths to at most the track length: length 4 and
        // position 9 give 5, then 1. A position equal to the length is kept.
        for (; position > length; position -= length);
        trackOffset = position;
        elapsed = 0;
        return position;
    }

    final int getLength() {
        return trackIndex >= 0 ? source.trackLength(trackIndex) : -1;
    }

    final boolean isFinished() {
        if (trackIndex < 0) return true;
        // A negative repeat count never reports finished.
        if (repeatsLeft < 0) return false;
        return finished;
    }

    final void render() {
        if (trackIndex < 0) return;

        if (nextIndex != -1) {
            Game.setRenderEffect(11, false);
            int[] data = null;
            data[1] = nextIndex;
            if (prevIndex != -1) data[2] = prevIndex;
        } else if (prevIndex != -1) {
            Game.setRenderEffect(10, false);
            int[] data = null;
            data[1] = prevIndex;
        }

        // Render the current track
        if (groupIndex != -1) {
            // Draw using the alternate group, then restore the previous one
            int savedGroup = source.getCurrentGroup();
            source.setGroup(groupIndex);
            source.drawPart(Painter.currentGraphics, trackIndex, trackOffset, originX, originY, flags, 0, 0);
            source.setGroup(savedGroup);
        } else {
            source.drawPart(Painter.currentGraphics, trackIndex, trackOffset, originX, originY, flags, 0, 0);
        }

        Painter.renderFlags &= ~0x1de0;
    }

    final void advance(int delta) {
        if (finished || trackIndex < 0) return;

        // A frame lasts its cellDurationAt value times tickScale, so a value of 3 gives 150 ticks. A
        // value of 0 holds the track on that frame.
        int frameTicks = (trackIndex >= 0) ? source.cellDurationAt(trackIndex, trackOffset) * tickScale : 0;

        if (frameTicks != 0) {
            // elapsed is compared before delta is added. A frame therefore changes on the call
            // after its time ran out, and at most one frame is stepped per call; the excess stays
            // in elapsed.
            if (elapsed >= frameTicks) {
                elapsed -= frameTicks;
                if (trackOffset < source.trackLength(trackIndex) - 1) {
                    trackOffset++;
                } else if (repeatsLeft == 0) {
                    finished = true;
                } else {
                    if (repeatsLeft > 0) repeatsLeft--;
                    trackOffset = 0;
                }
            }
            elapsed += delta;
        }
    }

    /* ===========================================================
     *  Audio Command System (Queue + Worker Thread + Channels)
     * =========================================================== */

    private static final int channelCount = 1;

    private static int timeout;

    private static int slotCount;
    private static boolean ready = false;
    private static byte[][] soundData; // raw resource bytes per sound ID
    private static int[] soundFormat; // format code per sound ID, mapped to a MIME type
    private static boolean active = false;
    private static Player[] activePlayers; // current Player per channel (null if idle)
    private static Player[] preparedPlayers; // pre-realized Player cache per sound ID
    private static int[] channelSound; // which sound ID each channel last played
    private static int[] channelPriority; // priority of the sound playing on this channel
    private static int[] channelState; // lifecycle: 0=Idle, 1=Cached, 2=Playing, 3=Paused
    private static int[] channelVolume; // last requested volume per channel
    private static int[] channelLoops; // last requested loop count per channel
    private static Thread mixerThread;
    private static MediaEngine mixer;
    private static int[] commandQueue; // 7 slots of 5 ints per channel
    private static int[] queueHead;
    private static int[] queueCount;
    private static boolean processing;
    private static int[] currentCommand; // dequeued command, [5] = queue length before dequeue

    /*
     * Lifecycle per channel:
     * 0 (Idle) -> 1 (Player Cached after prepareChannel)
     * 1 (Cached) -> 2 (Playing after Player.start())
     * 2 (Playing) -> 3 (Paused after Player.stop())
     * 3 (Paused) -> 2 (Playing after Player.start() resume)
     * Any state -> 0 (Idle after releasePlayer)
     */

    // ---- IMA ADPCM -> WAV decoder ----
    // Converts non-PCM WAV resources to 8-bit mono PCM WAV
    private static short[] indexTable = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static short[] stepTable = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    // ---- Thread entry point ----
    public final void run() {
        // Every channel queue is drained about every 28 ms for as long as mixerThread is non-null.
        while (mixerThread != null) {
            processQueue();
            try {
                Thread.sleep(28);
            } catch (Exception e) {
            }
        }
    }

    static void startMixer(int unused) {
        activePlayers = new Player[channelCount];
        preparedPlayers = new Player[56];
        channelSound = new int[channelCount];
        channelPriority = new int[channelCount];
        channelState = new int[channelCount];
        channelVolume = new int[channelCount];
        channelLoops = new int[channelCount];
        commandQueue = new int[channelCount * 7 * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        currentCommand = new int[6];
        for (int c = 0; c < channelCount; c++) {
            channelSound[c] = -1;
            queueHead[c] = 0;
            queueCount[c] = 0;
        }
        slotCount = 56;
        soundData = new byte[slotCount][];
        soundFormat = new int[slotCount];
        timeout = 100;
        // Until ready is set, enqueue, loadSound and the queue pass do nothing.
        ready = true;
        mixer = new MediaEngine();
        (mixerThread = new Thread(mixer)).start();
    }

    static void loadSound(String archive, int id, boolean unused) throws IOException, MediaException {
        if (!ready) {
            return;
        }
        if (id < 0) {
            return;
        }
        Game.openArchive(archive);
        byte[] data = Game.readResource(id);
        int format = Game.resourceFormat;
        boolean prepare = true;
        if (ready) {
            if (data == null || data.length <= 0) {
                return;
            }
            // Sound ids index 56-entry arrays, so they must lie in 0..55. A missing or empty
            // resource returns before the slot is touched.
            soundData[id] = data;
            soundFormat[id] = format;
            if (prepare) {
                // WAV data that is not plain PCM is decoded from IMA ADPCM blocks
                if (Game.getMimeType(soundFormat[id]).compareTo("audio/x-wav") == 0
                        && Game.readShort(soundData[id], 20) != 1) {
                    byte[] src = soundData[id];
                    // chunkOffset points at the size field of the chunk after "fmt ". Offset 16
                    // holds the fmt size and its payload starts at 20, so the next chunk's size
                    // field is at 16 + size + 8.
                    int chunkOffset = 16 + (Game.readInt(src, 16) + 8);
                    // This skips that size field, its payload and the following chunk's 8-byte
                    // header, landing on the first sample byte. Example: fmt size 20 gives
                    // chunkOffset 44, and a 4-byte chunk there gives blockOffset 60.
                    int blockOffset = chunkOffset + (Game.readInt(src, chunkOffset) + 12);
                    // The data size sits just before the samples. Shifting by 8 divides it by 256,
                    // giving the number of whole 256-byte blocks; a partial trailing block is
                    // dropped. Example: 2560 bytes give 10 blocks.
                    int blockCount = Game.readInt(src, blockOffset - 4) >> 8;
                    // Each block yields 505 samples: one from its header plus two per byte for the
                    // remaining 252 bytes (504 codes). So 10 blocks give 5050 output bytes.
                    int pcmLength = blockCount * 505;
                    // A 44-byte PCM WAV header precedes the samples.
                    byte[] pcm = new byte[pcmLength + 44];
                    Game.writeInt(pcm, 0, 1179011410); // "RIFF"
                    // The RIFF size counts everything after the first 8 bytes.
                    Game.writeInt(pcm, 4, pcmLength + 44 - 8);
                    Game.writeInt(pcm, 8, 1163280727); // "WAVE"
                    Game.writeInt(pcm, 12, 544501094); // "fmt "
                    Game.writeInt(pcm, 16, 16);
                    // The output is format 1 (PCM), one channel, 8000 Hz, 8000 bytes per second,
                    // 1-byte frames and 8 bits per sample.
                    Game.writeShort(pcm, 20, (short) 1);
                    Game.writeShort(pcm, 22, (short) 1);
                    Game.writeInt(pcm, 24, 8000);
                    Game.writeInt(pcm, 28, 8000);
                    Game.writeShort(pcm, 32, (short) 1);
                    Game.writeShort(pcm, 34, (short) 8);
                    Game.writeInt(pcm, 36, 1635017060); // "data"
                    Game.writeInt(pcm, 40, pcmLength);
                    int outOffset = 44;
                    for (int block = 0; block < blockCount; block++) {
                        int bytesPerSample = 1;
                        int out = outOffset;
                        int in = blockOffset;
                        // The block header holds the starting sample as a 16-bit value, then the
                        // step index byte. The fourth header byte is skipped by in += 4.
                        int sample = Game.readShort(src, in);
                        int stepIndex = src[in + 2];
                        if (bytesPerSample == 1) {
                            pcm[out] = (byte) (sample >> 8);
                            // 8-bit WAV samples are unsigned, so the high byte of the signed
                            // sample has its top bit flipped. -32768 becomes 0x00, 0 becomes 0x80
                            // and 32767 becomes 0xFF.
                            pcm[out] = (byte) (pcm[out] & 0x7f | ~pcm[out] & 0x80);
                            out++;
                        }
                        if (bytesPerSample == 2) {
                            pcm[out++] = (byte) sample;
                            pcm[out++] = (byte) (sample >> 8);
                        }
                        in += 4;
                        int nibble = 0;
                        byte packed = 0;
                        for (int remaining = 504; remaining > 0; remaining--) {
                            int code;
                            // The low nibble is decoded first, then the high nibble of the same
                            // byte; a new byte is read every second code.
                            if (nibble == 0) {
                                code = (packed = src[in++]) & 0xf;
                            } else {
                                code = packed >> 4 & 0xf;
                            }
                            nibble = nibble + 1 & 1;
                            int sign = code & 8;
                            int magnitude = code & 7;
                            short step = stepTable[stepIndex];
                            // diff is step/8, plus step, step/2 and step/4 for magnitude bits 4, 2
                            // and 1. With step 16 and magnitude 5: 2 + 16 + 4 = 22.
                            int diff = step >> 3;
                            if ((magnitude & 4) != 0) {
                                diff += step;
                            }
                            if ((magnitude & 2) != 0) {
                                diff += step >> 1;
                            }
                            if ((magnitude & 1) != 0) {
                                diff += step >> 2;
                            }
                            if (sign != 0) {
                                sample -= diff;
                            } else {
                                sample += diff;
                            }
                            // The sample is clamped to the signed 16-bit range so the high-byte
                            // conversion stays in range.
                            if (sample > 32767) {
                                sample = 32767;
                            } else if (sample < -32768) {
                                sample = -32768;
                            }
                            // The step index stays within 0..88, the bounds of the 89 stepTable
                            // entries. indexTable is indexed by the 3-bit magnitude, so only its
                            // first eight entries are read.
                            if ((stepIndex += indexTable[magnitude]) < 0) {
                                stepIndex = 0;
                            }
                            if (stepIndex > 88) {
                                stepIndex = 88;
                            }
                            if (bytesPerSample == 1) {
                                pcm[out] = (byte) (sample >> 8);
                                pcm[out] = (byte) (pcm[out] & 0x7f | ~pcm[out] & 0x80);
                                out++;
                            } else {
                                pcm[out++] = (byte) sample;
                                pcm[out++] = (byte) (sample >> 8);
                            }
                        }
                        // Input blocks are 256 bytes apart and output blocks 505 bytes apart,
                        // however many bytes the loop consumed.
                        blockOffset += 256;
                        outOffset += 505;
                    }
                    soundData[id] = pcm;
                }
                preparedPlayers[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]),
                        Game.getMimeType(soundFormat[id]));
                preparedPlayers[id].realize();
                preparedPlayers[id].prefetch();
                // Once the Player is prefetched the bytes are dropped; prepareChannel reuses the
                // cached Player in preparedPlayers.
                soundData[id] = null;
            }
        }
    }

    static void unloadSound(int id) {
        if (!ready) {
            return;
        }
        if (id < 0) {
            return;
        }
        soundData[id] = null;
        if (preparedPlayers != null && preparedPlayers[id] != null) {
            preparedPlayers[id].close();
        }
        preparedPlayers[id] = null;
        for (int c = 0; c < channelCount; c++) {
            // Channels on this sound drop their reference without stopping it, because the Player
            // was closed above.
            if (id == getChannelSound(c)) {
                channelState[c] = 0;
                activePlayers[c] = null;
            }
        }
        System.gc();
    }

    static final void requestRelease(int channel) {
        postCommand(0, 2, -1, -1, -1, -1);
    }

    static void playSound(int channel, int sound, int volume, int loops, int priority) {
        if (sound < 0) {
            return;
        }
        // A play command carries sound, priority, volume 100 and loop count 1. In processQueue a
        // loop count of 0 would loop without end.
        postCommand(channel, 3, sound, priority, 100, 1);
    }

    static final void stopSound(int channel) {
        postCommand(channel, 4, -1, -1, -1, -1);
    }

    // Puts a sound's Player on a channel unless a higher priority sound is playing there
    private static void prepareChannel(int channel, int sound, int priority) throws IOException, MediaException {
        // A playing sound keeps the channel against a request with a larger priority value; an
        // equal or smaller value takes it over.
        if (channelState[channel] == 2 && channelPriority[channel] < priority) {
            return;
        }
        // The same sound already on this channel (cached, playing or paused) keeps its Player. A
        // play request therefore starts it only when the state is back at 1.
        if (channelSound[channel] == sound && channelState[channel] != 0) {
            return;
        }
        // This is read before releasePlayer, which resets channelSound to -1.
        int previous = channelSound[channel];
        releasePlayer(channel);
        // The cached Player is used first. A Player is built from raw bytes only when no cached
        // one exists and the bytes are still held.
        activePlayers[channel] = preparedPlayers[sound];
        if (activePlayers[channel] == null) {
            if (soundData[sound] == null) {
                return;
            }
            activePlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]),
                    Game.getMimeType(soundFormat[sound]));
        }
        if (activePlayers[channel] == null) {
            return;
        }
        channelState[channel] = 1;
        channelSound[channel] = sound;
        // If the previous sound is still started through its cached Player, that Player is stopped
        // too.
        if (previous >= 0 && previous < slotCount) {
            int id = previous;
            if ((!ready ? -1 : id >= 0 && id < slotCount && preparedPlayers != null && preparedPlayers[id] != null
                    ? preparedPlayers[id].getState() : -1) == Player.STARTED) {
                preparedPlayers[previous].stop();
            }
        }
    }

    static void resetTimeout(int unused) {
        if (!ready) {
            return;
        }
        timeout = 100;
    }

    static void resumeMixer() {
        if (mixerThread != null && !mixerThread.isAlive()) {
            mixerThread.start();
        }
    }

    private static void processQueue() {

        if (!ready) {
            return;
        }

        // A call made while a pass is under way returns at once. stopAll can call this from the
        // caller's thread as well as the mixer thread.
        synchronized (MediaEngine.class) {
            if (processing) {
                return;
            }
            processing = true;
        }

        for (int c = 0; c < channelCount; c++) {
            dequeue(c, currentCommand);
            int count = currentCommand[5];

            if (count <= 0) {
                continue;
            }

            // Check if previously playing Player has finished naturally
            if (channelState[c] == 2) {
                boolean isPlaying;
                try {
                    isPlaying = isPlaying(c);
                } catch (Exception e) {
                    isPlaying = false;
                }
                if (!isPlaying) {
                    channelState[c] = 1; // was Playing, now finished -> mark as Cached
                }
            }

            // count is the queue length before each dequeue, so the loop drains every command,
            // including any posted while it runs.
            while (count > 0) {
                try {
                    switch (currentCommand[0]) {
                        case 0:
                            break;

                        case 1:
                            prepareChannel(c, currentCommand[1], currentCommand[2]);
                            break;

                        case 2:
                            releasePlayer(c);
                            break;

                        case 3:
                            int cmd3sound = currentCommand[1];
                            int cmd3priority = currentCommand[2];
                            int cmd3loops = currentCommand[4];
                            int cmd3vol = currentCommand[3];

                            // Nothing is played while audio is muted
                            if (!Game.audioMuted) {
                                prepareChannel(c, cmd3sound, cmd3priority);

                                // Mute is read again after prepareChannel; if it was set
                                // meanwhile, the Player stays cached and is not started.
                                if (!Game.audioMuted && channelState[c] == 1 && activePlayers[c] != null) {
                                    // Set loop count
                                    if (cmd3loops == 0) {
                                        activePlayers[c].setLoopCount(-1); // infinite
                                    } else {
                                        activePlayers[c].setLoopCount(cmd3loops);
                                    }

                                    // Start playback
                                    activePlayers[c].start();
                                    channelState[c] = 2;

                                    channelVolume[c] = cmd3vol;
                                    channelLoops[c] = cmd3loops;
                                    channelPriority[c] = cmd3priority;
                                    channelSound[c] = cmd3sound;
                                }
                            }
                            break;

                        case 4:
                            if (activePlayers[c] != null) {
                                activePlayers[c].stop();
                                // releasePlayer stops the Player again and ends with state 0,
                                // overwriting this 1.
                                channelState[c] = 1;
                                releasePlayer(c);
                            }
                            break;

                        case 5:
                            if (channelState[c] == 2 && activePlayers[c] != null) {
                                activePlayers[c].stop();
                                channelState[c] = 3;
                            }
                            break;

                        case 6:
                            if (channelState[c] == 3 && activePlayers[c] != null) {
                                activePlayers[c].start();
                                channelState[c] = 2;
                            }
                            break;
                    }
                } catch (Exception ex) {
                }
                // An exception from one command is dropped and the next command still runs.
                dequeue(c, currentCommand);
                count = currentCommand[5];
            }
        }

        processing = false;
    }

    // ---- Queue management methods ----
    // Wraps a queue slot index into the range 0..6
    private static final int wrapSlot(int i) {
        // This maps a slot offset into 0..6 by steps of 7: -1 becomes 6 and 7 becomes 0.
        for (; i >= 7; i -= 7) {
        }
        for (; i < 0; i += 7) {
        }
        return i;
    }

    // Appends a command; queued commands of the same kind are cancelled
    // (for commands 1 and 3 only when their priority is not lower)
    private static synchronized void enqueue(int channel, int command, int arg1, int arg2, int arg3, int arg4) {
        if (!ready) {
            return;
        }
        int head = queueHead[channel];
        int count = queueCount[channel];
        // The new command goes into slot (head + count) mod 7, and tail - k - 1 walks back from
        // the newest entry.
        int tail = wrapSlot(head + count);
        for (int k = 0; k < count; k++) {
            int slot = channel * 7 * 5 + wrapSlot(tail - k - 1) * 5;
            // Every queued command of this channel is scanned, newest first. One of the same kind
            // is overwritten with 0, which processQueue runs as a no-op, so only the latest stop
            // or release survives. For prepare (1) and play (3), a queued entry is cancelled only
            // when its priority value at [2] is greater than or equal to the new one.
            if (commandQueue[slot] == command && (command != 3 && command != 1 || commandQueue[slot + 2] >= arg2)) {
                commandQueue[slot] = 0;
            }
        }
        // Each channel owns 7 slots of 5 ints. channel * 35 + slot * 5 is the command word,
        // followed by its four arguments.
        int slot = channel * 7 * 5 + tail * 5;
        commandQueue[slot] = command;
        commandQueue[slot + 1] = arg1;
        commandQueue[slot + 2] = arg2;
        commandQueue[slot + 3] = arg3;
        commandQueue[slot + 4] = arg4;
        // A full queue loses its oldest command, whose slot the new one took.
        if (queueCount[channel] < 7) {
            queueCount[channel]++;
        } else {
            queueHead[channel] = wrapSlot(head + 1);
        }
    }

    private static void postCommand(int channel, int command, int arg1, int arg2, int arg3, int arg4) {
        enqueue(channel, command, arg1, arg2, arg3, arg4);
    }

    private static synchronized void dequeue(int channel, int[] out) {
        // out[5] is the length before dequeueing. When it is 0, out[0..4] still hold the previous
        // command and must not be acted on.
        out[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            int slot = channel * 7 * 5 + queueHead[channel] * 5;
            System.arraycopy(commandQueue, slot, out, 0, 5);
            queueHead[channel] = wrapSlot(queueHead[channel] + 1);
            queueCount[channel]--;
        }
    }

    // Check if channel is currently playing a Player
    protected static boolean isPlaying(int channel) {
        if (!ready) {
            return false;
        }
        if (channel >= channelCount || activePlayers[channel] == null) {
            return false;
        }
        return activePlayers[channel].getState() == Player.STARTED;
    }

    // Release Player resources for a channel
    private static void releasePlayer(int channel) throws MediaException {
        if (!ready) {
            return;
        }
        if (activePlayers[channel] != null) {
            activePlayers[channel].stop();
            int id = channelSound[channel];
            // A Player that is also the sound's cached entry is only stopped, so it can be started
            // again. A Player built from raw bytes is closed.
            if (id < 0 || preparedPlayers[id] == null) {
                // Only close non-cached Players; cached ones stay in preparedPlayers[]
                activePlayers[channel].close();
            }
            activePlayers[channel] = null;
            System.gc();
        }
        channelState[channel] = 0;
        channelSound[channel] = -1;
    }

    static int getChannelSound(int c) {
        if (!ready) {
            return -1;
        }
        return (channelSound != null) ? channelSound[c] : -1;
    }

    static void stopAll() {
        try {
            for (int c = 0; c < channelCount; c++) {
                stopSound(c);
            }
            // When muted, the queue is drained at once on the caller's thread instead of at the
            // next mixer tick.
            if (Game.audioMuted) {
                processQueue();
            }
            if (Game.audioMuted) {
                processQueue();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /* ===========================================================
     *  Layer Compositor (static)
     *  Dirty-rect tracking, tile rendering, scroll/wrap.
     * =========================================================== */

    private static boolean tileReady = false;

    private static int layerCount = 4;

    private static int noSoundIndex = -1;
    private static int noLayerIndex = -1;
    private static int defaultCursor = 0;
    private static final int maxTiles = 100;

    // --- View and tile dimensions ---
    //  [0] view width, [1] view height, [2] tile width, [5] tile height
    private static int[] screenSize;

    // --- Per-layer attribute struct ---
    // Indices 0-15 per layer:
    //  [0], [1] visibility (both 1 when shown),
    //  [2] columns, [3] rows,
    //  [4] unused, [5] pixel width, [6] pixel height,
    //  [7] buffer width, [8] buffer height,
    //  [9] firstCol, [10] firstRow,
    //  [11] lastCol, [12] lastRow (tiles currently in the buffer),
    //  [13] scrollX, [14] scrollY,
    //  [15] bit flags
    static int[][] layerAttrs;

    // --- Tile data ---
    private static byte[][][] tileData; // [layer][0=tiles, 1=flags][data]
    private static Image[][] layerImages; // [layer][0]
    private static Graphics[][] layerGraphics; // [layer][0]
    private static int[][][] dirtyRects; // [layer][count][x, y, w, h]
    private static int dirtyCount;
    private static Animation[] layerSources; // [layer]

    /**
     * Allocates the per-layer arrays and sets the view and tile sizes.
     * The parameters are not used.
     */
    static void initLayers(int origX, int origY, int width, int height) {
        screenSize = new int[8];
        layerAttrs = new int[layerCount][16];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        tileData = new byte[layerCount][2][];
        layerSources = new Animation[layerCount];

        screenSize[2] = 10; // tile width
        screenSize[4] = 0;
        screenSize[5] = 10; // tile height
        screenSize[7] = 0;

        dirtyRects = new int[layerCount][maxTiles][4];

        screenSize[0] = 240; // view width
        screenSize[1] = 384; // view height
        tileReady = true;
    }

    // ---- Layer flag accessors ----

    private static final void setFlag(int layer, int flag, boolean set) {
        if (set) {
            layerAttrs[layer][15] |= flag;
        } else {
            layerAttrs[layer][15] &= ~flag;
        }
    }

    // ---- Allocate a layer's arrays ----
    private static void allocLayer(int layer, boolean hasImage) {
        if (!tileReady) {
            return;
        }
        // Replacing the array clears visibility, buffered range, scroll and flags.
        layerAttrs[layer] = new int[16];
        if (hasImage) {
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
        }
        tileData[layer] = new byte[2][];
        layerSources[layer] = null;
    }

    /**
     * Registers a layer: reads its size from the header (columns at 0, rows
     * at 2), stores the tile bytes and sets up the offscreen buffer shared
     * with layer 0. A mode of 1 repeats the layer on that axis, 0 clamps the
     * scroll position; an orientation of 32 flips the layer vertically.
     */
    static void defineLayer(int layer, byte[] header, byte[] tiles,
            byte[] extra, Animation layerSource,
            int mode, int orientation, int horizontalMode, int verticalMode) {
        int sharedLayer = 0;
        if (!tileReady) {
            return;
        }

        allocLayer(layer, false);
        tileData[layer][0] = tiles;
        // There is no flag plane, so paintCells reads mirror flags as 0 for this layer.
        tileData[layer][1] = null;

        // Size in tiles from the header
        layerAttrs[layer][2] = Game.readShort(header, 0);
        layerAttrs[layer][3] = Game.readShort(header, 2);

        // Pixel dimensions
        layerAttrs[layer][5] = layerAttrs[layer][2] * screenSize[2];
        layerAttrs[layer][6] = layerAttrs[layer][3] * screenSize[5];

        layerSources[layer] = layerSource;

        // The buffer is the view rounded up to whole tiles plus one tile of
        // padding for scrolling. Only the shared layer creates the image; the
        // others reuse it.
        if (sharedLayer > -1) {
            try {
                int remX = screenSize[0] % screenSize[2];
                // The buffer is the view rounded down to whole tiles plus one tile, plus a second
                // tile when the view is not a whole number of tiles. With a 240 by 384 view and 10
                // pixel tiles it is 240 + 10 = 250 wide and 380 + 20 = 400 high.
                layerAttrs[layer][7] = screenSize[0] - remX + (1 + (remX != 0 ? 1 : 0)) * screenSize[2];
                int remY = screenSize[1] % screenSize[5];
                layerAttrs[layer][8] = screenSize[1] - remY + (1 + (remY != 0 ? 1 : 0)) * screenSize[5];
                // Only layer 0 creates the offscreen image, and only when it is missing or of
                // another size. The other layers draw into layer 0's image and Graphics, so layer
                // 0 has to be defined before them to give them a buffer.
                if (sharedLayer == layer) {
                    if (layerImages[layer][0] == null
                            || layerImages[layer][0].getWidth() != layerAttrs[layer][7]
                            || layerImages[layer][0].getHeight() != layerAttrs[layer][8]) {
                        layerImages[layer][0] = Image.createImage(layerAttrs[layer][7], layerAttrs[layer][8]);
                        layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                        setFlag(layer, 64, true);
                    }
                } else {
                    layerImages[layer][0] = layerImages[sharedLayer][0];
                    layerGraphics[layer][0] = layerGraphics[sharedLayer][0];
                }
                setFlag(layer, 4, true);
                // allocLayer replaced the attribute array, so flag 64 is set only by the call that
                // created the image. Dirty tracking (128) follows it.
                if ((layerAttrs[layer][15] & 64) != 0) {
                    setFlag(layer, 128, true);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // No tiles are in the buffer yet
        layerAttrs[layer][9] = -1;
        // These markers show an empty buffer, so the next paintLayers call repaints the visible
        // tiles.
        layerAttrs[layer][10] = -1;
        layerAttrs[layer][11] = -1;
        layerAttrs[layer][12] = -1;

        layerAttrs[layer][0] = 1;
        layerAttrs[layer][1] = 1;
        layerAttrs[layer][13] = 0;
        layerAttrs[layer][14] = 0;

        // Flags: repeat/clamp on X, repeat/clamp on Y, flipY
        setFlag(layer, 1, horizontalMode == 1);
        setFlag(layer, 16, horizontalMode == 0);
        setFlag(layer, 2, verticalMode == 1);
        setFlag(layer, 32, verticalMode == 0);
        setFlag(layer, 8, orientation == 32);
    }

    /**
     * Clears a layer's attributes, tile data and source, and gives it
     * fresh image and graphics arrays.
     */
    static void enableLayer(int layer) {
        // The fresh attribute array has visibility [0] and [1] at 0, so paintLayers skips this
        // layer until defineLayer runs.
        allocLayer(layer, true);
    }

    /**
     * Renders one or all tile layers.
     * When layer == -1, renders all layers in order.
     * Image-backed layers (flag 0x4) first paint newly visible tile rows and
     * columns into their offscreen buffer and then copy the buffer to the
     * screen, splitting the copy where the buffer wraps. Other layers draw
     * their tiles directly.
     *
     * @param gfx   target Graphics context, may be null to only update buffers
     * @param x     screen X offset for the composited layer content
     * @param y     screen Y offset for the composited layer content
     * @param layer layer ID, or -1 to paint all layers
     */
    static void paintLayers(Graphics gfx, int x, int y, int layer) {

        if (!tileReady) {
            return;
        }

        int screenW = screenSize[0];
        int screenH = screenSize[1];

        // ---- Loop through all layers (layer == -1 means "paint all") ----
        if (layer == -1) {
            int max = layerCount;
            for (int i = 0; i < max; i++) {
                paintLayers(gfx, x, y, i);
            }
            return;
        }

        int[] data;
        // A layer is drawn only when both visibility entries are 1.
        if ((data = layerAttrs[layer])[0] == 1 && data[1] == 1) {

            // ---- Load layer scroll offsets ----
            int layerX = data[13];
            int layerY = data[14];

            // ---- Branch: image layer (has offscreen buffer, bit 2 set) vs direct draw ----
            if ((data[15] & 4) != 0) {
                int clipX = 0;
                int clipY = 0;
                int clipW = 0;
                int clipH = 0;

                // ---- Save the current graphics clip rect (if gfx provided) ----
                if ((gfx != null ? 1 : 0) != 0) {
                    clipX = Game.getClipX(gfx);
                    clipY = Game.getClipY(gfx);
                    clipW = Game.getClipW(gfx);
                    clipH = Game.getClipH(gfx);
                }

                // ---- Dirty-rect tracking (bit 7, 0x80): start a new list ----
                if ((data[15] & 128) != 0) {
                    // The list is restarted before this layer's buffer is updated, so it holds
                    // only the areas repainted by this call. dirtyCount is a single counter shared
                    // by all layers.
                    dirtyCount = 0;
                }

                // ---- Compute adjusted offsets: handle negative scroll → subtract tile width ----
                int adjX = layerX;
                int adjY = layerY;
                if (layerX < 0) {
                    adjX = layerX - screenSize[2];
                }

                if (layerY < 0) {
                    adjY = layerY - screenSize[5];
                }

                // ---- Range of tile columns/rows covered by the buffer ----
                int minX = adjX / screenSize[2];
                int minY = adjY / screenSize[5];

                // The 250 by 400 buffer holds 25 columns and 40 rows, so maxX = minX + 24 and maxY
                // = minY + 39.
                int maxX = minX + data[7] / screenSize[2] - 1;
                int maxY = minY + data[8] / screenSize[5] - 1;

                // ---- Tile range already in the buffer ----
                int dirtyMinX = data[9];
                int dirtyMinY = data[10];
                int dirtyMaxX = data[11];
                int dirtyMaxY = data[12];

                // ---- Rows that became visible ----
                int dirtyMinY2 = 0;
                int dirtyMaxY2 = 0;
                // The buffered rows are data[10]..data[12], and only rows outside them are
                // repainted. If the range moved up and still overlaps, rows minY..oldMin - 1 are
                // new. If it moved down, rows oldMax + 1..maxY are new. With no overlap every row
                // is repainted.
                if (dirtyMinY != minY || dirtyMaxY != maxY) {
                    if (dirtyMinY >= minY && dirtyMaxY >= maxY) {
                        if (dirtyMinY > maxY) {
                            dirtyMinY2 = minY;
                            dirtyMaxY2 = maxY;
                        } else {
                            dirtyMinY2 = minY;
                            dirtyMaxY2 = dirtyMinY - 1;
                        }
                    } else if (dirtyMaxY < minY) {
                        dirtyMinY2 = minY;
                        dirtyMaxY2 = maxY;
                    } else {
                        dirtyMinY2 = dirtyMaxY + 1;
                        dirtyMaxY2 = maxY;
                    }
                }

                // ---- Columns that became visible, without the new rows ----
                if (dirtyMinX != minX || dirtyMaxX != maxX) {
                    int dirtyMinX2;
                    int dirtyMaxX2;
                    if (dirtyMinX >= minX && dirtyMaxX >= maxX) {
                        if (dirtyMinX > maxX) {
                            dirtyMinX2 = minX;
                            dirtyMaxX2 = maxX;
                        } else {
                            dirtyMinX2 = minX;
                            dirtyMaxX2 = dirtyMinX - 1;
                        }
                    } else if (dirtyMaxX < minX) {
                        dirtyMinX2 = minX;
                        dirtyMaxX2 = maxX;
                    } else {
                        dirtyMinX2 = dirtyMaxX + 1;
                        dirtyMaxX2 = maxX;
                    }

                    // New columns are painted only over rows that were already buffered, because
                    // the new rows are painted full width below. w is the last row offset and h
                    // the first row; when new rows came in at the top, h starts after them. A w of
                    // -1 means every row is new, and nothing is painted here.
                    int w = maxY - minY;
                    int h = minY;
                    if (dirtyMinY != minY || dirtyMaxY != maxY) {
                        if (dirtyMinY >= minY && dirtyMaxY >= maxY) {
                            w -= dirtyMaxY2 - dirtyMinY2 + 1;
                            h += dirtyMaxY2 - dirtyMinY2 + 1;
                        } else {
                            w -= dirtyMaxY2 - dirtyMinY2 + 1;
                        }
                    }
                    if (w >= 0) {
                        paintCells(layerGraphics[layer][0], layer, dirtyMinX2, h, dirtyMaxX2 - dirtyMinX2, w, 0, 0);
                    }
                    // Column bounds are stored before the row step and row bounds after it. Both
                    // steps compare against the old bounds read above.
                    data[9] = minX;
                    data[11] = maxX;
                }

                if (dirtyMinY != minY || dirtyMaxY != maxY) {
                    paintCells(layerGraphics[layer][0], layer, minX, dirtyMinY2, maxX - minX, dirtyMaxY2 - dirtyMinY2, 0, 0);
                    data[10] = minY;
                    data[12] = maxY;
                }

                // ---- Blit image-backed layer to screen ----
                if (gfx != null) {

                    boolean isOutside = false;

                    // ---- Wrap or clamp scroll offsets ----
                    if ((data[15] & 273) != 0) {
                        while (layerX < 0) {
                            layerX += data[7];
                        }
                    } else if (layerX < 0) {
                        x -= layerX;
                        layerX = 0;
                        isOutside = true;
                    } else if (layerX > data[5] - screenW) {
                        x -= layerX - (data[5] - screenW);
                        layerX = data[5] - screenW;
                        isOutside = true;
                    }

                    if ((data[15] & 290) != 0) {
                        while (layerY < 0) {
                            layerY += data[8];
                        }
                    } else if (layerY < 0) {
                        y -= layerY;
                        layerY = 0;
                        isOutside = true;
                    } else if (layerY > data[6] - screenH) {
                        y -= layerY - (data[6] - screenH);
                        layerY = data[6] - screenH;
                        isOutside = true;
                    }

                    // ---- View edges inside the buffer ----
                    int wrappedX1 = layerX % data[7];
                    int wrappedY1 = layerY % data[8];
                    int wrappedX2 = (layerX + screenW) % data[7];
                    int wrappedY2 = (layerY + screenH) % data[8];

                    // ---- Restore the saved clip ----
                    Game.setClip(gfx, clipX, clipY, clipW, clipH);

                    // ---- Copy in one, two or four parts depending on where the view wraps ----
                    if (wrappedX2 > wrappedX1) {
                        if (wrappedY2 > wrappedY1) {
                            // ---- No wrap ----
                            paintClipped(gfx, layer, wrappedX1, wrappedY1, screenW, screenH, x + 0, y + 0, isOutside);
                        } else {
                            // ---- Vertical wrap: bottom part of the buffer, then its top ----
                            paintClipped(gfx, layer, wrappedX1, wrappedY1, screenW, screenH - wrappedY2, x + 0, y + 0, isOutside);

                            // paintClipped narrows the clip with clipRect, so the saved clip is
                            // restored before each further part.
                            Game.setClip(gfx, clipX, clipY, clipW, clipH);

                            paintClipped(gfx, layer, wrappedX1, 0, screenW, wrappedY2, x + 0, screenH - wrappedY2 + y, isOutside);
                        }
                    } else if (wrappedY2 > wrappedY1) {
                        // ---- Horizontal wrap: right part of the buffer, then its left ----
                        paintClipped(gfx, layer, wrappedX1, wrappedY1, screenW - wrappedX2, screenH, x + 0, y + 0, isOutside);

                        Game.setClip(gfx, clipX, clipY, clipW, clipH);

                        paintClipped(gfx, layer, 0, wrappedY1, wrappedX2, screenH, screenW - wrappedX2 + x, y + 0, isOutside);
                    } else {
                        // ---- Wrap on both axes: four parts ----
                        paintClipped(gfx, layer, wrappedX1, wrappedY1, screenW - wrappedX2, screenH - wrappedY2, x + 0, y + 0, isOutside);

                        Game.setClip(gfx, clipX, clipY, clipW, clipH);

                        paintClipped(gfx, layer, wrappedX1, 0, screenW - wrappedX2, wrappedY2, x + 0, screenH - wrappedY2 + y, isOutside);

                        Game.setClip(gfx, clipX, clipY, clipW, clipH);

                        paintClipped(gfx, layer, 0, wrappedY1, wrappedX2, screenH - wrappedY2, screenW - wrappedX2 + x, y + 0, isOutside);

                        Game.setClip(gfx, clipX, clipY, clipW, clipH);

                        paintClipped(gfx, layer, 0, 0, wrappedX2, wrappedY2, screenW - wrappedX2 + x, screenH - wrappedY2 + y, isOutside);
                    }

                    // ---- Restore clip rectangle before exiting ----
                    Game.setClip(gfx, clipX, clipY, clipW, clipH);
                    return;
                }
                return;
            }

            // ---- Non image-backed(bit 2) layer, call paintCells direct to gfx ----

            if (gfx != null) {
                int adjX = layerX;
                int adjY = layerY;
                if (layerX < 0) {
                    adjX = layerX - screenSize[2];
                }
                if (layerY < 0) {
                    adjY = layerY - screenSize[5];
                }

                int epX = adjX / screenSize[2];
                int epY = adjY / screenSize[5];

                int colCount;
                if ((colCount = screenW / screenSize[2]) * screenSize[2] < screenW) {
                    colCount++;
                }
                int rowCount;
                if ((rowCount = screenH / screenSize[5]) * screenSize[5] < screenH) {
                    rowCount++;
                }

                // colCount and rowCount are ceil(240 / 10) = 24 and ceil(384 / 10) = 39.
                // paintCells draws one more of each, so 25 by 40 tiles cover the view even when
                // the scroll leaves a partial tile at both edges. Column epX lands at its world
                // position minus the scroll: with layerX = -5, epX is -1 and it is drawn at x - 5.
                paintCells(gfx, layer, epX, epY, colCount, rowCount, epX * screenSize[2] - layerX + x, epY * screenSize[5] - layerY + y);
            }
            return;
        }
    }

    // Draw a region of the layer's offscreen image to gfx. When the scroll
    // position was clamped, regions fully off-screen are skipped and the draw
    // is also clipped to the screen.
    private static void paintClipped(Graphics gfx, int layer,
            int srcX, int srcY, int w, int h,
            int offX, int offY, boolean isOutside) {
        int screenW = Game.screenWidth;
        int screenH = Game.screenHeight;

        if (isOutside) {
            if (offX <= screenW && offY <= screenH && offX + w >= 0 && offY + h >= 0) {
                // Parts fully off the screen are skipped, and the rest are also clipped to the
                // screen, since a pinned offset can move the layer past it.
                Game.clipRect(gfx, offX, offY, w, h);
                Game.clipRect(gfx, 0, 0, Game.screenWidth, Game.screenHeight);
                Image img = layerImages[layer][0];
                int drawY = offY - srcY;
                // The whole buffer is placed so that buffer point (srcX, srcY) lands at (offX,
                // offY).
                int drawX = offX - srcX;
                Game.drawImage(gfx, img, drawX, drawY, 20, true); // 20 = LEFT|TOP
            }
            return;
        }

        // ---- Clip gfx to the layer's portion of the screen ----
        Game.clipRect(gfx, offX, offY, w, h);

        // ---- Blit from offscreen layer image so that (srcX,srcY) lands at (offX,offY) ----
        Image img = layerImages[layer][0];
        int drawY = offY - srcY;
        int drawX = offX - srcX;
        Game.drawImage(gfx, img, drawX, drawY, 20, true); // 20 = LEFT|TOP
    }

    // Layer-based cell painter: draws a grid of tiles starting at the given
    // tile column/row. Positions wrap inside the offscreen buffer when the
    // layer is image-backed (bit 2); with dirty tracking (0x80) the painted
    // area is recorded as dirty rectangles.
    private static void paintCells(Graphics gfx, int layer,
            int srcGridX, int srcGridY, int numX, int numY,
            int dstX, int dstY) {

        // ---- Extract flags from layer's attribute array: wrap, repeatX, repeatY ----
        boolean wrap = (layerAttrs[layer][15] & 4) != 0;
        boolean repeatX = (layerAttrs[layer][15] & 1) != 0;
        boolean repeatY = (layerAttrs[layer][15] & 2) != 0;

        // ---- Load layer dimensions and tile dimensions ----
        int layerW = layerAttrs[layer][2];
        int layerH = layerAttrs[layer][3];
        int tileW = screenSize[2];
        int tileH = screenSize[5];
        int pixX = dstX;
        int pixY = dstY;

        // ---- If wrapping is enabled, pre-compute the destination offset ----
        if (wrap) {
            // Image-backed layers place a tile by its grid position modulo the buffer size, so
            // callers pass 0, 0 as the destination. Java % keeps the sign, hence the correction:
            // column -1 gives -10 and then 240.
            pixX = srcGridX * screenSize[2] % layerAttrs[layer][7] + dstX;
            pixY = srcGridY * screenSize[5] % layerAttrs[layer][8] + dstY;
            if (pixX < 0) {
                pixX += layerAttrs[layer][7];
            }
            if (pixY < 0) {
                pixY += layerAttrs[layer][8];
            }
        }

        // ---- If repeatX is on, wrap srcGridX into valid cell range ----
        if (repeatX) {
            while (srcGridX < 0) {
                srcGridX += layerW;
            }
            while (srcGridX >= layerW) {
                srcGridX -= layerW;
            }
            // ---- Else, unless clamped, cut the range to the layer ----
        } else if ((layerAttrs[layer][15] & 16) == 0) {
            if (srcGridX < 0) {
                pixX -= srcGridX * tileW;
                numX += srcGridX;
                srcGridX = 0;
                if (wrap && pixX >= layerAttrs[layer][7]) {
                    pixX = 0;
                }
            }
            if (srcGridX + numX >= layerW) {
                numX = layerW - srcGridX - 1;
            }
            if (numX < 0) {
                return;
            }
        }

        // ---- If repeatY is on, wrap srcGridY into valid row range ----
        if (repeatY) {
            while (srcGridY < 0) {
                srcGridY += layerH;
            }
            while (srcGridY >= layerH) {
                srcGridY -= layerH;
            }
        } else if ((layerAttrs[layer][15] & 32) == 0) {
            if (srcGridY < 0) {
                pixY -= srcGridY * tileH;
                numY += srcGridY;
                srcGridY = 0;
                if (wrap && pixY >= layerAttrs[layer][8]) {
                    pixY = 0;
                }
            }
            if (srcGridY + numY >= layerH) {
                numY = layerH - srcGridY - 1;
            }
            if (numY < 0) {
                return;
            }
        }

        // ---- Current draw position; pixX/pixY keep the origin ----
        int drawX = pixX;
        int drawY = pixY;

        // ---- Iterate rows (numY) then columns (numX) ----
        while (numY-- >= 0) {
            drawX = pixX;
            int remainingCols = numX;
            int col = srcGridX;
            while (remainingCols-- >= 0) {
                // ---- Compute linear tile address: row * layerW + col ----
                int cellIndex = col + srcGridY * layerW;
                // Cells past the end of the tile data are skipped.
                if (cellIndex < layerW * layerH) {
                    int mirrorFlags;
                    int tileId;
                    // Tile bytes are read unsigned, so 0xFF is the empty tile.
                    boolean empty = (tileId = readTileValue(layer, 0, cellIndex, false)) == 0xFF;

                    // ---- If tile value != 0xFF (empty sentinel): draw it ----
                    if (!empty) {
                        // ---- Read mirror/flip bits if the layer has them ----
                        if (tileData[layer][1] == null) {
                            mirrorFlags = 0;
                        } else {
                            mirrorFlags = readTileValue(layer, 1, cellIndex, false);
                        }

                        // ---- If the layer's Animation has no sequences, draw a glyph ----
                        if (layerSources[layer].sequenceCount() == 0) {
                            layerSources[layer].drawGlyph(gfx, tileId, drawX, drawY, mirrorFlags);
                        } else {
                            // ---- Else shift mirrored tiles and draw as Animation frame ----
                            int offX = drawX;
                            int offY = drawY;
                            if ((mirrorFlags & 1) != 0) {
                                offX += tileW;
                            }
                            if ((mirrorFlags & 2) != 0) {
                                offY += tileH;
                            }

                            layerSources[layer].drawFrame(gfx, tileId, offX, offY, mirrorFlags, 0, 0);
                        }
                    }
                }

                // ---- Advance drawX and col; if col >= layerW and repeatX: wrap ----
                drawX += tileW;
                // Without repeatX a row stops at the layer's right edge; with it the columns go on
                // from 0.
                if (++col >= layerW) {
                    if (!repeatX) {
                        break;
                    }
                    col = 0;
                }

                // ---- If wrap set and drawX >= layerAttrs[layer][7], reset drawX = 0 ----
                if (wrap && drawX >= layerAttrs[layer][7]) {
                    drawX = 0;
                }
            }

            // ---- Advance drawY by tileH, increment srcGridY; stop at the layer edge unless repeating ----
            drawY += tileH;
            if (++srcGridY >= layerH) {
                if (!repeatY) {
                    break;
                }
                srcGridY = 0;
            }

            // ---- If wrap set and drawY >= layerAttrs[layer][8], reset drawY = 0 ----
            if (wrap && drawY >= layerAttrs[layer][8]) {
                drawY = 0;
            }
        }

        // ---- With dirty tracking (0x80), record the painted area, split where it wraps ----
        if ((layerAttrs[layer][15] & 128) != 0) {
            int x1;
            int x2;
            // After the loops, drawX and drawY lie just past the last painted tile. If they did
            // not wrap, the painted area is one rectangle from pixX, pixY. Otherwise it is split
            // at the buffer edge. Example: pixX 230 and three columns give drawX 10, so x1 = 250
            // and x2 = 10, covering 230..250 and 0..10.
            if (drawX > pixX) {
                x1 = drawX;
                x2 = 0;
            } else {
                x1 = layerAttrs[layer][7];
                x2 = drawX;
            }

            int y1;
            int y2;
            if (drawY > pixY) {
                y1 = drawY;
                y2 = 0;
            } else {
                y1 = layerAttrs[layer][8];
                y2 = drawY;
            }

            // Rect 0 is the unwrapped part, 1 wraps horizontally, 2 vertically and 3 on both axes.
            // Parts with no wrapped extent are skipped.
            for (int rectIdx = 0; rectIdx < 4; rectIdx++) {
                if ((rectIdx == 1 || rectIdx == 3) && x2 == 0) {
                    continue;
                }
                if ((rectIdx == 2 || rectIdx == 3) && y2 == 0) {
                    continue;
                }
                addDirtyRect(layer,
                        rectIdx == 0 || rectIdx == 2 ? pixX : 0,
                        rectIdx == 0 || rectIdx == 1 ? pixY : 0,
                        rectIdx == 0 || rectIdx == 2 ? x1 - pixX : x2,
                        rectIdx == 0 || rectIdx == 1 ? y1 - pixY : y2);
            }
        }
    }

    private static final void addDirtyRect(int layer, int x, int y, int w, int h) {
        int[] slot;
        (slot = dirtyRects[layer][dirtyCount])[0] = x;
        slot[1] = y;
        slot[2] = w;
        slot[3] = h;
        dirtyCount++;
    }

    // ---- flipOffset: invert Y offset for flipped layers (bit 3, 0x8) ----
    // When a layer uses flipY: offset = layerHeight - viewHeight - offset.
    private static final int flipOffset(int layer, int offY) {
        if ((layerAttrs[layer][15] & 8) != 0) {
            // This mirrors the offset within the layer's pixel height. A 1000 px layer with a 384
            // px view maps 0 to 616 and 616 to 0, so applying it twice gives the original.
            // getOffset uses the same formula to return the unflipped value.
            return layerAttrs[layer][6] - screenSize[1] - offY;
        }
        return offY;
    }

    // ---- setOffset: set the pixel offset for the tile layer scroll position ----
    static final void setOffset(int layer, int x, int y) {
        layerAttrs[layer][13] = x;
        layerAttrs[layer][14] = flipOffset(layer, y);
        // A clamped offset stays within 0..pixelWidth - viewWidth - 1, so an 800 px wide layer
        // allows at most 559.
        if ((layerAttrs[layer][15] & 16) != 0) {
            if (layerAttrs[layer][13] < 0) {
                layerAttrs[layer][13] = 0;
            } else if (layerAttrs[layer][13] + screenSize[0] >= layerAttrs[layer][5]) {
                layerAttrs[layer][13] = layerAttrs[layer][5] - screenSize[0] - 1;
            }
        }
        if ((layerAttrs[layer][15] & 32) != 0) {
            if (layerAttrs[layer][14] < 0) {
                layerAttrs[layer][14] = 0;
            } else if (layerAttrs[layer][14] + screenSize[1] >= layerAttrs[layer][6]) {
                layerAttrs[layer][14] = layerAttrs[layer][6] - screenSize[1] - 1;
            }
        }
    }

    // ---- getOffset: retrieve the current Y scroll offset, with flip compensation ----
    static final int getOffset(int layer) {
        if ((layerAttrs[layer][15] & 8) != 0) {
            return layerAttrs[layer][6] - screenSize[1] - layerAttrs[layer][14];
        }
        return layerAttrs[layer][14];
    }

    // ---- drawSprite: draws a sprite into the dirty areas of the layer buffer, without transform ----
    static void drawSprite(int layer, Animation anim, int seq, int x, int y, int flip) {
        drawSpriteClipped(layer, anim, seq, x, y, 0, false);
    }

    // ---- drawSpriteClipped: draw a sprite sequence into a layer's offscreen buffer ----
    // 1. Apply flip/swap transformations to the sprite bounds.
    // 2. Map the position into the wrapping buffer.
    // 3. For each dirty rect the sprite overlaps (or once when forced),
    //    draw it up to four times, once per part of the wrapped buffer.
    static void drawSpriteClipped(int layer, Animation anim, int seq, int x, int y,
            int flip, boolean force) {

        // ---- Early exit if no dirty rects (unless "force" overrides) ----
        if (dirtyCount == 0 && !force) {
            return;
        }

        // ---- Load the layer's attribute array ----
        int[] data = layerAttrs[layer];

        // ---- Sprite bounds ----
        int seqX = anim.glyphX(seq);
        int seqY = anim.glyphY(seq);
        int seqW = anim.glyphWidth(seq);
        int seqH = anim.glyphHeight(seq);

        // ---- Apply hflip: negate x position and subtract width ----
        if ((flip & 1) != 0) {
            seqX = -seqX - seqW;
        }

        // ---- Apply vflip: negate y position and subtract height ----
        if ((flip & 2) != 0) {
            seqY = -seqY - seqH;
        }

        // ---- Apply swap (90deg rotation): swap axes ----
        if ((flip & 4) != 0) {
            int tmp = seqX;
            // Swap maps the bounds (x, y, w, h) to (-y - h, x, h, w).
            seqX = -seqY - seqH;
            seqY = tmp;

            tmp = seqW;
            seqW = seqH;
            seqH = tmp;
        }

        // ---- Layer Y flip: mirror the y coordinate for flipped layers ----
        y = flipOffset(layer, y);

        // ---- Layer scroll position ----
        int scrollX = data[13];
        int scrollY = data[14];

        // ---- Compute pixel offset within the current tile (sub-tile alignment) ----
        int tileW = screenSize[2];
        int tileH = screenSize[5];
        // This is the scroll position within its tile, made non-negative. -5 % 10 is -5, which
        // becomes 5, so the snapped origin offX is -10.
        int subX = scrollX % tileW;
        int subY = scrollY % tileH;
        if (subX < 0) {
            subX = tileW + subX;
        }
        if (subY < 0) {
            subY = tileH + subY;
        }

        // Snap scroll to tile boundary
        int offX = scrollX - subX;
        int offY = scrollY - subY;

        // Sprite position relative to snapped layer origin
        int spriteX2 = x - offX;
        // These are sprite positions relative to the tile-aligned scroll origin, which sits at
        // (sx, sy) in the buffer.
        int spriteY2 = y - offY;

        // Fix negative wrap coordinates
        if ((data[15] & 273) != 0 && offX < 0) {
            // A negative origin is wrapped into the buffer: -10 becomes 250 - 10 = 240. A result
            // equal to the buffer width is folded to 0 by the % below.
            offX = data[7] + offX % data[7];
        }
        if ((data[15] & 290) != 0 && offY < 0) {
            offY = data[8] + offY % data[8];
        }

        // Wrapped buffer position
        int sx = offX % data[7];
        int sy = offY % data[8];

        // Remaining buffer width/height after wrap offset
        int remX = data[7] - sx;
        // remX and remY are the distances from the origin to the buffer's right and bottom edges.
        // Sprite parts beyond them are drawn again from the buffer's left or top.
        int remY = data[8] - sy;

        // ---- Save the buffer's clip rect ----
        Graphics g = layerGraphics[layer][0];
        int clipSave_x = Game.getClipX(g);
        int clipSave_y = Game.getClipY(g);
        int clipSave_w = Game.getClipW(g);
        int clipSave_h = Game.getClipH(g);

        // ---- One pass when forced, else one pass per dirty rect ----
        int dirtyIndex = force ? 1 : dirtyCount;
        while (--dirtyIndex >= 0) {

            // Default: no specific dirty rect (full clip)
            int[] dirtyRect = null;

            if (!force) {
                // Skip this dirty rect entirely if it doesn't overlap the sprite
                dirtyRect = dirtyRects[layer][dirtyIndex];
                // The rectangle's buffer x becomes a position relative to the origin, adding the
                // buffer width for parts left of the origin, so it can be compared with spriteX2.
                int dx = dirtyRect[0] - sx;
                if (dirtyRect[0] < sx) {
                    dx += data[7];
                }
                if (spriteX2 + seqX >= dx + dirtyRect[2]) {
                    continue; // sprite to right of dirty rect
                }
                if (spriteX2 + seqX + seqW < dx) {
                    continue; // sprite too far left
                }
                int dy = dirtyRect[1] - sy;
                if (dirtyRect[1] < sy) {
                    dy += data[8];
                }
                if (spriteY2 + seqY >= dy + dirtyRect[3]) {
                    continue; // sprite too far down
                }
                if (spriteY2 + seqY + seqH < dy) {
                    continue; // sprite too far up
                }
            }

            // ---- Case A: sprite reaches the part left of the horizontal wrap ----
            if (spriteX2 + seqX < remX) {

                // ---- Case A1: part above the vertical wrap ----
                if (spriteY2 + seqY < remY) {
                    Game.setClip(g, clipSave_x, clipSave_y, clipSave_w, clipSave_h);
                    Game.clipRect(g, sx, sy, remX, remY);
                    if (!force) {
                        Game.clipRect(g, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                    }
                    int drawY = sy + spriteY2;
                    int drawX = sx + spriteX2;
                    anim.drawFrame(g, seq, drawX, drawY, flip, 0, 0);
                }

                // ---- Case A2: part below the vertical wrap ----
                if (spriteY2 + seqY + seqH >= remY && sy != 0) {
                    Game.setClip(g, clipSave_x, clipSave_y, clipSave_w, clipSave_h);
                    Game.clipRect(g, sx, 0, remX, sy);
                    if (!force) {
                        Game.clipRect(g, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                    }
                    int drawY = spriteY2 - remY;
                    int drawX = sx + spriteX2;
                    anim.drawFrame(g, seq, drawX, drawY, flip, 0, 0);
                }
            }

            // ---- Case B: sprite reaches past the horizontal wrap ----
            if (spriteX2 + seqX + seqW >= remX && sx != 0) {

                // ---- Case B1: part above the vertical wrap ----
                if (spriteY2 + seqY < remY) {
                    Game.setClip(g, clipSave_x, clipSave_y, clipSave_w, clipSave_h);
                    Game.clipRect(g, 0, sy, sx, remY);
                    if (!force) {
                        Game.clipRect(g, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                    }
                    int drawY = sy + spriteY2;
                    // Parts past the horizontal wrap are shifted back by the buffer width: sx +
                    // spriteX2 - data[7] equals spriteX2 - remX.
                    int drawX = spriteX2 - remX;
                    anim.drawFrame(g, seq, drawX, drawY, flip, 0, 0);
                }

                // ---- Case B2: part below the vertical wrap ----
                if (spriteY2 + seqY + seqH >= remY && sy != 0) {
                    Game.setClip(g, clipSave_x, clipSave_y, clipSave_w, clipSave_h);
                    Game.clipRect(g, 0, 0, sx, sy);
                    if (!force) {
                        Game.clipRect(g, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                    }
                    int drawY = spriteY2 - remY;
                    int drawX = spriteX2 - remX;
                    anim.drawFrame(g, seq, drawX, drawY, flip, 0, 0);
                }
            }
        }

        // ---- Restore the original graphics clip rect before returning ----
        Game.setClip(g, clipSave_x, clipSave_y, clipSave_w, clipSave_h);
    }

    // ---- eraseSprite: repaint the layer tiles under a sprite's bounds ----
    // The bounds get the same flip/swap transformation as in drawSpriteClipped.
    static void eraseSprite(int layer, Animation anim, int seq, int x, int y, int flip) {
        // ---- Sprite bounds ----
        int dCX = anim.glyphX(seq);
        int dCY = anim.glyphY(seq);
        int dWidth = anim.glyphWidth(seq);
        int dHeight = anim.glyphHeight(seq);

        // ---- Apply hflip, vflip, swap ----
        if ((flip & 1) != 0) {
            dCX = -dCX - dWidth;
        }
        if ((flip & 2) != 0) {
            dCY = -dCY - dHeight;
        }
        if ((flip & 4) != 0) {
            int tmp = dCX;
            dCX = -dCY - dHeight;
            dCY = tmp;

            tmp = dWidth;
            dWidth = dHeight;
            dHeight = tmp;
        }

        // Nothing is drawn here; markDirty repaints the tiles under the transformed bounds.
        markDirty(layer, x + dCX, y + dCY, dWidth, dHeight);
    }

    // ---- markDirty: repaint the tiles under a world-coordinate rect into the layer buffer ----
    // No-op if the layer isn't image-backed (bit 2 clear).
    static void markDirty(int layer, int worldX, int worldY, int w, int h) {
        if ((layerAttrs[layer][15] & 4) == 0) {
            return;
        }

        // ---- Buffered area in world pixels ----
        int viewLeft = layerAttrs[layer][9] * screenSize[2];
        int viewTop = layerAttrs[layer][10] * screenSize[5];
        int viewRight = viewLeft + layerAttrs[layer][7];
        int viewBottom = viewTop + layerAttrs[layer][8];

        // ---- Rect outside the buffered area -> drop the call ----
        int dirtyBottom = worldY + h;
        if (dirtyBottom <= viewTop) {
            return;
        }
        if (viewBottom <= worldY) {
            return;
        }
        if (worldX + w <= viewLeft) {
            return;
        }
        if (viewRight <= worldX) {
            return;
        }

        // ---- Adjust negative coordinates before dividing ----
        int originX = worldX;
        int originY = worldY;
        if (worldX < 0) {
            // This is the same floor correction as in paintLayers, applied before dividing by the
            // tile size.
            originX = worldX - screenSize[2];
        }
        if (worldY < 0) {
            originY = worldY - screenSize[5];
        }

        // ---- Left tile column
        int leftTile = originX / screenSize[2];

        // ---- Top tile row
        int topTile = originY / screenSize[5];

        // ---- Right tile column ----
        int rightTile = (worldX + w - 1) / screenSize[2];

        // ---- Bottom tile row ----
        int bottomTile = (worldY + h - 1) / screenSize[5];

        // ---- Intersect with the buffered tile range ----
        if (leftTile < layerAttrs[layer][9]) {
            leftTile = layerAttrs[layer][9];
        }
        if (topTile < layerAttrs[layer][10]) {
            topTile = layerAttrs[layer][10];
        }
        if (rightTile > layerAttrs[layer][11]) {
            rightTile = layerAttrs[layer][11];
        }
        if (bottomTile > layerAttrs[layer][12]) {
            bottomTile = layerAttrs[layer][12];
        }

        // ---- Re-paint the tiles into the layer image ----
        paintCells(layerGraphics[layer][0], layer, leftTile, topTile,
                rightTile - leftTile, bottomTile - topTile, 0, 0);
    }

    // Read a tile byte (or short) from a layer's tile data
    private static int readTileValue(int layer, int type, int idx, boolean hasShort) {
        if (hasShort) {
            return Game.readShort(tileData[layer][type], idx << 1) & 0xFFFF;
        }
        // Every caller passes false, so each tile is one unsigned byte.
        return tileData[layer][type][idx] & 0xFF;
    }
}
