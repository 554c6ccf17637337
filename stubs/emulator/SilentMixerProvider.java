/*
 * Stand-in for a sound device (these machines have none): a Java Sound mixer whose
 * SourceDataLine takes audio at its real rate and drops it, so that MicroEmulator's tone and
 * MIDI players find a line and run. Registered in META-INF/services.
 */
package emulator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "emulator", "drops all audio", "1") {
    };
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], 64, 1 << 20);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException();
        }
        return new SilentMixer();
    }

    /** Base of the mixer and its lines: open state and no controls. */
    static class SilentLine implements Line {
        boolean open;

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(String.valueOf(control));
        }

        /**
         * Listeners are dropped, so no OPEN, START or STOP events go out, as a Java Sound line
         * would send them.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends SilentLine implements Mixer {
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(String.valueOf(info));
            }
            return new SilentDataLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException();
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Takes frames no faster than the format's rate and drops them. */
    static final class SilentDataLine extends SilentLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize = 8192;
        private boolean running;
        private long frames;
        private long startNanos;
        private long startFrames;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            if (bufferSize > 0) {
                this.bufferSize = bufferSize;
            }
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, 0);
        }

        /**
         * A write to a stopped line starts it here; a Java Sound SourceDataLine does not start
         * itself, and blocks once its buffer is full until start is called.
         */
        public synchronized int write(byte[] b, int off, int len) {
            if (!running) {
                start();
            }
            frames += len / Math.max(1, format.getFrameSize());
            // sleep until the frames written, less one buffer, have had their playing time
            long due = (long) ((frames - startFrames - bufferSize / Math.max(1, format.getFrameSize()))
                    * 1e9 / format.getFrameRate());
            long wait = due - (System.nanoTime() - startNanos);
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return len;
        }

        /**
         * Returns at once; a Java Sound line's drain blocks until its queued data has played.
         */
        public void drain() {
        }

        public void flush() {
        }

        public synchronized void start() {
            running = true;
            startNanos = System.nanoTime();
            startFrames = frames;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always the whole buffer; a Java Sound line reports only the free space, which shrinks as
         * data is queued.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
