/*
 * Similarity fingerprint that rolls a polynomial hash, base 11 and modulo 2^30, over every 50-byte
 * window of the file. Until a hash with its low 8 bits all zero appears, every hash is kept; from
 * then on only such anchor hashes are kept. postRead sorts the kept values, takes the smallest
 * getFingerLength of them and packs each into 3 bytes. matches unpacks both prints into sets and
 * scores their overlap from 0 to 100.
 */
package net.za.grasser.duplicate.fingerprint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.configure.ConfigFactory;
import net.za.grasser.duplicate.fingerprint.configure.SifFingerprintConfig;
import net.za.grasser.duplicate.util.HexArray;
import net.za.grasser.duplicate.util.Strings;

import org.apache.log4j.Logger;

public class SifFingerprint extends AbstractFingerprint {
    private static final String ZERO_PREFIX = "000000";

    private static final Logger log = Logger.getLogger(SifFingerprint.class);

    /**
     * parr[i] holds p^i mod M, the weight for a byte that has i bytes after it in the window; the
     * first byte of a window gets p^49.
     */
    protected static int parr[] = null;
    protected static int arr[] = null;
    protected static int ANCHOR_LENGTH = 50;
    /**
     * M is 2^30, so every hash is below 2^30 and intValue always gives a non-negative int.
     */
    protected static long M = 1024L * 1024L * 1024L;
    protected static int p = 11;
    protected static final int k = 8;

    private static final SifFingerprintConfig config =
        (SifFingerprintConfig) ConfigFactory
            .getConfig(SifFingerprint.class);
    static {
        parr = new int[ANCHOR_LENGTH];
        for (int i = 0; i < parr.length; i++) {
            parr[i] = new BigInteger(String.valueOf(p)).pow(i).mod(new BigInteger(
                String.valueOf(SifFingerprint.M))).intValue();
        }
        // arr[c] is c·p^50 mod M, the share a leaving byte c has in the window hash once that is
        // multiplied by p, subtracted when the window rolls on.
        arr = new int[256];
        for (int i = 0; i < arr.length; i++) {
            arr[i] =
                new BigInteger(String.valueOf(i)).multiply(
                    new BigInteger(
                        String.valueOf(SifFingerprint.parr[ANCHOR_LENGTH - 1] * (long) p)))
                    .mod(new BigInteger(String.valueOf(M)))
                    .intValue();
        }
    }

    /**
     * Reads the print as 3-byte big-endian groups, so it expects a length that is a multiple of 3.
     * For example, the bytes 01 02 03 give 0x010203 = 66051.
     */
    public static HashSet<Integer> makeFingermapFromPrint(byte[] pFinger) {
        HashSet<Integer> fingerset = new HashSet<Integer>();
        int temp;
        for (int i = 0; i < pFinger.length; i += 3) {
            temp = (pFinger[i + 2] & 255);
            temp += ((pFinger[i + 1] << 8) & 0xff00);
            temp += ((pFinger[i] << 16) & 0xff0000);
            fingerset.add(new Integer(temp));
        }
        return fingerset;
    }

    /**
     * Sorts ascending and takes at most getFingerLength values. Each is written as 6 hex digits:
     * the "000000" prefix is added and the last 6 characters kept, so 0x1234 becomes "001234".
     * pHash is then replaced by exactly those 24-bit values, so it equals what
     * makeFingermapFromPrint rebuilds from the returned bytes.
     */
    public static byte[] makeFingerprintFromHash(HashSet<Integer> pHash) {
        StringBuffer fp = new StringBuffer();
        HashSet<Integer> s = new HashSet<Integer>();
        Integer bi = null;
        List<Integer> list = new ArrayList<Integer>(pHash);
        Collections.sort(list);
        Iterator<Integer> it = list.iterator();
        for (int i = 0; it.hasNext() && i < config.getFingerLength(); i++) {
            bi = it.next();
            String str = null;
            int temp = bi.intValue() & 0x7fffffff;
            // Values below 16777215 keep their low 24 bits; larger ones are first shifted right 8
            // bits and then cut to 24 bits.
            if (temp < 16777215) {
                s.add(new Integer(temp & 0x00ffffff));
                str =
                    ZERO_PREFIX
                        + Integer.toHexString(temp & 0x00ffffff);
            } else {
                s.add(new Integer((bi.intValue() >> 8) & 0x00ffffff));
                str =
                    ZERO_PREFIX
                        + Integer.toHexString((bi.intValue() >> 8) & 0x00ffffff);
            }
            fp.append(str
                .substring(str.length() - 6, str.length()));
        }
        pHash.clear();
        pHash.addAll(s);
        return HexArray.makeBytes(fp.toString());
    }

