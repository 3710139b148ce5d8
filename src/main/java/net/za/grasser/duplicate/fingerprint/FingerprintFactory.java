/*
 * Chooses and builds the fingerprint objects for a file from per-extension settings read once in
 * the static initializer. Each configured format becomes a ConfigItem, stored under every
 * extension the format lists. loadFingerprints looks up the file's extension, checks an optional
 * hex signature (which sets the file's status), then creates every configured fingerprint class
 * through its FingerprintFile constructor. Files with no dot in the name, or with no matching
 * format, get only the default class and no signature check. getFingerprintTypes answers the same
 * lookup for an extension pattern without opening any file.
 */
package net.za.grasser.duplicate.fingerprint;

import com.lutris.util.BMByteSearch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.util.HexArray;
import net.za.grasser.duplicate.util.res.Debug;

import org.apache.log4j.Logger;

public class FingerprintFactory {
    private static final String TXT = "txt";

    private static final String EXTENSIONS = "extensions";

    private static final String FINGERPRINT = "fingerprint";

    private static final String SIGNATURE_START = "signature-start";

    private static final String SIGNATURE_REGEX = "signature-regex";

    private static final String SIGNATURE_LENGTH = "signature-length";

    private static final String SIGNATURE_OFFSET = "signature-offset";

    private static final String TEXT = "text";

    private static final String FORMATS = "formats";

    private static final String DEFAULT_FINGERPRINT = "default fingerprint";

    static final Logger log = Logger.getLogger(FingerprintFactory.class);

    public static final String BINARY = "binary";

    /**
     * Maps an extension without its dot to its format's settings. Hashtable.put replaces, so when
     * two formats share an extension, the format read later wins.
     */
    private static Hashtable<String, ConfigItem> config = null;
    /**
     * Class name used when a format names no fingerprint classes, and for files whose extension
     * matches no format. It starts as MDFingerprint and can be overridden by the "default
     * fingerprint" property.
     */
    private static String deflt = MDFingerprint.class.getName();

    static {
        // Configuration has to be loaded before any property below is read.
        Configure.load();
        deflt =
            Configure.getProperty(DEFAULT_FINGERPRINT, deflt, FingerprintFactory.class.getName());
        // With no formats configured there is one format, "text". Each format name is also the
        // section its signature and class properties are read from.
        String[] formats =
            Configure.getArray(FORMATS, new String[] { TEXT }, FingerprintFactory.class.getName());
        config = new Hashtable<String, ConfigItem>();
        for (String element : formats) {
            int offs =
                Configure
                    .getIntProperty(SIGNATURE_OFFSET, 0, element);
            int length =
                Configure.getIntProperty(SIGNATURE_LENGTH, 0, element);
            String regex =
                Configure.getProperty(SIGNATURE_REGEX, "", element);
            // Defaults to null. ConfigItem also turns an empty value into null, so only a
            // non-empty start makes validateSignature search with moveToStart.
            String start =
                Configure.getProperty(SIGNATURE_START, null, element);
            String[] clss =
                Configure.getArray(FINGERPRINT, new String[] { deflt },
                    element);
            String[] extensions =
                Configure.getArray(EXTENSIONS, new String[] { TXT },
                    element);
            // Every extension gets its own ConfigItem. If ConfigItem throws
            // ClassNotFoundException, that extension is logged and left out of config.
            for (String extension : extensions) {
                try {
                    config.put(extension, new ConfigItem(element, offs,
                        length, start, regex, clss));
                } catch (ClassNotFoundException cnf) {
                    log.error(Debug.getString(FingerprintFactory.class, 4),
                        cnf);
                }
            }
        }
    }

    /**
     * Settings for one format: the offset and length of the bytes to check, the compiled
     * signature, an optional start marker and the resolved fingerprint classes.
     */
    private static class ConfigItem {
        String type = BINARY;

        int offs = 0;

        int length = 0;

        /**
         * Null means the format has no signature check, so validateSignature marks the file
         * FILE_OK without reading it.
         */
        Pattern sig = null;

        List<Class<? extends AbstractFingerprint>> cls = null;

        String start = null;

