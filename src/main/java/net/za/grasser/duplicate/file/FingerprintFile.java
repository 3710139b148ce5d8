package net.za.grasser.duplicate.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.util.Strings;
import net.za.grasser.duplicate.util.res.Debug;

import org.apache.log4j.Logger;

/**
 * An file object to uniquely identify it.
 * 
 */
public class FingerprintFile implements Comparable<FingerprintFile> {

	private static final String DASH_L = "-l";
	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(FingerprintFile.class);

	/** The file name (in the same directory as the parent) */
	private String name;

	/** Length of the file in bytes */
	private long length;

	/** File last modified date */
	private long lastModified;

	/** Parent directory */
	private DirectoryInfo parent;

	/** The status of the file (e.g. ok, corrupt etc.) */
	private Status status = Status.FILE_UNKNOWN;

	/** Attached fingerprints from the different algorithms runs. */
	private Map<String, AbstractFingerprint> fingerprints = null;

	/** The relation of this file compared against other files */
	private float similarity = 0.0f;

	/**
	 * A list of other file instances that are duplicates of this file
	 */
	private ArrayList<FingerprintFile> duplicates = null;

	/**
	 * Used for reporting, indicating the parent / root file on the last
	 * comparison match
	 */
	private FingerprintFile compared = null;

	/** Additional information. */
	private Map<String, String> info = null;

	/**
	 * Unique identifier. -1 means it has not been set yet.
	 */
	private long id = -1;

	/**
	 * @param pName
	 *            file name
	 * @param pLength
	 *            length in bytes
	 * @param pLastMod
	 *            file modified date
	 * @param pParent
	 *            parent directory
	 */
	public FingerprintFile(final String pName, final long pLength, final long pLastMod, final DirectoryInfo pParent) {
		this.name = pName;
		this.length = pLength;
		this.lastModified = pLastMod;
		this.parent = pParent;
	}

	/**
	 * @return the file name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param pName
	 *            file name
	 */
	public void setName(final String pName) {
		this.name = pName;
	}

	/**
	 * @return last modified data of the file
	 */
	public long getLastModified() {
		return this.lastModified;
	}

	/**
	 * @param pLastModified
	 *            last modified date
	 */
	public void setLastModified(final long pLastModified) {
		this.lastModified = pLastModified;
	}

	/**
	 * @return length of the file in bytes
	 */
	public long getLength() {
		return this.length;
	}

	/**
	 * @param pLength
	 *            length in bytes
	 */
	public void setLength(final long pLength) {
		this.length = pLength;
	}

	/**
	 * @return parent directory of this file object
	 */
	public DirectoryInfo getParent() {
		return this.parent;
	}

	/**
	 * @param pParent
	 *            parent
	 */
	public void setParent(final DirectoryInfo pParent) {
		this.parent = pParent;
	}

	/**
	 * Full path of the file, including the parent directory(ies)
	 * 
	 * @return the full path of the file
	 */
	public String getPath() {
		// Relies on the parent path ending in a separator, which DirectoryInfo.getPath guarantees.
		return this.parent.getPath() + getName();
	}

	/**
	 * @return the status of this file
	 */
	public Status getStatus() {
		return this.status;
	}

	/**
	 * @param pStatus
	 *            label for the current status of this file
	 */
	public void setStatus(final Status pStatus) {
		this.status = pStatus;
	}

	/**
	 * Adds an algorithm result (or fingerprint) to this file instance
	 * 
	 * @param fp
	 *            Fingerprint object, containing all the algorithm status and
	 *            data
	 */
	public void addFingerprint(final AbstractFingerprint fp) {
		if (this.fingerprints == null) {
			this.fingerprints = new HashMap<String, AbstractFingerprint>();
		}
		// One fingerprint per algorithm class name; adding a second from the same class replaces
		// the first.
		this.fingerprints.put(fp.getClassName(), fp);
	}

	/**
	 * Log the result
	 */
	public void logFileStatus() {
		if (this.status != Status.FILE_OK) {
			List<String> replace = new ArrayList<String>();
			replace.add(getPath());
			// The status value doubles as the message number for the log text.
			log.warn(Debug.getString(FingerprintFile.class, this.status.getValue(), replace));
		}
	}

	/**
	 * Gets the fingerprints (or algorithm results) attached to this file
	 * instance.
	 * 
	 * @return a map containing the fingerprint results.
	 */
	public Map<String, AbstractFingerprint> getFingerprints() {
		// Null until the first fingerprint is added.
		return this.fingerprints;
	}

	/**
	 * @return Returns the similarity index.
	 */
	public float getSimilarity() {
		return this.similarity;
	}

	/**
	 * @param pSimilarity The similarity to set.
	 */
	public void setSimilarity(final float pSimilarity) {
		this.similarity = pSimilarity;
	}

