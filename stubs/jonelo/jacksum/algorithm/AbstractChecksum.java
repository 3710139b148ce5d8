/*
 * Stand-in for jonelo.jacksum.algorithm.AbstractChecksum from jacksum 1.x, which no package
 * registry serves. The members that the program calls, over a java.security.MessageDigest.
 */
package jonelo.jacksum.algorithm;

import java.security.MessageDigest;

public class AbstractChecksum {
	private static final String CHECKSUM = "#CHECKSUM";

	private final MessageDigest digest;

	public AbstractChecksum(MessageDigest pDigest) {
		this.digest = pDigest;
	}

	/** Only "hex" is known, and it is what format always gives. */
	public void setEncoding(String encoding) {
	}

	public void reset() {
		this.digest.reset();
	}

	public void update(byte[] buffer, int offset, int length) {
		this.digest.update(buffer, offset, length);
	}

	/**
	 * @return the format with "#CHECKSUM" replaced by the digest in lower case hex
	 */
	public String format(String format) {
		StringBuilder sb = new StringBuilder();
		for (byte b : this.digest.digest()) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return format.replace(CHECKSUM, sb.toString());
	}
}