        /**
         * Each class name is first tried as a fully qualified name. If that fails, it is read as a
         * key in FingerprintFactory's section, whose value (by default the name itself) is loaded
         * instead; a ClassNotFoundException from that second try leaves the constructor. The regex
         * is compiled case-insensitively and later matched against the hex string of the file's
         * bytes.
         */
        @SuppressWarnings("unchecked")
        ConfigItem(String pType, int pOffset, int pLength, String pStart,
            String pSig, String[] pCls)
                throws ClassNotFoundException {
            type = pType;
            offs = pOffset;
            if (pSig != null && pSig.length() != 0) {
                sig = Pattern.compile(pSig, Pattern.CASE_INSENSITIVE);
            }
            length = pLength;
            cls = new ArrayList<Class<? extends AbstractFingerprint>>(pCls.length);
            for (String element : pCls) {
                try {
                    cls.add(
                            (Class<? extends AbstractFingerprint>) Class.forName(element));
                } catch (ClassNotFoundException cnf) {
                    try {
                        cls.add((Class<? extends AbstractFingerprint>) Class.forName(Configure
                            .getProperty(element, element,
                                FingerprintFactory.class
                                    .getName())));
                    } catch (ClassCastException t) {
                        log.error(Debug.getString(FingerprintFactory.class,
                            1), t);
                    }
                } catch (ClassCastException t) {
                    log.error(Debug.getString(FingerprintFactory.class, 2), t);
                }
            }
            // An empty start is stored as null, so callers only need to test for null.
            if (pStart != null && pStart.length() != 0) {
                start = pStart;
            } else {
                start = null;
            }
        }
    }

    /**
     * Each class is created through its constructor taking a FingerprintFile, and the result is
     * added to the file. A failure is logged with the class and path and counted, and the loop
     * goes on. For example, with two classes where one fails, one fingerprint is added and nothing
     * is thrown.
     */
    @SuppressWarnings("unchecked")
    private static void createFingerprints(FingerprintFile fi, ConfigItem ci) throws Exception {
        AbstractFingerprint fp;
        Exception lastEx = null;
        int iEx = 0;
        for (int i = 0; i < ci.cls.size(); i++) {
            try {
                @SuppressWarnings("rawtypes")
                Constructor con = ci.cls.get(i).getDeclaredConstructor(FingerprintFile.class);                    
                fp = (AbstractFingerprint) con.newInstance(fi);
                fi.addFingerprint(fp);
            } catch (Exception e) {
                iEx++;
                lastEx = e;
                List<String> replace = new ArrayList<String>();
                replace.add(ci.cls.get(i).toString());
                replace.add(fi.getPath());
                FingerprintFactory.log.error(Debug.getString(
                    FingerprintFactory.class, 3, replace), e);
            }
        }
        // Throws only when every class failed; an empty class list makes no fingerprint.
        if ((lastEx != null) && (iEx == ci.cls.size())) {
            throw lastEx;
        }
    }

    /**
     * Accepts both "jpg" and "*.jpg"; the pattern form is reduced to "jpg" before the lookup. The
     * result is a new list. If no format matches, or its class list is empty, the list holds
     * MDFingerprint itself rather than the configured default.
     */
    public static List<Class<? extends AbstractFingerprint>> getFingerprintTypes(String pExt) {
        String ext = pExt;
        if (ext.startsWith("*.")) {
            ext = ext.substring("*.".length());
        }
        List<Class<? extends AbstractFingerprint>> v = new ArrayList<Class<? extends AbstractFingerprint>>();
        ConfigItem ci = FingerprintFactory.config.get(ext);
        if (ci != null) {
            v.addAll(ci.cls);
        }
        if (v.isEmpty()) {
            v.add(MDFingerprint.class);
        }
        return v;
    }

    /**
     * The extension is only looked up when the name contains a dot. validateSignature runs first
     * and sets the status, and fingerprints are built even after a mismatch. In the fallback
     * branch no status is set here.
     */
    public static void loadFingerprints(FingerprintFile fi) throws Exception {
        String ext = null;
        if (fi.getName().lastIndexOf('.') >= 0) {
            ext = fi.getExtension();
            ConfigItem ci = FingerprintFactory.config.get(ext);
            if (ci != null) {
                FingerprintFactory.validateSignature(fi, ci);
                FingerprintFactory.createFingerprints(fi, ci);
                return;
            }
        }
        FingerprintFactory.createFingerprints(fi,
            new ConfigItem(BINARY, 0, 0, null, "", new String[] { deflt }));
    }