    /**
     * Becomes true at the first hash with at least k (8) trailing zero bits.
     */
    protected boolean fingerfound = false;

    HashSet<Integer> fingermap = null;

    byte[] last = null;

    BigInteger lastHash = null;

    public SifFingerprint(FingerprintFile fi) {
        super(fi);
    }

    /**
     * Before the first anchor every hash is added. The first anchor clears the map and is then
     * added, and after that only anchors are added. For example, 256 (lowest set bit 8) is kept
     * and 384 (lowest set bit 7) is dropped. A hash of 0 has lowest set bit -1, so it never counts
     * as an anchor.
     */
    private void add(BigInteger pInt) {
        if (fingerfound) {
            if (pInt
                .getLowestSetBit() >= k) {
                fingermap.add(new Integer(pInt
                    .intValue()));
            }
        } else {
            if (pInt
                .getLowestSetBit() >= k) {
                fingermap.clear();
                fingerfound = true;
            }
            fingermap.add(new Integer(pInt
                .intValue()));
        }
    }

    /**
     * Returns the size of the intersection divided by the size of the union, times 100. For
     * example, {1,2,3} and {2,3,4} give 2/4, which is 50.
     */
    private float compare(SifFingerprint fi) {
        Set<Integer> setU = new HashSet<Integer>();
        Set<Integer> setI = new HashSet<Integer>();
        setU.addAll(fingermap);
        setU.addAll(fi.fingermap);
        setI.addAll(fingermap);
        setI.retainAll(fi.fingermap);
        return((float) setI.size() / setU.size()) * 100f;
    }

    @Override
    public String getClassName() {
        return super.getClassName() + '-' + config.getFingerLength();
    }

    @Override
    public float getSimilarityThreshhold() {
        return config.getSimilarityThreshhold();
    }

    @Override
    public float matches(AbstractFingerprint fi) {
        FingerprintFile ff1 = getFile();
        FingerprintFile ff2 = fi.getFile();
        if ((ff1.getStatus() != Status.FILE_OK && ff1.getStatus() != Status.FILE_SIGNATURE_MISMATCH)
            || (ff2.getStatus() != Status.FILE_OK && ff2.getStatus() != Status.FILE_SIGNATURE_MISMATCH)) {
            return 0f;
        }
        // Two empty files score 100 without any fingerprint being read.
        if (ff1.getLength() == 0 && ff2.getLength() == 0) {
            return 100f;
        }
        if (fi instanceof SifFingerprint) {
            SifFingerprint tf = (SifFingerprint) fi;
            getFingerprint();
            tf.getFingerprint();
            if ((ff1.getStatus() == Status.FILE_OK || ff1.getStatus() == Status.FILE_SIGNATURE_MISMATCH)
                && (ff2.getStatus() == Status.FILE_OK || ff2.getStatus() == Status.FILE_SIGNATURE_MISMATCH)) {
                // When fingermap is null it is rebuilt from the stored print bytes, so both sides
                // are compared in the same 24-bit form.
                if (fingermap == null) {
                    fingermap = makeFingermapFromPrint(getFingerprint());
                }
                if (tf.fingermap == null) {
                    tf.fingermap = makeFingermapFromPrint(tf.getFingerprint());
                }
                float res = compare(tf);
                if (log.isTraceEnabled()) {
                    log.trace(ff1.getPath()+'='+res+'='+ff2.getPath());
                }
                return res;
            }
        }
        return 0f;
    }