	/**
	 * Adds a duplicate reference to this file instance
	 * 
	 * @param fi
	 *            the duplicate object
	 */
	public void addDuplicate(final FingerprintFile fi) {
		if (this.duplicates == null) {
			this.duplicates = new ArrayList<FingerprintFile>(1);
		}
		this.duplicates.add(fi);
		// Links the duplicate back to this file so reports can show which file it matched.
		fi.compared = this;
	}

	/**
	 * Gets the list of duplicates for this file
	 * 
	 * @return the list of duplicates
	 */
	public List<FingerprintFile> getDuplicates() {
		// Null until a duplicate is added.
		return this.duplicates;
	}

	/**
	 * Recursively adds the file (and all subsequent duplicates) to the
	 * StringBuffer.
	 * 
	 * @param sb
	 *            StringBuffer to add the child lists to
	 * @param pFile
	 *            File object to display
	 * @param pLevel
	 *            indent value for formatting and display the parent / child
	 *            tree
	 * @param hasSiblings
	 *            Are there sibling's for this file (used when displaying the
	 *            tree structure)
	 * @return the populated StringBuffer for chaining common method calls.
	 */
	private static StringBuffer recursDuplicates(final StringBuffer sb, final FingerprintFile pFile, final int pLevel,
			final boolean hasSiblings) {
		// Each level above the direct parent adds three characters: " | " when siblings follow,
		// three spaces otherwise.
		for (int i = 0; i < (pLevel - 1); i++) {
			if (hasSiblings) {
				sb.append(' ').append('|').append(' ');
			} else {
				sb.append(' ').append(' ').append(' ');
			}
		}
		if (pLevel > 0) {
			sb.append(' ').append('+').append(' ');
		}
		sb.append(pFile.getPath());
		if (pLevel > 0) {
			// Similarity is shown with a percent sign only for duplicates, never for the root
			// file.
			sb.append(' ').append('(').append(pFile.getSimilarity()).append('%').append(')');
		} else if (pFile.status != Status.FILE_OK) {
			sb.append(' ').append('[').append(pFile.status).append(']');
			return sb;
		}
		sb.append(Strings.LS);
		if ((pFile.duplicates != null) && !pFile.duplicates.isEmpty()) {
			Iterator<FingerprintFile> it = pFile.duplicates.iterator();
			while (it.hasNext()) {
				FingerprintFile sub = it.next();
				// it.hasNext() tells the child whether more siblings follow, so the tree line is
				// drawn only where needed.
				recursDuplicates(sb, sub, pLevel + 1, it.hasNext());
			}
		}
		return sb;
	}

	/**
	 * Recursively converts the file (and all subsequent duplicates) into a
	 * String for display.
	 * 
	 * @return String to of the file and all it duplicates
	 */
	@Override
	public String toString() {
		return recursDuplicates(new StringBuffer(), this, 0, false).toString();
	}

	/**
	 * A unique key for this file.
	 * 
	 * @return a key to uniquely identify this file on this system
	 */
	public String getKey() {
		// Path plus length plus modified time, e.g. "/a/b.txt-l120m1000", so a changed file gets a
		// new key.
		return new StringBuffer(getPath()).append(DASH_L).append(getLength()).append('m').append(getLastModified())
				.toString();
	}

	/**
	 * Get the file extension
	 * 
	 * @return the extension for the file, i.e. "doc" for //home/bin/images/foo.doc
	 */
	public String getExtension() {
		// Text after the last dot, lower-cased; "archive.tar.GZ" gives "gz", a name with no dot
		// gives "".
		if (this.name.lastIndexOf('.') >= 0) {
			return this.name.substring(this.name.lastIndexOf('.') + 1).toLowerCase();
		} else {
			return "";
		}
	}

	/**
	 * Compares file to other FingerprintFile objects by their full path.
	 * 
	 * @return the result of comparing the path names alphabetically
	 */
	@Override
	public int compareTo(final FingerprintFile pOther) {
		// Orders by full path, so two files with the same path compare as equal.
		return this.getPath().compareTo(pOther.getPath());
	}

	/**
	 * The file this file was last matched against.
	 * 
	 * @return the compared originating file.
	 */
	public FingerprintFile getCompared() {
		return this.compared;
	}

	/**
	 * Set the parent file instance this file was matched against.
	 * 
	 * @param pCompared
	 *            instance for a parent
	 */
	public void setCompared(final FingerprintFile pCompared) {
		this.compared = pCompared;
	}

	/**
	 * @return Returns the info map, creating it if needed.
	 */
	public Map<String, String> getInfo() {
		if (this.info == null) {
			this.info = new HashMap<String, String>();
		}
		return this.info;
	}

	/**
	 * Lets callers test for info without getInfo creating an empty map.
	 */
	public boolean hasInfo() {
		return (this.info != null);
	}

	/**
	 * @return Returns the id.
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * @param pId
	 *            The id to set.
	 */
	public void setId(final long pId) {
		this.id = pId;
	}

}
