/*
 * Fingerprints a whole file with a message digest computed through Jacksum, using the algorithm
 * named in MDFingerprintConfig. preRead creates a fresh hex checksum, update feeds each buffer
 * into it, and postRead stores the digest as bytes and releases the checksum. Two files score 100
 * only when both have a usable status, equal lengths and equal digests; every other case scores 0.
 */
package net.za.grasser.duplicate.fingerprint;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jonelo.jacksum.JacksumAPI;
import jonelo.jacksum.algorithm.AbstractChecksum;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.configure.ConfigFactory;
import net.za.grasser.duplicate.fingerprint.configure.MDFingerprintConfig;
import net.za.grasser.duplicate.util.HexArray;
import net.za.grasser.duplicate.util.res.Debug;

import org.apache.log4j.Logger;

public class MDFingerprint extends AbstractFingerprint {
    private static final String CHECKSUM = "#CHECKSUM";
    
    private static final String HASH = " hash";

    private static final Logger log = Logger.getLogger(MDFingerprint.class);

    protected static final MDFingerprintConfig config =
        (MDFingerprintConfig) ConfigFactory
            .getConfig(MDFingerprint.class);

    protected AbstractChecksum checksum = null;

    /**
     * A single info key, the algorithm name followed by " hash", fixed when the class loads.
     */
    private static final String[] infoTypes = { config.getMessageDigest() + HASH };

    public MDFingerprint(FingerprintFile fi) {
        super(fi);
    }

    @Override
    protected void preRead() {
        try {
            // An algorithm name that Jacksum does not know becomes a RuntimeException, which stops
            // the read.
            checksum = JacksumAPI.getChecksumInstance(config.getMessageDigest());
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(Debug.getString(MDFingerprint.class, 1));
        }
        checksum.setEncoding("hex");
        checksum.reset();
    }

    @Override
    protected void postRead() {
        // The "#CHECKSUM" format gives just the digest, in the hex encoding set in preRead;
        // HexArray.makeBytes turns that text back into bytes.
        String fp = checksum.format(CHECKSUM);
        // Cleared so that a finished fingerprint no longer holds the checksum object.
        checksum = null;
        if (log.isDebugEnabled()) {
            List<String> replace = new ArrayList<String>();
            replace.add(getFile().getPath());
            replace.add(fp);
            log.debug(Debug.getString(MDFingerprint.class, 2, replace));
        }
        fingerprint = HexArray.makeBytes(fp);
    }

    @Override
    protected void update(byte[] pBuffer, int pLength) {
        checksum.update(pBuffer, 0, pLength);
    }

    @Override
    public void addInfo() {
        super.addInfo();
        try {
            getFile().getInfo().put(infoTypes[0], HexArray.makeString(getFingerprint()));
        } catch (Exception t) {
            log.error(Debug.getString(MDFingerprint.class, 3), t);
        }
    }

    @Override
    public String[] getInfoTypes() {
        return infoTypes;
    }

    /**
     * Files whose status is neither FILE_OK nor FILE_SIGNATURE_MISMATCH score 0. Files of
     * different lengths also score 0, before either fingerprint is fetched. The result is either
     * 100 or 0, never a value in between.
     */
    @Override
    public float matches(AbstractFingerprint fi) {
        FingerprintFile ff1 = getFile();
        FingerprintFile ff2 = fi.getFile();
        if ((ff1.getStatus() != Status.FILE_OK && ff1.getStatus() != Status.FILE_SIGNATURE_MISMATCH)
            || (ff2.getStatus() != Status.FILE_OK && ff2.getStatus() != Status.FILE_SIGNATURE_MISMATCH)) {
            return 0f;
        }
        if (ff1.getLength() != ff2.getLength()) {
            if (log.isTraceEnabled()) {
                log.trace(String.valueOf(ff1
                    .getLength())
                    + "!="
                    + ff2.getLength());
            }
            return 0f;
        }
        getFingerprint();
        fi.getFingerprint();
        if ((ff1.getStatus() == Status.FILE_OK || ff1.getStatus() == Status.FILE_SIGNATURE_MISMATCH)
            && (ff2.getStatus() == Status.FILE_OK || ff2.getStatus() == Status.FILE_SIGNATURE_MISMATCH)
            && equals(getFingerprint(), fi.getFingerprint())) {
            return 100;
        }
        return 0f;
    }

    @Override
    public String getClassName() {
        // Appends the algorithm name, so fingerprints made with different digests get different
        // class names.
        return super.getClassName() + '-' + config
            .getMessageDigest();
    }

    @Override
    public float getSimilarityThreshhold() {
        return config.getSimilarityThreshhold();
    }

}