    /**
     * Builds a searcher for the bytes that the start marker's hex text decodes to, searching from
     * the offset on. At each hit it copies ci.length bytes and returns the first copy whose hex
     * string matches sig. It returns null when no hit matches.
     */
    private static byte[] moveToStart(File f, ConfigItem ci) throws IOException {
        BufferedInputStream bis = null;

        BMByteSearch bm =
            new BMByteSearch(net.za.grasser.duplicate.util.HexArray.makeBytes(ci.start));
        byte[] b = new byte[ci.length];
        int st = 0;
        int offset = ci.offs;
        try {
            bis = new BufferedInputStream(new FileInputStream(f));
            long len = f.length();
            // When at most 2 MiB (2097152 bytes) lie past the offset, the rest of the file is
            // searched in one buffer; otherwise it is streamed in 2 MiB chunks.
            if (len - offset <= 2097152) {
                byte[] buffer = new byte[(int) len - offset];
                bis.skip(offset);
                bis.read(buffer, 0, buffer.length);
                String s = null;
                do {
                    // After a hit whose bytes fail the regex, st++ moves the next search one byte
                    // past that hit, so overlapping markers are still found.
                    st = bm.search(buffer, st, buffer.length - st);
                    if (st < 0) {
                        return null;
                    }
                    // If a hit lies fewer than ci.length bytes before the end of the buffer,
                    // arraycopy throws ArrayIndexOutOfBoundsException, which is caught below and
                    // gives null.
                    System.arraycopy(buffer, st, b, 0, ci.length);
                    s = HexArray.makeString(b);
                    st++;
                } while (!ci.sig.matcher(s).matches());
            } else {
                byte[] buffer = new byte[2097152];
                bis.skip(offset);
                len = bis.read(buffer, 0, buffer.length);
                String s = null;
                do {
                    // Refills the buffer from the stream until the marker is found or the stream
                    // ends. After each refill the search starts again at 0 over the len bytes just
                    // read.
                    for (st = bm.search(buffer, st, (int) (len - st)); st < 0 && (len = bis.read(buffer)) > -1; st =
                        bm.search(buffer, 0, (int) len)) {
                        ;
                    }
                    if (st < 0) {
                        return null;
                    }
                    // The bytes after a hit near the end of a chunk are put together from this
                    // chunk's tail and the next chunk's head. For example, with st=2097150 and
                    // length 4, two bytes come from buffer and two from buffer2. st=-1 makes the
                    // following st++ restart the search at 0 in the new chunk.
                    if (st + ci.length > buffer.length) {
                        byte[] buffer2 = new byte[2097152];
                        len = bis.read(buffer2);
                        System.arraycopy(buffer, st, b, 0, buffer.length - st);
                        System.arraycopy(buffer2, 0, b, buffer.length - st, st
                            + ci.length - buffer.length);
                        buffer = buffer2;
                        st = -1;
                    } else {
                        System.arraycopy(buffer, st, b, 0, ci.length);
                    }
                    s = HexArray.makeString(b);
                    st++;
                } while (!ci.sig.matcher(s).matches());
            }
            return b;
        } catch (ArrayIndexOutOfBoundsException oobe) {
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Sets exactly one status, and the finally block logs it. The checks run in this order:
     * missing, empty, no signature (OK), too short, then the bytes are read and compared.
     * FILE_TOO_SHORT applies when offset plus length exceeds the file size; for example, with
     * offs=0 and length=4, a 3-byte file is too short. With no start marker the bytes come from
     * the fixed offset; with one, they come from moveToStart.
     */
    private static void validateSignature(FingerprintFile fi, ConfigItem ci) {
        File f = new File(fi.getPath());
        try {
            if (!f.exists()) {
                fi.setStatus(Status.FILE_MISSING);
                return;
            }
            if (f.length() == 0) {
                fi.setStatus(Status.FILE_EMPTY);
                return;
            }
            if (ci.sig == null) {
                fi.setStatus(Status.FILE_OK);
                return;
            }
            if (f.length() < ci.offs + ci.length) {
                fi.setStatus(Status.FILE_TOO_SHORT);
                return;
            }

            byte[] b = null;
            if (ci.start == null) {
                BufferedInputStream fr = new BufferedInputStream(new FileInputStream(f));
                try {
                    b = new byte[ci.length];
                    fr.skip(ci.offs);
                    fr.read(b, 0, b.length);
                } finally {
                    fr.close();
                }
            } else {
                b = FingerprintFactory.moveToStart(f, ci);
            }

            if (b != null) {
                String s = HexArray.makeString(b);
                if (!ci.sig.matcher(s).matches()) {
                    fi.setStatus(Status.FILE_SIGNATURE_MISMATCH);
                    return;
                }
                fi.setStatus(Status.FILE_OK);
                return;
            }
            // A null from moveToStart, meaning no marker led to matching bytes, counts as a
            // signature mismatch.
            fi.setStatus(Status.FILE_SIGNATURE_MISMATCH);
        } catch (java.io.FileNotFoundException ioe) {
            fi.setStatus(Status.FILE_MISSING);
            return;
        } catch (IOException ioe) {
            fi.setStatus(Status.FILE_NOT_READABLE);
            return;
        } finally {
            fi.logFileStatus();
        }
    }

    /**
     * The class has only static members, so it is never instantiated.
     */
    private FingerprintFactory() {
    }

}
