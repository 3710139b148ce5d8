package net.za.grasser.duplicate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the program, read once from an INI-style file: "[section]" lines, each followed
 * by "key = value" lines, where a list value is comma separated and a line starting with '#' or ';'
 * is a comment. A section is the name of the class that reads it, or a format's name. The file
 * duplicate.ini in the working directory is read when it is there, else the default shipped in the
 * jar.
 */
public final class Configure {
	/**
	 * The file is looked up relative to the working directory first, then at the root of the
	 * classpath.
	 */
	public static final String FILE = "duplicate.ini";

	private static Map<String, Map<String, String>> sections = null;

	private Configure() {
	}

	/**
	 * Reads the settings the first time it is called; later calls do nothing.
	 */
	public static synchronized void load() {
		if (sections != null) {
			return;
		}
		// The map is set before anything is read, so a missing or unreadable file is not retried
		// on a later call; every lookup then falls back to its default.
		sections = new HashMap<String, Map<String, String>>();
		try {
			File f = new File(FILE);
			// A file in the working directory wins over the one in the jar. getResourceAsStream
			// gives null when the jar has none, which leaves every section empty.
			InputStream in = f.isFile() ? new FileInputStream(f) : Configure.class.getResourceAsStream('/' + FILE);
			if (in == null) {
				return;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				Map<String, String> section = null;
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					line = line.trim();
					// A comment marker counts only as the first character after trimming; a '#'
					// later in a line stays part of the value.
					if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == ';') {
						continue;
					}
					if (line.charAt(0) == '[' && line.endsWith("]")) {
						String name = line.substring(1, line.length() - 1).trim();
						// A section header that appears twice adds to the earlier section, and a
						// repeated key keeps the last value.
						section = sections.get(name);
						if (section == null) {
							section = new HashMap<String, String>();
							sections.put(name, section);
						}
					} else if (section != null && line.indexOf('=') > 0) {
						// Lines before the first header are dropped, and so is a line whose '='
						// comes first. The key ends at the first '=', so "a = b=c" gives key "a"
						// with value "b=c".
						section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			// no settings: every caller keeps its default
			System.err.println(e);
		}
	}

	public static synchronized String getProperty(String pKey, String pDefault, String pSection) {
		load();
		Map<String, String> section = sections.get(pSection);
		String value = section == null ? null : section.get(pKey);
		return value == null ? pDefault : value;
	}

	public static boolean getBooleanProperty(String pKey, boolean pDefault, String pSection) {
		String value = getProperty(pKey, null, pSection);
		// parseBoolean gives true only for "true" in any case; any other set text gives false, not
		// pDefault.
		return value == null ? pDefault : Boolean.parseBoolean(value);
	}

	public static int getIntProperty(String pKey, int pDefault, String pSection) {
		String value = getProperty(pKey, null, pSection);
		// A set value that is not an integer throws NumberFormatException rather than giving
		// pDefault.
		return value == null ? pDefault : Integer.parseInt(value);
	}

	public static double getDoubleProperty(String pKey, double pDefault, String pSection) {
		String value = getProperty(pKey, null, pSection);
		return value == null ? pDefault : Double.parseDouble(value);
	}

	/**
	 * @return the comma separated items of the value, each trimmed, or pDefault when the key is not
	 *         set
	 */
	public static String[] getArray(String pKey, String[] pDefault, String pSection) {
		String value = getProperty(pKey, null, pSection);
		// " a , b,c " gives {"a", "b", "c"}; an empty value gives one empty item, not an empty
		// array.
		return value == null ? pDefault : value.trim().split("\\s*,\\s*");
	}
}
