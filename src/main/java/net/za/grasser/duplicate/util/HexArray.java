package net.za.grasser.duplicate.util;

/**
 * Conversions between byte arrays, hex text and packed int arrays.
 */
public final class HexArray {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private HexArray() {
	}

	/**
	 * @param pBytes bytes to show
	 * @return two lower case hex digits per byte, e.g. {0x0a, 0xff} gives "0aff"
	 */
	public static String makeString(final byte[] pBytes) {
		final StringBuilder sb = new StringBuilder(pBytes.length << 1);
		for (final byte b : pBytes) {
			// The mask undoes sign extension. The byte 0xff is -1, -1 >> 4 is still -1, and & 0xf
			// gives 15, so it shows as "ff".
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * @param pHex hex text, two digits per byte
	 * @return the bytes that makeString would show as pHex
	 */
	public static byte[] makeBytes(final String pHex) {
		// With an odd length the last digit is ignored, so "abc" gives one byte. A digit that is
		// not hex throws NumberFormatException.
		final byte[] ret = new byte[pHex.length() >> 1];
		for (int i = 0; i < ret.length; i++) {
			// The text is parsed as an int and then cast, so "ff" becomes the byte -1.
			ret[i] = (byte) Integer.parseInt(pHex.substring(i << 1, (i << 1) + 2), 16);
		}
		return ret;
	}

	/**
	 * Packs bytes into ints, most significant byte first.
	 * @param src source bytes
	 * @param off first byte to read
	 * @param len number of bytes to read
	 * @param dest array to fill, or null for a new one of len / bytesPerInt ints
	 * @param destOff first int to write
	 * @param bytesPerInt bytes that make up one int
	 * @return dest
	 */
	public static int[] makeInts(final byte[] src, final int off, final int len, final int[] dest, final int destOff,
			final int bytesPerInt) {
		// Trailing bytes that do not fill a whole int are skipped. For example, len 10 with 3
		// bytes per int gives 3 ints and leaves 1 byte unread.
		final int count = len / bytesPerInt;
		// A new array has destOff + count slots, and the slots before destOff stay 0.
		final int[] ret = dest == null ? new int[destOff + count] : dest;
		for (int i = 0; i < count; i++) {
			int v = 0;
			for (int j = 0; j < bytesPerInt; j++) {
				// & 0xff keeps a negative byte from filling the high bits. {0x01, 0x80} with 2
				// bytes per int gives 0x0180 = 384; with more than 4 bytes per int the first bytes
				// are shifted out.
				v = (v << 8) | (src[off + i * bytesPerInt + j] & 0xff);
			}
			ret[destOff + i] = v;
		}
		return ret;
	}

	/**
	 * Unpacks ints into bytes, most significant byte first, keeping the low bytesPerInt bytes of
	 * each int.
	 * @param src source ints
	 * @param off first int to read
	 * @param len number of ints to read
	 * @param dest array to fill
	 * @param destOff first byte to write
	 * @param bytesPerInt bytes written per int
	 * @return dest
	 */
	public static byte[] makeBytes(final int[] src, final int off, final int len, final byte[] dest, final int destOff,
			final int bytesPerInt) {
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < bytesPerInt; j++) {
				// The shift takes 8 * (bytesPerInt - 1 - j) bits, so 0x0180 with 2 bytes per int
				// writes 0x01 then 0x80. dest must hold destOff + len * bytesPerInt bytes.
				dest[destOff + i * bytesPerInt + j] = (byte) (src[off + i] >> ((bytesPerInt - 1 - j) << 3));
			}
		}
		return dest;
	}
}
