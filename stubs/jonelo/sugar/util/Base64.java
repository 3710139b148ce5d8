/*
 * Stand-in for jonelo.sugar.util.Base64 from jacksum 1.x, which no package registry serves. The
 * two members that the program calls, handed on to java.util.Base64.
 */
package jonelo.sugar.util;

public class Base64 {
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
