package net.za.grasser.duplicate.persist;

import java.io.File;
import java.util.List;

import net.za.grasser.duplicate.file.FingerprintFile;

/**
 * Keeps files, their fingerprints, details and similarities between runs.
 */
public interface Database {
	/**
	 * False when no connection is made; MainWindow still opens and only reports this in its
	 * status.
	 */
	boolean connect();

	void close();

	boolean isConnected();

	/** Fills the stored id, status and fingerprints into the file; false when it is not stored. */
	boolean get(FingerprintFile pFf);

	void put(FingerprintFile pFf);

	boolean getInfo(FingerprintFile pFf);

	void putInfo(FingerprintFile pFf);

	List<CompareStatus> getSimilarity(FingerprintFile pFf1, FingerprintFile pFf2);

	/**
	 * Takes the list that getSimilarity returns for a pair, with the similarities filled in.
	 */
	void putSimilarity(List<CompareStatus> pStatus);

	void setNotDuplicate(FingerprintFile pFf1, FingerprintFile pFf2);

	boolean isNotDuplicate(FingerprintFile pFf1, FingerprintFile pFf2);

	void move(FingerprintFile pFf, File pPath);

	void delete(FingerprintFile pFf);

	String getName();

	String getVersion();
}
