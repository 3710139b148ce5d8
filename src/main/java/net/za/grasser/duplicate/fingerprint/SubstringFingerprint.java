/*
 * Builds a fingerprint from the six-byte substrings ("anchors") of a file's content and scores two
 * files by how many anchors they share. preRead sets up a count map and a six-slot ring of recent
 * anchors, update counts each anchor in every buffer passed in, and postRead keeps the most
 * frequent ones and packs them as ten-byte records. matches rebuilds the key map from those
 * records when it is absent, then returns the shared keys as a percentage of all keys. The counts
 * decide only which anchors are kept and play no part in the score.
 */
package net.za.grasser.duplicate.fingerprint;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.configure.ConfigFactory;
import net.za.grasser.duplicate.fingerprint.configure.SubstringFingerprintConfig;

import org.apache.log4j.Logger;

public class SubstringFingerprint extends AbstractFingerprint
{
	private static final Logger log = Logger.getLogger(SubstringFingerprint.class);

	/**
	 * One anchor and its count; instances live both in the map that update fills and in the packed
	 * fingerprint bytes.
	 */
	static class Entry implements Comparable<Object>
	{
		public String key = null;

		public int value = 0;

		/**
		 * Decodes one record at pOff: ANCHOR_LENGTH key bytes, then a 4-byte little-endian count,
		 * so bytes 02 01 00 00 give 2 + 256 = 258.
		 */
		Entry(byte[] pBuf,int pOff)
		{
			key = new String(pBuf, pOff,ANCHOR_LENGTH, StandardCharsets.ISO_8859_1);
			value = 0;
			for (int i = 0;i < 4;i++)
			{
				value += (pBuf[pOff + ANCHOR_LENGTH + i] & 0xff) << (i << 3);
			}
		}

		Entry(String pKey,int pVal)
		{
			key = pKey;
			value = pVal;
		}

		public int compareTo(Object other)
		{
			if (other instanceof Entry)
			{
				// Ascending by count; postRead sorts in reverse, so the most frequent anchors come
				// first.
				return value - ((Entry) other).value;
			}
			throw new ClassCastException();
		}

		/**
		 * Equality is by count alone, so "abcdef#3" and "ghijkl#3" compare equal even though their
		 * keys differ.
		 */
		public boolean equals(Object other)
		{
			return compareTo(other) == 0;
		}

		/**
		 * Inverse of the byte-array constructor: the key bytes, then the count low byte first,
		 * HASH_LENGTH bytes in all.
		 */
		public byte[] getBytes()
		{
			byte[] ret = new byte[ANCHOR_LENGTH + 4];
			byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
			for (int i = 0;i < ANCHOR_LENGTH; i++)
			{
				// ISO-8859-1 gives one char per byte and back, so any bytes, text or not, make the
				// same key when read fresh or from the stored fingerprint.
				ret[i] = keyBytes[i];
			}
			for (int i = 0;i < 4;i++)
			{
				ret[ANCHOR_LENGTH + i] = (byte) ((value >> (i << 3)) & 0xff);
			}

			return ret;
		}

		public void inc() {value++;}

		public String toString() { return key + '#' + value; }
	}

	protected static int ANCHOR_LENGTH = 6;
	/**
	 * Record size per entry (6 + 4 = 10), computed once when the class is initialised.
	 */
	protected static int HASH_LENGTH = ANCHOR_LENGTH + 4;

	private static final SubstringFingerprintConfig config = (SubstringFingerprintConfig) ConfigFactory.getConfig(SubstringFingerprint.class);

	/**
	 * Packs the first min(size, getFingerLength()) entries of the already sorted list; with a
	 * limit of 50 and 120 entries, that is 50 records, or 500 bytes.
	 */
	private static byte[] makeHash(List<Entry> list)
	{

		int count = list.size() > config.getFingerLength()?config.getFingerLength():list.size();
		byte[] fprint = new byte[count * HASH_LENGTH];
		for (int i = 0; i < count;i++)
		{
			byte[] a = list.get(i).getBytes();
			for (int j = 0; j < HASH_LENGTH ;j++ )
			{
				fprint[i * HASH_LENGTH + j] = a[j];
			}
		}
		return fprint;
	}

	/**
	 * Reads buffer.length / HASH_LENGTH whole records, so a trailing partial record is ignored,
	 * and a later record with the same key replaces an earlier one.
	 */
	protected static HashMap<String, Entry> makeMap(byte[] buffer)
	{
		HashMap<String, Entry> ret = new HashMap<String, Entry>();
		for (int i = 0;i < buffer.length/HASH_LENGTH;i++)
		{
			Entry entry = new Entry(buffer,i * HASH_LENGTH);
			ret.put(entry.key,entry);
		}

		return ret;
	}

	/**
	 * Anchor to entry; filled by update, trimmed by postRead, or rebuilt from the stored bytes by
	 * matches.
	 */
	HashMap<String, Entry> fingermap = null;

	/**
	 * Ring position in lastSeen; it carries over between update calls.
	 */
	int pos = 0;

	String[] lastSeen = null;

	public SubstringFingerprint(FingerprintFile fi)
	{
		super(fi);
	}

