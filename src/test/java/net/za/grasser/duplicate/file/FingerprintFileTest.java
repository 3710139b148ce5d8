/*
 * Checks how folders and files build their paths and keys, how an extension is taken from a name,
 * and how toString() prints a file with its tree of duplicates and its status.
 */
package net.za.grasser.duplicate.file;

import static org.junit.Assert.assertEquals;

import java.io.File;

import net.za.grasser.duplicate.util.Strings;

import org.junit.Test;

public class FingerprintFileTest {
	/**
	 * Sets the parent after construction, so the parent path is joined onto the name, always
	 * ending in a separator. A parent of just the separator gives "/tmp/" with no doubled
	 * separator.
	 */
	private static DirectoryInfo dir(String parent, String name) {
		DirectoryInfo d = new DirectoryInfo(name);
		d.setParent(new DirectoryInfo(parent));
		return d;
	}

	@Test
	public void pathsKeysAndExtensions() {
		String s = File.separator;
		assertEquals(s + "home" + s + "docs" + s, dir(s + "home", "docs").getPath());
		assertEquals(s + "tmp" + s, dir(s, "tmp").getPath());
		FingerprintFile ff = new FingerprintFile("a.txt", 120, 1000, dir(s + "home", "docs"));
		assertEquals(s + "home" + s + "docs" + s + "a.txt", ff.getPath());
		// The key is the path, then "-l" and the length (120), then "m" and the last-modified time
		// (1000).
		assertEquals(s + "home" + s + "docs" + s + "a.txt-l120m1000", ff.getKey());
		// Takes the text after the last dot and lower-cases it, so "GZ" becomes "gz". A name with
		// no dot gives "".
		assertEquals("gz", new FingerprintFile("archive.tar.GZ", 1, 1, ff.getParent()).getExtension());
		assertEquals("", new FingerprintFile("README", 1, 1, ff.getParent()).getExtension());
	}

	@Test
	public void reportShowsTheTreeOfDuplicates() {
		DirectoryInfo d = new DirectoryInfo("/d/");
		FingerprintFile root = new FingerprintFile("a", 1, 1, d);
		root.setStatus(Status.FILE_OK);
		FingerprintFile b = new FingerprintFile("b", 1, 1, d);
		FingerprintFile c = new FingerprintFile("c", 1, 1, d);
		FingerprintFile e = new FingerprintFile("e", 1, 1, d);
		b.setSimilarity(100);
		c.setSimilarity(95.5f);
		e.setSimilarity(90);
		root.addDuplicate(b);
		b.addDuplicate(c);
		root.addDuplicate(e);
		String ls = Strings.LS;
		// Each deeper level adds three spaces before " + ", so c, which sits under b, gets four
		// spaces. Similarity is printed with one decimal and a percent sign.
		assertEquals("/d/a" + ls + " + /d/b (100.0%)" + ls + "    + /d/c (95.5%)" + ls + " + /d/e (90.0%)" + ls,
				root.toString());
		// Each duplicate points back to the file it was added to, so c leads to b and b leads to
		// the root.
		assertEquals(root, c.getCompared().getCompared());

		FingerprintFile empty = new FingerprintFile("f", 0, 1, d);
		empty.setStatus(Status.FILE_EMPTY);
		// The FILE_OK root printed no status, while a FILE_EMPTY file prints its status and code
		// in brackets.
		assertEquals("/d/f [FILE_EMPTY (6)]", empty.toString());
	}
}
