/*
 * Checks how a file mask becomes an anchored regular expression, and how the filter accepts names
 * in a folder: case is ignored, names starting with a dot are refused and folders pass. A
 * precompiled Pattern is used exactly as given.
 */
package net.za.grasser.duplicate.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WildcardFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void masksBecomeRegularExpressions() {
		// '*' becomes ".*", '?' becomes '.', a dot is escaped, and ^ and $ anchor the whole name.
		assertEquals("^.*\\.txt$", WildcardFilter.createRegEx("*.txt"));
		assertEquals("^a.\\.c$", WildcardFilter.createRegEx("a?.c"));
	}

	@Test
	public void masksIgnoreCaseAndDotFilesButPassFolders() throws Exception {
		File dir = tmp.getRoot();
		tmp.newFolder("sub");
		WildcardFilter filter = new WildcardFilter("*.txt");
		// "Notes.TXT" passes because case is ignored. The $ anchor refuses "notes.txt.bak", and a
		// name starting with a dot is refused even when it matches. A folder name passes whatever
		// the mask.
		assertTrue(filter.accept(dir, "Notes.TXT"));
		assertFalse(filter.accept(dir, "notes.txt.bak"));
		assertFalse(filter.accept(dir, ".hidden.txt"));
		assertTrue(filter.accept(dir, "sub"));
		assertTrue(new WildcardFilter("n?tes.*").accept(dir, "notes.doc"));
	}

	@Test
	public void regularExpressionsAreUsedAsGiven() {
		// No case-insensitive flag is added to a given Pattern, so "AAA.log" fails.
		WildcardFilter filter = new WildcardFilter(Pattern.compile("a+\\.log"));
		assertTrue(filter.accept(tmp.getRoot(), "aaa.log"));
		assertFalse(filter.accept(tmp.getRoot(), "AAA.log"));
	}
}
