/*
 * Builds small folders of files in a temporary folder, then runs a whole scan through Scans.scan,
 * which clears the shared Comparer singleton, registers one DirectoryReader for each folder and
 * waits for the Comparer's "stop". Scans.group then asserts that there is exactly one group of
 * duplicates and returns its sorted names joined by '+'. The tests cover copied bytes, a resized
 * picture, edited text, changed audio, broken files, masks, a restarted Comparer and a reader
 * stopped while it is still reading. Each test leaves the singleton filled, so each scan depends
 * on the clear that Scans.scan does first.
 */
package net.za.grasser.duplicate.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.za.grasser.duplicate.file.DirectoryInfo;
import net.za.grasser.duplicate.file.DirectoryReader;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scans of folders that the tests write, through DirectoryReader and Comparer.
 */
public class ScanTest {
	/**
	 * Gives each test a new, empty root folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only creates the parent folders, so that nested names such as "a/copy.bin" can be written;
	 * the file itself is left for the caller to write.
	 */
	private File file(String path) {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		return f;
	}

	@Test
	public void exactCopiesAreOneGroupAt100() throws Exception {
		byte[] data = "the same content in two folders\n".getBytes("US-ASCII");
		Files.write(file("a/copy.bin").toPath(), data);
		Files.write(file("b/copy2.bin").toPath(), data);
		Files.write(file("b/other.bin").toPath(), "something else\n".getBytes("US-ASCII"));
		Comparer c = Scans.scan("*", tmp.getRoot());
		assertEquals("copy.bin+copy2.bin", Scans.group(c));
		// Takes the first duplicate of the first root. Identical bytes must give exactly 100, with
		// no tolerance.
		assertEquals(100f, c.getDuplicates().get(0).getDuplicates().get(0).getSimilarity(), 0f);
	}

	@Test
	public void resizedPictureIsFoundByColour() throws Exception {
		Scans.picture(file("a/pic.png"), 200, 150, false);
		// The same gradient at half the size has other bytes, so it can only be grouped through
		// its colours, which is why its similarity is expected to stay below 100.
		Scans.picture(file("b/small.png"), 100, 75, false);
		Scans.picture(file("b/other.png"), 200, 150, true);
		Comparer c = Scans.scan("*", tmp.getRoot());
		assertEquals("pic.png+small.png", Scans.group(c));
		FingerprintFile dup = c.getDuplicates().get(0).getDuplicates().get(0);
		assertTrue(dup.getSimilarity() < 100);
	}

	@Test
	public void textWithChangedLinesIsFound() throws Exception {
		List<String> lines = Scans.text(1, 120);
		Files.write(file("a/story.txt").toPath(), lines);
		lines.set(30, "a line that was changed");
		lines.set(60, "another changed line");
		lines.set(90, "and a third");
		Files.write(file("b/story2.txt").toPath(), lines);
		// another text, of other words
		Files.copy(new File("pom.xml").toPath(), file("b/other.txt").toPath());
		Comparer c = Scans.scan("*", tmp.getRoot());
		assertEquals("story.txt+story2.txt", Scans.group(c));
	}

