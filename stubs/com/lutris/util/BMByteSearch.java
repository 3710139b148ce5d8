/*
 * Stand-in for the Enhydra Boyer-Moore byte search (com.lutris.util.BMByteSearch), which no package
 * registry serves. Written from the program's one caller: a Boyer-Moore-Horspool search for a fixed
 * pattern.
 */
package com.lutris.util;

public class BMByteSearch {
	private final byte[] pattern;
	private final int[] skip = new int[256];

	public BMByteSearch(byte[] pPattern) {
		this.pattern = pPattern;
		java.util.Arrays.fill(this.skip, pPattern.length);
		for (int i = 0; i < pPattern.length - 1; i++) {
			this.skip[pPattern[i] & 0xff] = pPattern.length - 1 - i;
		}
	}

	/**
	 * @return the index in buffer of the first match that starts inside [offset, offset + length),
	 *         or -1 when there is none
	 */
	public int search(byte[] buffer, int offset, int length) {
		int last = this.pattern.length - 1;
		int end = Math.min(offset + length, buffer.length - last);
		for (int i = offset; i < end; i += this.skip[buffer[i + last] & 0xff]) {
			int j = last;
			while (j >= 0 && buffer[i + j] == this.pattern[j]) {
				j--;
			}
			if (j < 0) {
				return i;
			}
		}
		return -1;
	}
}
