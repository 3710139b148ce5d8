/*
 * Stand-in for a sound card. FdmfFingerprint opens a SourceDataLine before it reads an audio file
 * (it writes nothing to it), and a machine without a sound device has none. This provider,
 * registered under META-INF/services, gives a mixer whose SourceDataLine accepts data and
 * discards it.
 */
package sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Null mixer", "duplicate", "Discards all sound", "1.0") {
	};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO) {
			throw new IllegalArgumentException(String.valueOf(info));
		}
		return new NullMixer();
	}

	/** What every line of this stand-in does alike: it opens, closes and has no controls. */
	abstract static class NullBase implements Line {
		boolean open = false;

		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(String.valueOf(control)); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	static class NullMixer extends NullBase implements Mixer {
		private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
		public Line getLine(Line.Info info) { return new NullLine(info); }
		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
	}

	static class NullLine extends NullBase implements SourceDataLine {
		private final Line.Info info;
		private AudioFormat format = null;
		private boolean running = false;
		private long frames = 0;

		NullLine(Line.Info pInfo) { info = pInfo; }
		public void open(AudioFormat pFormat, int bufferSize) { open(pFormat); }
		public void open(AudioFormat pFormat) { format = pFormat; open = true; }
		/** Discards the data, counting the frames as played. */
		public int write(byte[] b, int off, int len) {
			if (format != null && format.getFrameSize() > 0) {
				frames += len / format.getFrameSize();
			}
			return len;
		}
		public void drain() { }
		public void flush() { }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return 0; }
		public int available() { return 0; }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return format == null ? 0 : (long) (frames * 1000000L / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return info; }
		public void close() { open = false; running = false; }
	}
}