    @Override
    protected void postRead() {
        // The 24-bit values that makeFingerprintFromHash leaves in fingermap remain as the set
        // used by compare.
        fingerprint = makeFingerprintFromHash(fingermap);
        last = null;
    }

    @Override
    protected void preRead() {
        fingermap = new HashSet<Integer>();
    }

    /**
     * Buffers shorter than ANCHOR_LENGTH get one hash over what they hold; longer ones roll the
     * hash to the buffer's end, carrying the last 50 bytes in last and their hash in lastHash to
     * join onto the next buffer.
     */
    @Override
    protected void update(byte[] pBuffer, int pLength) {
        if (pLength >= ANCHOR_LENGTH) {
            BigInteger temp = new BigInteger(Strings.ZERO);
            // For the first long buffer, the first window is hashed directly as the sum of
            // pBuffer[i]·p^(49−i), reduced mod M.
            if (last == null) {
                for (int i = 0; i < ANCHOR_LENGTH; i++) {
                    temp = temp.add(
                        new BigInteger(String
                            .valueOf(pBuffer[i] & 255)).multiply(new BigInteger(
                            String.valueOf(parr[ANCHOR_LENGTH - i - 1]))));
                }
                temp =
                    temp.mod(new BigInteger(String.valueOf(M)));
                add(temp);
            } else {
                // For a later buffer, the hash is rolled on from the previous buffer's last
                // window. Each step drops one byte of last and adds one byte of pBuffer, so these
                // 50 steps yield every window that spans the boundary, ending at pBuffer[0..49].
                temp = lastHash;
                for (int i = 0; i < ANCHOR_LENGTH; i++) {
                    // Leaving bytes index arr as unsigned, and entering bytes are added unsigned too.
                    int ch = last[i] & 255;
                    // Each roll step computes h·p + incoming − arr[outgoing] mod M. BigInteger.mod
                    // never returns a negative value, so a negative difference still ends up in
                    // range.
                    temp = temp.multiply(new BigInteger(String.valueOf(p))).add(
                        new BigInteger(String
                            .valueOf(pBuffer[i] & 255)))
                        .subtract(
                            new BigInteger(String
                                .valueOf(arr[ch])));
                    temp =
                        temp.mod(new BigInteger(String.valueOf(M)));
                    add(temp);
                }
            }
            // Rolls through the remaining windows; after the step for index i, the window is
            // pBuffer[i−49..i].
            for (int i = ANCHOR_LENGTH; i < pLength; i++) {
                int ch = pBuffer[i - ANCHOR_LENGTH] & 255;
                temp = temp.multiply(new BigInteger(String.valueOf(p))).add(
                    new BigInteger(String
                        .valueOf(pBuffer[i] & 255)))
                    .subtract(
                        new BigInteger(String
                            .valueOf(arr[ch])));
                temp =
                    temp.mod(new BigInteger(String.valueOf(M)));
                add(temp);
            }
            int j = 0;
            lastHash = temp;
            last = new byte[ANCHOR_LENGTH];
            // Keeps the final 50 bytes, whose window hash is lastHash, for the next call.
            for (int i = pLength - ANCHOR_LENGTH; i < pLength; i++) {
                last[j++] = pBuffer[i];
            }
        } else {
            // Hashes the short buffer once, weighting its bytes from p^49 downward. last and
            // lastHash are left as they were.
            BigInteger temp = new BigInteger(Strings.ZERO);
            for (int i = 0; i < pLength; i++) {
                temp = temp.add(
                    new BigInteger(String
                        .valueOf(pBuffer[i] & 255)).multiply(new BigInteger(
                        String.valueOf(parr[ANCHOR_LENGTH - i - 1]))));
            }
            temp = temp.mod(new BigInteger(String.valueOf(M)));
            add(temp);
        }
    }

}
