/*
 * Checks Resource.getString templates against a small in-memory bundle. text looks up the key
 * "ResourceTest.<id>" and fills it with numbered values. A template can hold numbered values,
 * conditions that compare against numbers or strings and can be nested, and names of other bundle
 * keys. A value or text that is missing shows up as its name between exclamation marks.
 */
package net.za.grasser.duplicate.util.res;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Resource's templates: numbered values, conditions, bundle keys and missing texts.
 */
public class ResourceTest {
	/**
	 * The keys are the test class's simple name, a dot and the id that text passes in.
	 */
	private static final ResourceBundle BUNDLE = new ListResourceBundle() {
		@Override
		protected Object[][] getContents() {
			return new Object[][] { { "ResourceTest.1", "{0} of {1}" }, { "ResourceTest.2", "{{0}==1?one file:{0} files}" },
					{ "ResourceTest.3", "{{0}>=10?many:{{0}<3?few:some}}" }, { "ResourceTest.4", "say {word}" }, { "word", "hello" },
					{ "ResourceTest.5", "{{0}==abc?yes:no}" }, { "ResourceTest.6", "{0} and {5}" },
					{ "ResourceTest.7", "{{0}?yes:no}" } };
		}
	};

	private static String text(int id, Object... values) {
		return Resource.getString(BUNDLE, ResourceTest.class, id, Arrays.asList(values));
	}

	@Test
	public void numberedValues() {
		assertEquals("a of b", text(1, "a", "b"));
		// Only one value is given, so {5} has nothing to fill it and is shown as !5!.
		assertEquals("x and !5!", text(6, "x"));
	}

	@Test
	public void conditions() {
		// With 1, {0}==1 holds and gives "one file"; with 3 it fails, and the else branch fills in
		// the number to give "3 files".
		assertEquals("one file", text(2, 1));
		assertEquals("3 files", text(2, 3));
		// 12>=10 gives many; 1 fails >=10 but passes <3 and gives few; 5 fails both and gives
		// some.
		assertEquals("many", text(3, 12));
		assertEquals("few", text(3, 1));
		assertEquals("some", text(3, 5));
		assertEquals("yes", text(5, "abc"));
		assertEquals("no", text(5, "abd"));
		// A bare {0} condition takes "true" as true and the empty string as false.
		assertEquals("yes", text(7, "true"));
		assertEquals("no", text(7, ""));
	}

	@Test
	public void keysAndMissingTexts() {
		// {word} is not a number, so it is filled from the bundle's "word" entry.
		assertEquals("say hello", text(4));
		// There is no entry for id 9, so the key itself comes back between exclamation marks, with
		// or without a list of values.
		assertEquals("!ResourceTest.9!", Resource.getString(BUNDLE, ResourceTest.class, 9));
		assertEquals("!ResourceTest.9!", Resource.getString(BUNDLE, ResourceTest.class, 9, Collections.emptyList()));
	}
}
