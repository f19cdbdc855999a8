/*
 * Provides one mixer whose target lines deliver 16 kHz mono 16-bit PCM from the WAV file named by
 * the standin.microphone property, paced by the clock; lines share one play position, so each read
 * goes on where the last stopped, with silence after the end.
 */
package standin;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a microphone (device: plain stand-in): one mixer, "Stand-in Microphone", whose line gives 16 kHz
 * 16-bit mono signed little-endian PCM. It plays the WAV file named by the system property standin.microphone once
 * per run, paced in real time, then silence; a reopened line goes on where the last one stopped.
 */
public class StandinMicrophone extends MixerProvider {
    public static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in Microphone", "standin", "Plays a WAV file as speech", "1.0") {};
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);
    private static final Mixer MIXER = new StandinMixer();
    /** The lines open now; closing one from outside is the microphone being unplugged. */
    private static final Set<Line> OPEN = ConcurrentHashMap.newKeySet();

    /** The recording's PCM and how much of it has been played, for the whole run. */
    private static byte[] recording;
    private static int played;

    @Override
    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    private static synchronized byte[] recording() {
        if (recording != null) return recording;
        String path = System.getProperty("standin.microphone");
        recording = new byte[0];
        if (path != null && !path.isBlank()) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(new File(path)))) {
                recording = in.readAllBytes();
            } catch (Exception e) {
                System.err.println("[standin.microphone] cannot read " + path + " as 16 kHz mono PCM: " + e);
            }
        }
        return recording;
    }

    /** Fills the buffer with the next part of the recording, silence past its end. */
    private static synchronized void next(byte[] buffer, int off, int len) {
        byte[] pcm = recording();
        int n = Math.max(0, Math.min(len, pcm.length - played));
        System.arraycopy(pcm, played, buffer, off, n);
        Arrays.fill(buffer, off + n, off + len, (byte) 0);
        played += n;
    }

    private static class StandinMixer implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }

        public boolean isLineSupported(Line.Info info) {
            if (!info.getLineClass().isAssignableFrom(TargetDataLine.class)) return false;
            if (!(info instanceof DataLine.Info data)) return true;
            for (AudioFormat format : data.getFormats()) if (!FORMAT.matches(format)) return false;
            return true;
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("unsupported line: " + info);
            return new Microphone();
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return OPEN.toArray(new Line[0]); }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Here open and close do nothing and isOpen is always true, whereas a Java Sound mixer
         * reports open only between open and close.
         */
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are ignored on this mixer and on its lines, so no OPEN, CLOSE, START or STOP
         * LineEvents are ever sent, unlike Java Sound lines.
         */
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    /** One opened line: read blocks until its bytes are due in real time. */
    private static class Microphone implements TargetDataLine {
        private volatile boolean open, running;
        private int bufferSize = 32000;
        private long startNanos, delivered;

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!FORMAT.matches(format)) throw new IllegalArgumentException("unsupported format: " + format);
            this.bufferSize = bufferSize;
            open();
        }

        public void open(AudioFormat format) throws LineUnavailableException { open(format, bufferSize); }
        public void open() { OPEN.add(this); open = true; }
        public void close() { OPEN.remove(this); open = running = false; }
        public boolean isOpen() { return open; }

        public void start() {
            running = true;
            startNanos = System.nanoTime();
            delivered = 0;
        }

        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }

        public int read(byte[] b, int off, int len) {
            // An odd length is cut down to whole frames here, whereas TargetDataLine.read throws
            // IllegalArgumentException for a length that is not a whole number of frames.
            len -= len % 2;
            if (!open || !running) return 0;
            long due = startNanos + (delivered + len) * 1_000_000_000L / 32000;
            try {
                while (System.nanoTime() < due) {
                    if (!open || !running) return 0;
                    Thread.sleep(Math.max(1, Math.min(20, (due - System.nanoTime()) / 1_000_000)));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            next(b, off, len);
            delivered += len;
            return len;
        }

        public void drain() {}
        public void flush() {}
        public int available() { return 0; }
        public AudioFormat getFormat() { return FORMAT; }
        public int getBufferSize() { return bufferSize; }
        public int getFramePosition() { return (int) (delivered / 2); }
        public long getLongFramePosition() { return delivered / 2; }
        public long getMicrosecondPosition() { return delivered * 1_000_000L / 32000; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return LINE_INFO; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }
}
