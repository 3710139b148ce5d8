package net.za.grasser.duplicate.persist;

import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;

/**
 * The similarity of two fingerprints. -2 means it was not read from the database, -1 that the
 * pair is marked as not duplicate.
 */
public class CompareStatus {
	private final AbstractFingerprint fingerprint1;
	private final AbstractFingerprint fingerprint2;
	/**
	 * Stays at -2, meaning not read from the database, until setSimilarity is called; -1 marks a
	 * pair as not duplicate.
	 */
	private float similarity = -2.0F;

	public CompareStatus(AbstractFingerprint pFingerprint1, AbstractFingerprint pFingerprint2) {
		this.fingerprint1 = pFingerprint1;
		this.fingerprint2 = pFingerprint2;
	}

	public AbstractFingerprint getFingerprint1() {
		return this.fingerprint1;
	}

	public AbstractFingerprint getFingerprint2() {
		return this.fingerprint2;
	}

	public float getSimilarity() {
		return this.similarity;
	}

	public void setSimilarity(float pSimilarity) {
		this.similarity = pSimilarity;
	}
}
