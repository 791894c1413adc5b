/*
 * Registers a mixer whose single output line takes audio at playback pace and discards it; Card is
 * both the mixer and its line, and each getMixer call builds a new one.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for a sound card, on machines that have none (a server, Xvfb, CI): a mixer whose one
 * output line takes the audio at the pace a card would play it and drops it. With it, Java's
 * MIDI synthesizer opens and MicroEmulator's players play, so the music of the program runs.
 * It is found through META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
public final class NullSoundCard extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Null sound card", "stubs", "Drops the audio", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The info argument is ignored here, unlike the MixerProvider contract, which throws
     * IllegalArgumentException for a mixer it does not provide.
     */
    public Mixer getMixer(Mixer.Info info) {
        return new Card();
    }

    private static final class Card implements Mixer, SourceDataLine {

        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize = 44100;
        private boolean open;
        private boolean running;
        private long frames;

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {new DataLine.Info(SourceDataLine.class, format)};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return SourceDataLine.class.isAssignableFrom(info.getLineClass());
        }

        /**
         * Returns this card for any info, where a real Mixer throws IllegalArgumentException for
         * an unsupported line.
         */
        public Line getLine(Line.Info info) {
            return this;
        }

        public int getMaxLines(Line.Info info) {
            return 1;
        }

        public Line[] getSourceLines() {
            return open ? new Line[] {this} : new Line[0];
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

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void open() {
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }

        public void close() {
            open = false;
            running = false;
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
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events are sent, unlike a real
         * line.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }

        /**
         * Takes the bytes in the time they would take to play.
         */
        public int write(byte[] data, int offset, int length) {
            int count = length / format.getFrameSize();
            try {
                Thread.sleep((long) (count * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            frames += count;
            return length;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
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
            return (long) (frames * 1000000 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
