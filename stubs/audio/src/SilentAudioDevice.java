// Stand-in for an audio output device, for headless runs; the sound itself is discarded.
// On the test classpath only (pom.xml), registered in META-INF/services: one Mixer whose source
// lines are Clips in any PCM format. A Clip reads all its frames and, while it runs, a daemon
// thread moves its position on in real time at the format's frame rate, looping and stopping as
// a clip on a sound card does, with the same line events.

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentAudioDevice extends MixerProvider {

    static final SilentMixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(SilentMixer.INFO)) {
            throw new IllegalArgumentException("not a mixer of this provider: " + info);
        }
        return MIXER;
    }

    /** What the mixer and its clips share: the open state and the listeners; no controls. */
    abstract static class SilentLine implements Line {
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        boolean open; // guarded by this

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type type) {
            // No controls at all: a clip from the JDK's own sound-card mixers usually offers gain,
            // mute and pan controls, so a caller asking for one here gets IllegalArgumentException
            // from getControl instead.
            return false;
        }

        @Override
        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("unsupported control type: " + type);
        }

        /** Called outside any lock, so a listener may call back into the line. */
        void send(LineEvent.Type type, long framePosition) {
            LineEvent event = new LineEvent(this, type, framePosition);
            for (LineListener listener : listeners) {
                listener.update(event);
            }
        }
    }

    static final class SilentMixer extends SilentLine implements Mixer {
        static final Mixer.Info INFO = new Mixer.Info("Silent audio device", "stubs/audio",
                "Stand-in for an audio output device; the sound is discarded", "1.0") {
        };
        static final DataLine.Info CLIPS = new DataLine.Info(Clip.class, pcmFormats(),
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
        private final Line.Info lineInfo = new Line.Info(Mixer.class);
        private final List<Line> openLines = new ArrayList<>();

        /** Signed, unsigned and float PCM of any rate, size and channels, in both byte orders. */
        static AudioFormat[] pcmFormats() {
            AudioFormat.Encoding[] pcm = {AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED,
                AudioFormat.Encoding.PCM_FLOAT};
            AudioFormat[] formats = new AudioFormat[pcm.length * 2];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = new AudioFormat(pcm[i / 2], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, i % 2 == 1);
            }
            return formats;
        }

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info getLineInfo() {
            return lineInfo;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {CLIPS};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(CLIPS);
        }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("no line matching " + info);
            }
            return new SilentClip(this);
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            synchronized (openLines) {
                return openLines.toArray(new Line[0]);
            }
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        void opened(Line line, boolean open) {
            synchronized (openLines) {
                if (open) {
                    openLines.add(line);
                } else {
                    openLines.remove(line);
                }
            }
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("lines of this mixer cannot be synchronized");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("lines of this mixer are never synchronized");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public void open() {
            // Opening sets only a flag and sends the OPEN event; unlike a mixer backed by a sound
            // card, no device is claimed and no opening can fail.
            synchronized (this) {
                if (open) {
                    return;
                }
                open = true;
            }
            send(LineEvent.Type.OPEN, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void close() {
            synchronized (this) {
                if (!open) {
                    return;
                }
                open = false;
            }
            send(LineEvent.Type.CLOSE, AudioSystem.NOT_SPECIFIED);
        }
    }

    static final class SilentClip extends SilentLine implements Clip {
        private final SilentMixer mixer;
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int frames;
        private double position; // in frames, 0..frames
        private int loopStart;
        private int loopEnd; // last frame of the loop, inclusive
        private int loops; // loop-backs left; LOOP_CONTINUOUSLY never runs out
        private boolean running;
        private long lastNanos; // when position was last moved on
        private Thread timer;

        SilentClip(SilentMixer mixer) {
            this.mixer = mixer;
        }

        @Override
        public Line.Info getLineInfo() {
            return SilentMixer.CLIPS;
        }

        @Override
        public void open() {
            throw new IllegalArgumentException("a clip is opened with its audio data");
        }

        @Override
        public void open(AudioInputStream stream) throws IOException {
            AudioFormat f = stream.getFormat();
            byte[] buffer = new byte[Math.max(1, f.getFrameSize()) * 1024];
            long bytes = 0;
            for (int n; (n = stream.read(buffer)) > 0;) {
                bytes += n;
            }
            openFrames(f, bytes);
        }

        @Override
        public void open(AudioFormat f, byte[] data, int offset, int bufferSize) {
            openFrames(f, bufferSize);
        }

        /** The samples themselves are not kept: only how many frames there are. */
        private void openFrames(AudioFormat f, long bytes) {
            if (!SilentMixer.CLIPS.isFormatSupported(f)) {
                throw new IllegalArgumentException("not a PCM format: " + f);
            }
            synchronized (this) {
                if (open) {
                    throw new IllegalStateException("clip already open");
                }
                format = f;
                frames = (int) (bytes / f.getFrameSize());
                position = 0;
                loopStart = 0;
                loopEnd = frames - 1;
                loops = 0;
                open = true;
            }
            mixer.opened(this, true);
            send(LineEvent.Type.OPEN, 0);
        }

        @Override
        public void close() {
            stop();
            synchronized (this) {
                if (!open) {
                    return;
                }
                open = false;
            }
            mixer.opened(this, false);
            send(LineEvent.Type.CLOSE, getLongFramePosition());
        }

        @Override
        public void start() {
            synchronized (this) {
                if (!open || running) {
                    return;
                }
                running = true;
                // The position advances by wall-clock time at the format's frame rate, as on a
                // playing card, but no sample is ever written anywhere, so nothing is heard.
                lastNanos = System.nanoTime();
                if (timer == null) {
                    timer = new Thread(this::tick, "silent clip");
                    timer.setDaemon(true);
                    timer.start();
                }
            }
            send(LineEvent.Type.START, getLongFramePosition());
        }

        @Override
        public void stop() {
            synchronized (this) {
                if (!running) {
                    return;
                }
                advance();
                running = false;
                notifyAll();
            }
            send(LineEvent.Type.STOP, getLongFramePosition());
        }

        @Override
        public void loop(int count) {
            synchronized (this) {
                loops = count;
            }
            start();
        }

        /** The timer: moves the position on every few milliseconds until the clip stops or ends. */
        private void tick() {
            while (true) {
                synchronized (this) {
                    if (!running) {
                        timer = null;
                        return;
                    }
                    if (advance()) {
                        running = false;
                        timer = null;
                        notifyAll();
                        break;
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
            send(LineEvent.Type.STOP, getLongFramePosition());
        }

        /** Moves the position on by the time since the last move, looping back as asked; true at the end. */
        private boolean advance() {
            long now = System.nanoTime();
            double step = (now - lastNanos) * (double) format.getFrameRate() / 1e9;
            lastNanos = now;
            while (loops != 0 && loopEnd >= loopStart && position < loopEnd + 1 && position + step >= loopEnd + 1) {
                step -= loopEnd + 1 - position;
                position = loopStart;
                if (loops > 0) {
                    loops--;
                }
            }
            position = Math.min(position + step, frames);
            return position >= frames;
        }

        @Override
        public synchronized void drain() {
            try {
                while (running) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void flush() {
            // a clip queues nothing besides its own frames, so there is nothing to drop
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        @Override
        public synchronized boolean isActive() {
            return running; // no buffer to fill or drain: the line does I/O exactly while it runs
        }

        @Override
        public synchronized AudioFormat getFormat() {
            return format;
        }

        @Override
        public synchronized int getBufferSize() {
            return frames * format.getFrameSize();
        }

        @Override
        public int available() {
            return 0; // a clip takes no writes
        }

        @Override
        public float getLevel() {
            // No level is measured here because the samples are discarded.
            return AudioSystem.NOT_SPECIFIED; // the samples are discarded, so no level is measured
        }

        @Override
        public synchronized int getFrameLength() {
            return frames;
        }

        @Override
        public synchronized long getMicrosecondLength() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public synchronized long getLongFramePosition() {
            return (long) position;
        }

        @Override
        public synchronized long getMicrosecondPosition() {
            return (long) (position * 1e6 / format.getFrameRate());
        }

        @Override
        public synchronized void setFramePosition(int frame) {
            position = Math.max(0, Math.min(frame, frames));
            lastNanos = System.nanoTime();
        }

        @Override
        public synchronized void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
        }

        @Override
        public synchronized void setLoopPoints(int start, int end) {
            if (end == -1) {
                end = frames - 1;
            }
            if (start < 0 || end < start || end >= frames) {
                throw new IllegalArgumentException("loop points " + start + ".." + end + " out of 0.." + (frames - 1));
            }
            loopStart = start;
            loopEnd = end;
        }
    }
}