	/**
	 * Jaccard score of the two key sets in percent: 3 shared keys out of 5 distinct gives 60. Two
	 * empty key sets give 0f/0f, which is NaN.
	 */
	private float compare(SubstringFingerprint fi)
	{
		Set<String> setU = new HashSet<String>();
		Set<String> setI = new HashSet<String>();
		
		setU.addAll(fingermap.keySet());
		setU.addAll(fi.fingermap.keySet());

		setI.addAll(fingermap.keySet());
		setI.retainAll(fi.fingermap.keySet());

		return ((float)setI.size() / (float)setU.size()) * 100.0f;
	}

	@Override
	public String getClassName() { return super.getClassName() + '-' + config.getFingerLength(); }

	@Override public float getSimilarityThreshhold(){return config.getSimilarityThreshhold();}

	@Override
	public float matches(AbstractFingerprint fi)
	{
		FingerprintFile ff1 = getFile();
		FingerprintFile ff2 = fi.getFile();
		// Only files read with status FILE_OK or FILE_SIGNATURE_MISMATCH are scored; every other
		// case, including a fingerprint of another class, returns 0.
		if ((ff1.getStatus() == Status.FILE_OK || ff1.getStatus() == Status.FILE_SIGNATURE_MISMATCH)  &&
			(ff2.getStatus() == Status.FILE_OK || ff2.getStatus() == Status.FILE_SIGNATURE_MISMATCH))
		{
			// Two empty files would give two empty key sets, so they are reported as identical
			// here before compare is reached.
			if (ff1.getLength() == 0 && ff2.getLength() == 0) { return 100; }
			if (fi instanceof SubstringFingerprint)
			{
			SubstringFingerprint tf = (SubstringFingerprint)fi;
			@SuppressWarnings("unused") byte[] finger1 = getFingerprint();
			@SuppressWarnings("unused") byte[] finger2 = tf.getFingerprint();
			if ((ff1.getStatus() == Status.FILE_OK || ff1.getStatus() == Status.FILE_SIGNATURE_MISMATCH)  &&
				(ff2.getStatus() == Status.FILE_OK || ff2.getStatus() == Status.FILE_SIGNATURE_MISMATCH))
			{
				// Builds the map lazily from the packed bytes, for instance when update did not
				// run for this object; entries rebuilt this way carry the stored counts.
				if (fingermap == null) { fingermap = makeMap(getFingerprint()); }
				if (tf.fingermap == null) { tf.fingermap = makeMap(tf.getFingerprint()); }
				float res = compare(tf);
				if (log.isTraceEnabled()) {log.trace(ff1.getPath() + '=' + res + '=' + ff2.getPath());}

				return res;
			}
			}
		}
		return 0;
	}

	@Override
	protected void postRead()
	{
		lastSeen = null;

		List<Entry> list = new ArrayList<Entry>();
		Iterator<Entry> it = fingermap.values().iterator();
		while (it.hasNext())
		{
			list.add(it.next());
		}
		// Sorting is by descending count, so the entries kept below and in makeHash are the
		// getFingerLength() most frequent ones.
		Collections.sort(list, Collections.reverseOrder());

		// Trimming the map to the same leading entries that makeHash writes keeps the map's keys
		// equal to the keys in the stored bytes.
		if (list.size() > config.getFingerLength())
		{
			for (int i = config.getFingerLength();i < list.size();i++)
			{
				fingermap.remove(list.get(i).key);
			}
		}

		fingerprint = makeHash(list);
	}

	@Override
	protected void preRead()
	{
		fingermap = new HashMap<String, Entry>();
		// update depends on this ring having been allocated, so preRead must run before the first
		// update.
		lastSeen = new String[ANCHOR_LENGTH];
	}

	@Override
	protected void update(byte[] pBuffer, int pLength)
	{
		String anchor = null;

		// Anchors straddling two buffers are never formed, since no bytes are carried between
		// calls.
		for ( int i=0; i <= (pLength - ANCHOR_LENGTH); i++)
		{
			anchor = new String(pBuffer,i,ANCHOR_LENGTH, StandardCharsets.ISO_8859_1);
			boolean notfound = true;
			// All six slots are searched, so the starting offset only rotates the order of the
			// checks. A match means this anchor was recorded within the last six positions.
			for (int j = 0;j  < ANCHOR_LENGTH;j++)
			{
				int slot = (j + pos) % ANCHOR_LENGTH;
				if (lastSeen[slot] != null)
				if (anchor.equals(lastSeen[slot]))
				{
					notfound =  false;
					break;
				}
			}
			pos = (pos + 1) % ANCHOR_LENGTH;

			// A new anchor takes the slot just advanced to, and a repeat clears that slot instead.
			// In a long run of one byte value, the anchor is therefore counted at i = 0, 7, 14, …
			// rather than at every position.
			if (notfound)
			{
				lastSeen[pos] = anchor;
				Object val = fingermap.get(anchor);
				if (val == null)
				{
					fingermap.put(anchor, new Entry(anchor,1));
				}
				else
				{
					((Entry)val).inc();
				}
			}
			else
			{
				lastSeen[pos] = null;
			}
		}
		return;
	}
}
