/*
 * Tests SQLDatabase against the live database named by the settings, through one static Database
 * shared by every test, which connects once before the tests and closes after them. Each test
 * builds files in a TemporaryFolder and scans them with Scans.scan, which fills the database. It
 * then checks the stored rows through the Database methods, or reads and changes them directly
 * over a separate JDBC connection built from the same settings. A second scan then shows whether
 * the stored values are read back.
 */
package net.za.grasser.duplicate.persist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.compare.Comparer;
import net.za.grasser.duplicate.compare.Scans;
import net.za.grasser.duplicate.file.DirectoryInfo;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.fingerprint.FingerprintFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQLDatabase on the running MariaDB that the settings name.
 */
public class SQLDatabaseTest {
	/**
	 * Key of the colour fingerprint whose stored ids let the first test find the pair's duplicate
	 * row.
	 */
	private static final String COLOUR = "ColorFingerprint-BL-ASP";
	private static final Database db = DatabaseFactory.getDatabase();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void connect() {
		// Every test needs a live connection, so the message names the url of the server that
		// could not be reached.
		assertTrue("connected to " + setting("url"), db.connect());
	}

	@AfterClass
	public static void close() {
		db.close();
	}

	private static String setting(String key) {
		// Reads the key from the settings kept under SQLDatabase's class name, so the direct JDBC
		// checks reach the same database.
		return Configure.getProperty(key, null, SQLDatabase.class.getName());
	}

	private static Connection jdbc() throws Exception {
		// The caller owns and must close this connection; it goes past db so tests can read or
		// change tables directly.
		return DriverManager.getConnection(setting("url"), setting("user"), setting("password"));
	}

