package net.za.grasser.duplicate.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.za.grasser.duplicate.file.DirectoryInfo;
import net.za.grasser.duplicate.file.DirectoryReader;
import net.za.grasser.duplicate.file.FingerprintFile;

/**
 * Runs scans as the program joins its parts, and writes the files they read.
 */
public final class Scans {
	private Scans() {
	}

	/**
	 * Clears the Comparer, registers a reader for each folder, starts the Comparer and then the
	 * readers, and waits for the Comparer's "stop".
	 */
	public static Comparer scan(String wildcard, File... dirs) throws Exception {
		// Must come before clear(), or the last scan's thread could clear this scan's flags as it
		// ends.
		awaitComparerThread();
		Comparer c = Comparer.getInstance();
		c.clear();
		CountDownLatch done = new CountDownLatch(1);
		Observer o = (obs, arg) -> {
			if ("stop".equals(arg)) {
				done.countDown();
			}
		};
		// The observer is added before start(), so a short scan cannot tell "stop" before it is
		// heard.
		c.addObserver(o);
		List<DirectoryReader> readers = new ArrayList<DirectoryReader>();
		for (File d : dirs) {
			DirectoryReader r = new DirectoryReader(wildcard, new DirectoryInfo(d.getPath()));
			c.addReader(r);
			readers.add(r);
		}
		c.start();
		for (DirectoryReader r : readers) {
			r.start();
		}
		assertTrue("the scan ends", done.await(60, TimeUnit.SECONDS));
		// The Comparer is shared by every scan; a leftover observer would count down a latch
		// nobody waits on.
		c.deleteObserver(o);
		return c;
	}

	/**
	 * Waits for the Comparer's thread of the last scan to end: it clears its flags on its way out,
	 * after it has told "stop", and would clear those of a scan started before that.
	 */
	public static void awaitComparerThread() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The Comparer's thread is found by its name, the simple name of the class.
			if (t.getName().equals(Comparer.class.getSimpleName())) {
				// Waits at most 10 seconds for each such thread.
				t.join(10000);
			}
		}
	}

	/** @return the names in the one group of duplicates, sorted, as "a+b" */
	public static String group(Comparer c) {
		List<String> groups = groups(c);
		assertEquals(groups.toString(), 1, groups.size());
		// The regular expression needs the plus escaped.
		String[] names = groups.get(0).split("\\+");
		java.util.Arrays.sort(names);
		return String.join("+", names);
	}

	/** @return the names in each group of duplicates, the root first, as "a+b+c" */
	public static List<String> groups(Comparer c) {
		List<String> ret = new ArrayList<String>();
		for (FingerprintFile root : c.getDuplicates()) {
			// substring(1) drops the "+" that names() puts before the first name.
			ret.add(names(root, new StringBuilder()).substring(1));
		}
		return ret;
	}

	/**
	 * Depth first: a file, then each duplicate followed by its own duplicates.
	 */
	private static StringBuilder names(FingerprintFile f, StringBuilder sb) {
		sb.append('+').append(f.getName());
		if (f.getDuplicates() != null) {
			for (FingerprintFile dup : f.getDuplicates()) {
				names(dup, sb);
			}
		}
		return sb;
	}

	/** A smooth picture; the other kind has other colours running the other way. */
	public static void picture(File f, int w, int h, boolean other) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Colours scale with the size, so a resized copy keeps them in the same places;
				// e.g. x = 100 of w = 200 gives red 127.
				int r = other ? 255 - 255 * y / h : 255 * x / w;
				int g = other ? 40 : 255 * y / h;
				int b = other ? 255 * x / w : 128;
				img.setRGB(x, y, r << 16 | g << 8 | b);
			}
		}
		String name = f.getName();
		// The format name is the file's extension, e.g. "png" for pic.png.
		ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), f);
	}

	/**
	 * Some seconds of notes that change every quarter second, the same for the same seed, as 16
	 * bit WAV in stereo at 44,100 Hz or in mono at 22,050 Hz.
	 */
	public static void notes(File f, long seed, double volume, boolean mono, int seconds) throws Exception {
		int rate = mono ? 22050 : 44100;
		int channels = mono ? 1 : 2;
		int n = seconds * rate;
		java.util.Random rnd = new java.util.Random(seed);
		double frequency = 0;
		byte[] data = new byte[n * 2 * channels];
		for (int i = 0; i < n; i++) {
			// A new note every rate / 4 samples, a quarter second: 11,025 samples in stereo, 5,512
			// in mono.
			if (i % (rate / 4) == 0) {
				// One of 36 semitones from 220 Hz up, within three octaves; e.g. 12 gives 440 Hz.
				frequency = 220 * Math.pow(2, rnd.nextInt(36) / 12.0);
			}
			// i / rate is the time in seconds, so a note sounds the same at either rate.
			short s = (short) (volume * 32767 * Math.sin(2 * Math.PI * frequency * i / rate));
			for (int c = 0; c < channels; c++) {
				// Low byte first, matching the little endian format below; every channel gets the
				// same sample.
				data[2 * (i * channels + c)] = (byte) s;
				data[2 * (i * channels + c) + 1] = (byte) (s >> 8);
			}
		}
		AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
		// The length is n frames, not bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, n), AudioFileFormat.Type.WAVE, f);
	}

	/** A text of lines of words, the same for the same seed. */
	public static List<String> text(long seed, int lines) {
		String[] words = "the quick brown fox jumps over a lazy dog by river stone and cloud in light rain".split(" ");
		java.util.Random rnd = new java.util.Random(seed);
		List<String> ret = new ArrayList<String>();
		for (int l = 0; l < lines; l++) {
			StringBuilder sb = new StringBuilder();
			for (int w = 0; w < 10; w++) {
				sb.append(words[rnd.nextInt(words.length)]).append(' ');
			}
			// The line number at the end keeps every line distinct.
			ret.add(sb.append(l).toString());
		}
		return ret;
	}
}
