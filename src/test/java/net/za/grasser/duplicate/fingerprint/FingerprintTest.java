/*
 * Loads real files through FingerprintFactory and checks each kind of fingerprint. Digests are
 * checked against a fixed value, colour and substring fingerprints are copied into a second
 * instance and must match at 100, and the audio fingerprint must leave no file descriptor open.
 * Text fingerprints must still reach their own threshold after lines are changed, replaced or
 * inserted, in ASCII, UTF-8 and Latin-1, and across read buffers.
 */
package net.za.grasser.duplicate.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import net.za.grasser.duplicate.compare.Scans;
import net.za.grasser.duplicate.file.DirectoryInfo;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FingerprintTest {
	/**
	 * Keys into getFingerprints(); each key is a class name with a parameter.
	 */
	private static final String SIF = "SifFingerprint-20";
	private static final String SUBSTRING = "SubstringFingerprint-20";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the FingerprintFile from the real name, length, modification time and parent folder,
	 * and loadFingerprints then fills in its fingerprints and status. It is package-private so
	 * that FingerprintFactoryTest can use it.
	 */
	static FingerprintFile load(File f) throws Exception {
		FingerprintFile ff = new FingerprintFile(f.getName(), f.length(), f.lastModified(), new DirectoryInfo(f.getParent()));
		FingerprintFactory.loadFingerprints(ff);
		return ff;
	}

	@Test
	public void digestIsTheFilesSha1() throws Exception {
		File f = tmp.newFile("abc.txt");
		Files.write(f.toPath(), "abc".getBytes("US-ASCII"));
		FingerprintFile ff = load(f);
		assertEquals(Status.FILE_OK, ff.getStatus());
		// toString() wraps the hexadecimal digest in parentheses.
		assertEquals("(a9993e364706816aba3e25717850c26c9cd0d89d)", ff.getFingerprints().get("MDFingerprint-sha1").toString());
	}

	@Test
	public void storedColourFingerprintMatchesTheImage() throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				// The red channel reaches at most 234 (39 × 6) and green at most 232 (29 × 8), so
				// no channel spills into the next.
				img.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | 200);
			}
		}
		File f = tmp.newFile("pic.png");
		ImageIO.write(img, "png", f);
		FingerprintFile ff = load(f);
		AbstractFingerprint made = ff.getFingerprints().get("ColorFingerprint-BL-ASP");

		// A second load gives a separate FingerprintFile. The copied array then holds the same
		// data in another object, so the match must reach 100 within 0.001.
		FingerprintFile again = load(f);
		ColorFingerprint stored = new ColorFingerprint(again);
		stored.setFingerprint(made.getFingerprint().clone());
		assertEquals(100f, stored.matches(made), 0.001f);
	}

	/** The audio fingerprint closes the streams it reads, as the other fingerprints do. */
	@Test
	public void audioFileIsClosedAfterItsFingerprint() throws Exception {
		File f = tmp.newFile("mono.wav");
		Scans.notes(f, 1, 0.8, true, 3);
		FingerprintFile ff = load(f);
		// Counts the open descriptors under /proc/self/fd, which only exists on Linux. The count
		// is taken after load and before getFingerprint(), so every stream opened while the
		// fingerprint is computed must be closed by the time it returns.
		int open = new File("/proc/self/fd").list().length;
		ff.getFingerprints().get("FdmfFingerprint-HANN").getFingerprint();
		assertEquals(Status.FILE_OK, ff.getStatus());
		assertEquals(open, new File("/proc/self/fd").list().length);
	}

	/** The anchors of a text are local, so a copy with lines changed keeps most of them. */
	@Test
	public void anchorsSurviveChangedLines() throws Exception {
		List<String> lines = Scans.text(5, 150);
		List<String> changed = new java.util.ArrayList<String>(lines);
		changed.set(75, "a changed line in the middle");
		changed.set(148, "a changed line at the end");
		assertSimilarText(SIF, lines, changed);
	}

	/** The most frequent anchors are kept, so a copy with a third of its lines rewritten is found. */
	@Test
	public void frequentAnchorsSurviveRewrittenLines() throws Exception {
		List<String> lines = Scans.text(5, 150);
		List<String> changed = new java.util.ArrayList<String>(lines);
		List<String> other = Scans.text(8, 150);
		// Replaces every third line, starting at 0, with the line of another seed, which is 50
		// lines out of 150.
		for (int i = 0; i < changed.size(); i += 3) {
			changed.set(i, other.get(i));
		}
		assertSimilarText(SUBSTRING, lines, changed);
	}

	/** Anchors of bytes that are not UTF-8, as in Latin-1 text, read back from the stored fingerprint. */
	@Test
	public void storedSubstringFingerprintMatchesLatin1Text() throws Exception {
		List<String> lines = new java.util.ArrayList<String>();
		for (String line : Scans.text(6, 80)) {
			// é and à are written as single ISO-8859-1 bytes, which do not form valid UTF-8.
			lines.add(line.replace('e', '\u00e9').replace('a', '\u00e0'));
		}
		File f = tmp.newFile("latin1.txt");
		Files.write(f.toPath(), lines, StandardCharsets.ISO_8859_1);
		AbstractFingerprint made = load(f).getFingerprints().get(SUBSTRING);
		SubstringFingerprint stored = new SubstringFingerprint(load(f));
		stored.setFingerprint(made.getFingerprint().clone());
		assertEquals(100f, stored.matches(made), 0.001f);
	}

	/** Letters outside ASCII, and an inserted line that shifts all that follows it. */
	@Test
	public void anchorsSurviveAnInsertedLineInUtf8() throws Exception {
		List<String> lines = new java.util.ArrayList<String>();
		for (String line : Scans.text(6, 80)) {
			// Files.write without a charset writes UTF-8, so each replaced letter becomes two
			// bytes.
			lines.add(line.replace('u', '\u00fc').replace('e', '\u00e9').replace('s', '\u00df').replace('n', '\u00f1'));
		}
		List<String> changed = new java.util.ArrayList<String>(lines);
		// The line inserted at index 3 shifts every later line by one.
		changed.add(3, "eine eingef\u00fcgte Zeile");
		changed.set(50, "una l\u00ednea cambiada");
		assertSimilarText(SIF, lines, changed);
	}

	/** Over 4 MiB the text is read in 2 MiB buffers, and the anchors past each join must survive the shift. */
	@Test
	public void anchorsSurviveAnInsertedLineAcrossBuffers() throws Exception {
		// Ten words of about 3.8 letters each, their spaces, the line number and a newline come to
		// about 54 bytes a line, so 80000 lines make some 4.3 MB.
		List<String> lines = Scans.text(7, 80000);
		List<String> changed = new java.util.ArrayList<String>(lines);
		changed.add(3, "an inserted line near the top");
		changed.set(40000, "a changed line in the middle");
		assertSimilarText(SIF, lines, changed);
	}

	/**
	 * Writes both texts under fixed names, so it can be called only once per test. It passes when
	 * the first fingerprint's match reaches that fingerprint's own threshold, and the failure
	 * message shows the similarity.
	 */
	private void assertSimilarText(String key, List<String> lines, List<String> changed) throws Exception {
		File one = tmp.newFile("one.txt");
		Files.write(one.toPath(), lines);
		File two = tmp.newFile("two.txt");
		Files.write(two.toPath(), changed);
		AbstractFingerprint fp = load(one).getFingerprints().get(key);
		float similarity = fp.matches(load(two).getFingerprints().get(key));
		assertTrue(String.valueOf(similarity), similarity >= fp.getSimilarityThreshhold());
	}
}
