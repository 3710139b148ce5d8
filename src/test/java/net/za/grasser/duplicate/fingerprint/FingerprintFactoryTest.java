/*
 * Writes bytes to a temporary file, loads it through FingerprintTest.load, which runs
 * FingerprintFactory.loadFingerprints, and checks the status that results. It also checks which
 * fingerprint classes each extension gets.
 */
package net.za.grasser.duplicate.fingerprint;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import net.za.grasser.duplicate.compare.Scans;
import net.za.grasser.duplicate.file.Status;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The signature rules of the shipped formats: PNG is checked at an offset, wave audio at the
 * "fmt " chunk wherever it starts.
 */
public class FingerprintFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uses newFile, so each name can only be used once within a test.
	 */
	private Status status(String name, byte[] data) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), data);
		return FingerprintTest.load(f).getStatus();
	}

	/** A RIFF wave header, with an optional chunk before "fmt ", and an empty data chunk. */
	private static byte[] wave(String chunkBefore, int formatTag) {
		// 100 bytes is enough room: 12 for RIFF/WAVE, 12 for the optional chunk, 24 for "fmt " and
		// 8 for "data" make 56. Little-endian order is the order RIFF uses, and copyOf trims the
		// array to the bytes written.
		ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
		if (chunkBefore != null) {
			b.put(chunkBefore.getBytes()).putInt(4).putInt(0);
		}
		// Writes a 16-byte format body: the tag, 2 channels, 44100 Hz, 176400 bytes a second
		// (44100 × 2 channels × 2 bytes), a block of 4 bytes and 16 bits.
		b.put("fmt ".getBytes()).putInt(16).putShort((short) formatTag).putShort((short) 2);
		b.putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16);
		b.put("data".getBytes()).putInt(0);
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	public void signatureAtAnOffset() throws Exception {
		File png = tmp.newFile("real.png");
		Scans.picture(png, 8, 8, false);
		assertEquals(Status.FILE_OK, FingerprintTest.load(png).getStatus());
		assertEquals(Status.FILE_SIGNATURE_MISMATCH, status("fake.png", "GIF89a, not a PNG".getBytes()));
		// Four bytes, shorter than the signature, give FILE_TOO_SHORT rather than a mismatch. Zero
		// bytes give FILE_EMPTY.
		assertEquals(Status.FILE_TOO_SHORT, status("short.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' }));
		assertEquals(Status.FILE_EMPTY, status("empty.png", new byte[0]));
	}

	@Test
	public void signatureAtAStartMarker() throws Exception {
		assertEquals(Status.FILE_OK, status("plain.wav", wave(null, 1)));
		assertEquals(Status.FILE_OK, status("junk.wav", wave("JUNK", 1)));
		// A "fmt " chunk is found after the JUNK chunk, but its tag is not 1, so the check is
		// expected to read the format tag too.
		assertEquals(Status.FILE_SIGNATURE_MISMATCH, status("mp3.wav", wave("JUNK", 0x55)));
		byte[] noFormat = wave(null, 1);
		// With no chunk before it, "fmt " starts at byte 12 (RIFF, size, WAVE), so this turns it
		// into "xmt ".
		noFormat[12] = 'x';
		assertEquals(Status.FILE_SIGNATURE_MISMATCH, status("nofmt.wav", noFormat));
	}

	@Test
	public void fingerprintersOfAnExtension() {
		// Accepts either a "*." mask or a bare extension. MDFingerprint always comes first, and an
		// unknown extension gets only that one.
		assertEquals(Arrays.asList(MDFingerprint.class, ColorFingerprint.class), FingerprintFactory.getFingerprintTypes("*.jpg"));
		assertEquals(Arrays.asList(MDFingerprint.class, FdmfFingerprint.class), FingerprintFactory.getFingerprintTypes("wav"));
		assertEquals(Arrays.asList(MDFingerprint.class), FingerprintFactory.getFingerprintTypes("xyz"));
	}

	@Test
	public void unknownExtensionGetsTheDigestAndNoStatus() throws Exception {
		File f = tmp.newFile("data.xyz");
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		// The fingerprint key is the class name, a dash and the algorithm. An unknown extension
		// still gets its digest, but its status stays FILE_UNKNOWN.
		assertEquals(Arrays.asList("MDFingerprint-sha1"), Arrays.asList(FingerprintTest.load(f).getFingerprints().keySet().toArray()));
		assertEquals(Status.FILE_UNKNOWN, FingerprintTest.load(f).getStatus());
	}
}
