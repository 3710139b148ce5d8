package net.za.grasser.duplicate.util;

/**
 * Shared string constants, so that the same literals are not created all over the code.
 */
public final class Strings {
	/**
	 * Constants only; the private constructor below keeps the class from being instantiated.
	 */
	public static final String DOT = ".";
	public static final String EQ = "=";
	public static final String EXCLAMATION = "!";
	public static final String GT = ">";
	public static final String LT = "<";
	/** The line separator of this platform. */
	public static final String LS = System.getProperty("line.separator");
	public static final String PERCENT = "%";
	public static final String QMARK = "?";
	public static final String SLASH = "/";
	public static final String STAR = "*";
	public static final String ZERO = "0";

	private Strings() {
	}
}