	/**
	 * The query must have exactly two placeholders, and both are bound to id; the result is the
	 * first column of the first row, which a COUNT(*) always has.
	 */
	private static int count(String sql, long id) throws Exception {
		try (Connection c = jdbc(); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setLong(1, id);
			ps.setLong(2, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static FingerprintFile load(File f) throws Exception {
		// Built from name, length, modification time and parent directory only, so its id stays
		// unset until a db lookup fills it.
		FingerprintFile ff = new FingerprintFile(f.getName(), f.length(), f.lastModified(), new DirectoryInfo(f.getParent()));
		FingerprintFactory.loadFingerprints(ff);
		return ff;
	}

	private File copies() throws Exception {
		byte[] data = "stored in the database\n".getBytes("US-ASCII");
		// Identical bytes in two different folders, so one scan reports them as a single duplicate
		// pair.
		Files.write(tmp.newFolder("a").toPath().resolve("one.bin"), data);
		Files.write(tmp.newFolder("b").toPath().resolve("two.bin"), data);
		return tmp.getRoot();
	}

	@Test
	public void secondScanReadsTheStoredSimilarity() throws Exception {
		Scans.picture(new File(tmp.getRoot(), "pic.png"), 200, 150, false);
		Scans.picture(new File(tmp.getRoot(), "small.png"), 100, 75, false);
		Comparer c = Scans.scan("*", tmp.getRoot());
		FingerprintFile root = c.getDuplicates().get(0);
		FingerprintFile dup = root.getDuplicates().get(0);
		long id1 = root.getFingerprints().get(COLOUR).getId();
		long id2 = dup.getFingerprints().get(COLOUR).getId();
		// The IN lists match the pair whichever id was stored as fingerprintid1, and the update
		// must change exactly one row.
		try (Connection con = jdbc(); PreparedStatement ps = con.prepareStatement(
				"UPDATE duplicate SET similarity = ? WHERE fingerprintid1 IN (?, ?) AND fingerprintid2 IN (?, ?)")) {
			ps.setDouble(1, 97.25);
			ps.setLong(2, id1);
			ps.setLong(3, id2);
			ps.setLong(4, id1);
			ps.setLong(5, id2);
			assertEquals(1, ps.executeUpdate());
		}

		c = Scans.scan("*", tmp.getRoot());
		// Scans.picture drew pic.png at 200x150 and small.png at 100x75, and the second scan still
		// groups them together.
		assertEquals("pic.png+small.png", Scans.group(c));
		// The rescan reports the 97.25 written by hand, so the similarity is read from the stored
		// row and not worked out again.
		assertEquals(97.25f, c.getDuplicates().get(0).getDuplicates().get(0).getSimilarity(), 0.001f);
	}

	@Test
	public void pairMarkedNotDuplicateStaysApart() throws Exception {
		Comparer c = Scans.scan("*", copies());
		FingerprintFile root = c.getDuplicates().get(0);
		FingerprintFile dup = root.getDuplicates().get(0);
		assertFalse(db.isNotDuplicate(root, dup));
		db.setNotDuplicate(root, dup);
		assertTrue(db.isNotDuplicate(root, dup));

		// Once the pair is marked, a fresh scan of the same folders finds no duplicates at all.
		c = Scans.scan("*", tmp.getRoot());
		assertEquals(0, c.getDuplicates().size());
	}

	@Test
	public void putThenGetGivesTheFileBack() throws Exception {
		File f = tmp.newFile("notes.txt");
		Files.write(f.toPath(), Scans.text(4, 40));
		FingerprintFile ff = load(f);
		for (AbstractFingerprint af : ff.getFingerprints().values()) {
			af.addInfo();
		}
		db.put(ff);
		db.putInfo(ff);
		// put must give the file a positive id.
		assertTrue(ff.getId() > 0);

		FingerprintFile again = load(f);
		// unknown.txt was never stored, so there is no info to find for it.
		assertFalse(db.getInfo(load(tmp.newFile("unknown.txt"))));
		// A fresh load of the same file gets its id, status and fingerprint bytes back from the
		// database.
		assertTrue(db.get(again));
		assertEquals(ff.getId(), again.getId());
		assertEquals(ff.getStatus(), again.getStatus());
		for (String key : ff.getFingerprints().keySet()) {
			assertArrayEquals(key, ff.getFingerprints().get(key).getFingerprint(), again.getFingerprints().get(key).getFingerprint());
		}
		assertTrue(db.getInfo(again));
		assertEquals(ff.getInfo(), again.getInfo());
	}

	@Test
	public void moveAndDeleteKeepTheStoredFileInStep() throws Exception {
		Comparer c = Scans.scan("*", copies());
		FingerprintFile root = c.getDuplicates().get(0);
		FingerprintFile dup = root.getDuplicates().get(0);
		long id = dup.getId();
		File from = new File(dup.getPath());
		File to = new File(tmp.getRoot(), "moved.bin");
		assertTrue(from.renameTo(to));
		// The file is renamed on disk first, and move then updates both the object's path and the
		// stored path.
		db.move(dup, to);
		assertEquals(to.getPath(), dup.getPath());
		FingerprintFile moved = load(to);
		assertTrue(db.get(moved));
		assertEquals(id, moved.getId());
		// A new empty file given the old name sits in a different folder and is unknown to the
		// database.
		assertFalse(db.get(load(tmp.newFile(from.getName()))));

		// The id of the partner's sha1 fingerprint is read before the delete, so the duplicate
		// rows that linked it to the deleted file can be checked afterwards.
		long fingerprint = root.getFingerprints().get("MDFingerprint-sha1").getId();
		assertTrue(to.delete());
		db.delete(moved);
		assertFalse(db.get(load(tmp.newFile("moved.bin"))));
		// count binds the same id to both placeholders, so the OR simply tests that one id.
		assertEquals(0, count("SELECT COUNT(*) FROM fingerprint WHERE filenameid = ? OR filenameid = ?", id));
		assertEquals(0, count("SELECT COUNT(*) FROM duplicate WHERE fingerprintid1 = ? OR fingerprintid2 = ?", fingerprint));
	}

	@Test
	public void reconnectCreatesOnlyMissingTables() throws Exception {
		Comparer c = Scans.scan("*", copies());
		long id = c.getDuplicates().get(0).getId();
		try (Connection con = jdbc()) {
			// Only the duplicate table is dropped, so the reconnect must recreate it and keep the
			// filename rows.
			con.createStatement().executeUpdate("DROP TABLE duplicate");
		}
		db.close();
		assertFalse(db.isConnected());
		assertTrue(db.connect());
		// The filename row written before the drop is still there after connect.
		assertEquals(1, count("SELECT COUNT(*) FROM filename WHERE filenameid = ? OR filenameid = ?", id));

		c = Scans.scan("*", tmp.getRoot());
		FingerprintFile root = c.getDuplicates().get(0);
		List<CompareStatus> stored = db.getSimilarity(root, root.getDuplicates().get(0));
		assertEquals(1, stored.size());
		// After the rescan the identical copies have exactly one stored similarity row, at 100.
		assertEquals(100f, stored.get(0).getSimilarity(), 0f);
	}
}