	@Test
	public void musicAtAnotherVolumeOrInMonoIsFound() throws Exception {
		// Seed 1 gives the same notes for a.wav, the half-volume copy and the mono copy. Only
		// other.wav uses seed 2.
		Scans.notes(file("a/a.wav"), 1, 0.8, false, 20);
		Scans.notes(file("b/half.wav"), 1, 0.4, false, 20);
		Scans.notes(file("b/mono.wav"), 1, 0.8, true, 20);
		Scans.notes(file("b/other.wav"), 2, 0.8, false, 20);
		// a copy that starts with one more frame, whose first non-zero byte is a high byte
		AudioInputStream in = AudioSystem.getAudioInputStream(file("a/a.wav"));
		byte[] data = in.readAllBytes();
		in.close();
		// The four extra bytes are one 16-bit stereo frame (2 channels × 2 bytes), which is why
		// the frame count is late.length / 4. Setting late[1] sets the little-endian high byte of
		// the first left sample.
		byte[] late = new byte[4 + data.length];
		late[1] = 1;
		System.arraycopy(data, 0, late, 4, data.length);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(late), in.getFormat(), late.length / 4),
				AudioFileFormat.Type.WAVE, file("b/late.wav"));
		Comparer c = Scans.scan("*", tmp.getRoot());
		assertEquals("a.wav+half.wav+late.wav+mono.wav", Scans.group(c));
		assertEquals(Collections.emptyList(), c.getProblems());
	}

	@Test
	public void brokenFilesEndAsProblems() throws Exception {
		file("empty.jpg").createNewFile();
		// a JPEG picture under a PNG name: it can be read, but its signature is wrong
		Scans.picture(file("x.jpg"), 40, 30, true);
		assertTrue(file("x.jpg").renameTo(file("jpeg.png")));
		// A short run of bytes under a .jpg name; the test expects it to be reported as
		// FILE_CORRUPT.
		Files.write(file("broken.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 1, 2, 3, 4, 5, 6 });
		Comparer c = Scans.scan("*", tmp.getRoot());
		// Keys the problems by name, and the maps are compared whole, so any other file listed as
		// a problem would fail the test.
		Map<String, Status> problems = new HashMap<String, Status>();
		for (FingerprintFile ff : c.getProblems()) {
			problems.put(ff.getName(), ff.getStatus());
		}
		Map<String, Status> expected = new HashMap<String, Status>();
		expected.put("empty.jpg", Status.FILE_EMPTY);
		expected.put("jpeg.png", Status.FILE_SIGNATURE_MISMATCH);
		expected.put("broken.jpg", Status.FILE_CORRUPT);
		assertEquals(expected, problems);
	}

	@Test
	public void wildcardLimitsTheScanAndAStoppedScanCanBeRunAgain() throws Exception {
		List<String> lines = Scans.text(3, 50);
		Files.write(file("a/one.txt").toPath(), lines);
		Files.write(file("b/two.txt").toPath(), lines);
		Files.write(file("a/one.log").toPath(), lines);
		// The "*.txt" mask leaves out one.log, even though it holds the same lines.
		Comparer c = Scans.scan("*.txt", tmp.getRoot());
		assertEquals("one.txt+two.txt", Scans.group(c));

		// After a clear, a start and a stop with no readers registered, the test expects no worker
		// still running and no duplicates.
		c.clear();
		c.start();
		c.stop();
		assertEquals(0, c.getRunningWorkerCount());
		assertTrue(c.getDuplicates().isEmpty());

		// With the "*" mask, one.log joins the group, because its lines are the same.
		c = Scans.scan("*", tmp.getRoot());
		assertEquals("one.log+one.txt+two.txt", Scans.group(c));
	}

	@Test
	public void aReaderStoppedWhileReadingListsEverythingWhenStartedAgain() throws Exception {
		for (int i = 0; i < 5; i++) {
			Files.write(file("f" + i + ".bin").toPath(), new byte[] { (byte) i });
		}
		DirectoryReader r = new DirectoryReader("*", new DirectoryInfo(tmp.getRoot().getPath()));
		// Synchronized because the observer adds to the list on the reader's thread while the test
		// thread clears it and reads its size.
		List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
		CountDownLatch first = new CountDownLatch(1);
		CountDownLatch go = new CountDownLatch(1);
		// the stopped read tells "stop" too
		CountDownLatch done = new CountDownLatch(2);
		// Each notification blocks until go opens, so the first read stays held at its first file.
		r.addObserver((o, arg) -> {
			seen.add(arg);
			first.countDown();
			if ("stop".equals(arg)) {
				done.countDown();
			}
			try {
				go.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		r.start();
		assertTrue(first.await(10, TimeUnit.SECONDS));
		// stop() is waiting for the read, which holds at its first file
		Thread stopper = new Thread(r::stop);
		stopper.start();
		// Opens go only once the stopper thread has reached a timed wait inside stop(), so the
		// read is still in progress when it is stopped.
		while (stopper.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		go.countDown();
		stopper.join();

		// Keeps only the second read's notifications. Go stays open, so the second read never
		// blocks.
		seen.clear();
		r.start();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Five files plus one "stop", so the restarted read must list every file again rather than
		// go on from where it was stopped.
		assertEquals(6, seen.size());
	}

	@Test
	public void aBareFileNameIsAMaskInTheWorkingDirectory() throws Exception {
		// The name has no folder part, so the reader's folder is expected to be the current
		// directory, ".".
		assertEquals("." + File.separator, new DirectoryReader(null, new DirectoryInfo("pom.xml")).getDir().getPath());
	}
}
