/*
 * Stand-in for jonelo.jacksum.JacksumAPI from jacksum 1.x, which no package registry serves. The
 * members that the program calls, handed on to java.security.MessageDigest.
 */
package jonelo.jacksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import jonelo.jacksum.algorithm.AbstractChecksum;

public class JacksumAPI {
	/** The names this stand-in knows, each with the MessageDigest algorithm behind it. */
	private static final String[][] ALGORITHMS = { { "md5", "MD5" }, { "sha1", "SHA-1" }, { "sha256", "SHA-256" },
			{ "sha384", "SHA-384" }, { "sha512", "SHA-512" } };

	/**
	 * Only these five names work here. Jacksum itself also has crc32 and adler32.
	 */
	public static AbstractChecksum getChecksumInstance(String name) throws NoSuchAlgorithmException {
		String algorithm = getAvailableAlgorithms().get(name.toLowerCase());
		if (algorithm == null) {
			throw new NoSuchAlgorithmException(name);
		}
		return new AbstractChecksum(MessageDigest.getInstance(algorithm));
	}

	/**
	 * @return the known names, each with a description
	 */
	public static Map<String, String> getAvailableAlgorithms() {
		Map<String, String> map = new TreeMap<String, String>();
		for (String[] a : ALGORITHMS) {
			map.put(a[0], a[1]);
		}
		return map;
	}
}
