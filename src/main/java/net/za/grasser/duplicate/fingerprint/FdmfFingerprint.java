package net.za.grasser.duplicate.fingerprint;

import com.sun.media.sound.JDK13Services;

import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.FormatConversionProvider;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.configure.ConfigFactory;
import net.za.grasser.duplicate.fingerprint.configure.FdmfFingerprintConfig;
import net.za.grasser.duplicate.util.fft.Complex;
import net.za.grasser.duplicate.util.fft.FFT;
import net.za.grasser.duplicate.util.res.Debug;

import org.apache.log4j.Logger;

/**
 * <h3>FdmfFingerprint</h3>
 * <p>
 *   Perceptual audio fingerprint built from the energy, ratio and twist of frequency bands
 *   over successive chunks of the audio stream. It should be used for audio files only.
 * </p>
 */
public class FdmfFingerprint extends AbstractFingerprint {

	public FdmfFingerprint (FingerprintFile fi) {
		super (fi);
	}
	
	private static final Logger log = Logger.getLogger (FdmfFingerprint.class);
	private static final String infoTypes [] = {
		"format"
	};
	private static final int MAX_CHUNKS = 256;
	private static final int NUM_BANDS = 4;
	private static final int[] frequency = new int[] {
		3, 15, 90, 600, 5000
	};
	private static final String KAIS = "KAIS-";
	private static final String WELC = "WELC";
	private static final String BART = "BART";
	private static final String RACO = "RACO-";
	private static final String HANN = "HANN";
	private static final String HAMM = "HAMM";
	private static final String RECT = "RECT";
	private static final FdmfFingerprintConfig config = (FdmfFingerprintConfig) ConfigFactory.getConfig (FdmfFingerprint.class);
	/**
	 * Logs the source encodings of every format conversion provider once, when the class is
	 * loaded.
	 */
	private static void loadEncodings () {
		Set<String> set = new HashSet<String> ();
		Iterator<FormatConversionProvider> it = (Iterator<FormatConversionProvider>) JDK13Services.getProviders (FormatConversionProvider.class).iterator ();
		while (it.hasNext ()) {
			FormatConversionProvider fcp = it.next ();
			AudioFormat.Encoding[] as = fcp.getSourceEncodings ();
			for (AudioFormat.Encoding element : as) {
				set.add (element.toString ());
			}
		}
		if (log.isInfoEnabled ()) {
			StringBuffer sb = new StringBuffer (100);
			sb.append ('[');
			Iterator<String> it2 = set.iterator ();
			if (it2.hasNext ()) {
				sb.append (it2.next ());
			}
			while (it2.hasNext ()) {
				sb.append (',').append (' ').append (it2.next ());
			}
			sb.append (']');
			List<StringBuffer> replace = new ArrayList<StringBuffer>();
			replace.add(sb);
			log.info(Debug.getString(FdmfFingerprint.class, 1,replace));
		}
	}
	static {
		loadEncodings ();
	}
	
	/**
	 * match quality is scored as how many bits set out of total possible, compared between the
	 * two fingerprints, colored by (inverse) noise - number of flipped bits.
	 *  
	 * @return % match
	 */
	private static double compare (byte[] fingerprintA, byte[] fingerprintB) {
		double match = 0;
		// Each fingerprint is three equal sections, one per metric, so a section starts at j times
		// the section length; fingerprints of different sizes are compared only over the shorter
		// section length.
		double lena = fingerprintA.length / 3;
		double lenb = fingerprintB.length / 3;
		double len = Math.min(lena, lenb);
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < len; i++) {
				// XOR of the two bytes, XORed again with 0xff, sets a bit wherever the two
				// fingerprints agree, so the bit count is the number of matching bits in that
				// byte.
				BigInteger x = new BigInteger (String.valueOf(((fingerprintA[j*(int)lena + i] & 0xff) ^ (fingerprintB[j*(int)lenb + i] & 0xff)) ^ 0xff));
				match += x.bitCount();
			}
		}
		// Eight bits per byte times three sections gives len * 24 possible agreeing bits; two
		// equal fingerprints score 100, and two zero-length fingerprints divide zero by zero.
		return ((match / (len*24)) * 100);
	}

	/**
	 * calculates a median value.
	 */
	private static double median (List<Double> pList) {
		int length = pList.size();
		List<Double> clone = new ArrayList<Double> (pList);
		Collections.sort(clone);
		if (length % 2 == 0) {
			// For an even count this averages the two middle values of the sorted copy; with four
			// values it averages indexes 1 and 2.
			return (clone.get(length >> 1) + clone.get((length - 2)>>1)) / 2;
		} else {
			return clone.get((length - 1)>>1);
		}
	}

	/**
	 * quantizes the sequence abs() value by median. Sets bits in an array of bytes based on
	 * if the value is > the median.
	 */
	private static byte[] quantize (Complex[] pArray) {
		List<Double> list = new ArrayList<Double> (pArray.length);
		for (Complex element : pArray) {
			list.add(new Double(element.abs()));
		}
		double median = median(list);
		// One bit per value, packed most significant bit first; with fewer than eight values the
		// array is empty and the write to bits[0] fails.
		byte[] bits = new byte[list.size() >> 3];
		Iterator<Double> it = list.iterator();
		int i = 7;
		int j = 0;
		bits[0] = 0;
		while (it.hasNext()) {
			double d = it.next().doubleValue();
			if (d > median) {
				bits[j] |= (1 << i);
			}
			if (i > 0) {
				i--;
			} else {
				i = 7;
				j++;
				// The next byte is cleared only when more values follow, so a list whose size is a
				// multiple of eight never writes past the end of the array.
				if (it.hasNext()) {
					bits[j] = 0;
				}
			}
		}
		return bits;
	}
	
	/**
	 * Retrieves the String representation of this fingerprint builder
	 */
	@Override
	public String getClassName () {
		StringBuffer sb = new StringBuffer ();
		sb.append (super.getClassName ()).append('-');
		switch (config.getWindowType ()) {
		case FdmfFingerprintConfig.WINDOW_HANNING:
			sb.append(HANN);
			break;
		case FdmfFingerprintConfig.WINDOW_HAMMING:
			sb.append(HAMM);
			break;
		case FdmfFingerprintConfig.WINDOW_KAISER:
			sb.append(KAIS).append(config.getAlpha ());
			break;
		case FdmfFingerprintConfig.WINDOW_RAISED_COSINE:
			sb.append(RACO).append(config.getAlpha ());
			break;
		case FdmfFingerprintConfig.WINDOW_BARTLETT:
			sb.append(BART);
			break;
		case FdmfFingerprintConfig.WINDOW_WELCH:
			sb.append(WELC);
			break;
		default:
			sb.append(RECT);
			break;
		}
		return sb.toString ();
	}
	
	/**
	 * Retrieves the match threshhold above which a file is considered found and similar.
	 */
	@Override
	public float getSimilarityThreshhold () {
		return config.getSimilarityThreshhold();
	}

	boolean started = true;
	int fftPos = 0;
	Complex[] fftInputArray = null;
	int chunkPos = 0;
	Complex[] energyBuffer = null;
	Complex[] ratioBuffer = null;
	Complex[] twistBuffer = null;
	
	@Override
	protected void preRead() {
		started = true;
		fftPos = 0;
		fftInputArray = new Complex[FdmfFingerprintConfig.CHUNK_SAMPLES];
		chunkPos = 0;
		energyBuffer = new Complex[MAX_CHUNKS];
		ratioBuffer = new Complex[MAX_CHUNKS];
		twistBuffer = new Complex[MAX_CHUNKS];
	}

	private double[] calculateBandEnergies (Complex[] fftOutputArray) {
		double be[] = new double[NUM_BANDS];
		int i = 0, b= 0;
		for (b = 0; b < NUM_BANDS; b++) {
			be[b] = 0;
			// Band b covers FFT bins frequency[b] up to, not including, frequency[b+1], so the
			// bands are 3-14, 15-89, 90-599 and 600-4999, and the table needs NUM_BANDS + 1
			// entries.
			for (i = frequency[b]; i < frequency[b+1]; i++) {
				be[b] += fftOutputArray[i].scale();
			}
			// The summed bin magnitudes are divided by the FFT length before the square root,
			// giving a root-mean value per band.
			be[b] /= FdmfFingerprintConfig.CHUNK_SAMPLES;
			be[b] = Math.sqrt(be[b]);
		}
		return be;
	}
	
	/**
	 * Creates three metrics for this chunk - energy, ratio and twist
	 */
	void chunkMetrics (double[] be) {
		double ratio = 0;
		double twist = 0;
		double lows = 0;
		double odds = 0;
		lows = be[0] + be[1];
		double highs = be[2] + be[3];
		double evens = be[0] + be[2];
		odds = be[1] + be[3];
		// The low and odd sums are kept at least .001 so the divisions below never divide by zero.
		lows = Math.abs(lows) < .001 ? .001 : lows;
		odds = Math.abs(odds) < .001 ? .001 : odds;
		double energy = lows + highs;
		ratio = highs / lows;
		twist = evens / odds;
		// Ratio and twist are capped at 20, which also holds back a near-silent low or odd band.
		ratio = Math.abs(ratio) > 20 ? 20 : ratio;
		twist = Math.abs(twist) > 20 ? 20 : twist;
		// Writes into slot chunkPos; callers stop at MAX_CHUNKS so the index stays within the
		// buffers.
		energyBuffer[chunkPos] = new Complex (energy, 0);
		ratioBuffer[chunkPos] = new Complex (ratio, 0);
		twistBuffer[chunkPos] = new Complex (twist, 0);
	}

	/**
	 * converts from bytes in buffer to array of complex, returns resume position, and offset into buffer
	 */
	private Point convertAudioToComplex (
			final byte buffer[],	// input buffer 
			Complex in[],			// complex array for fft input
			final int offs,			// position in input buffer
			final int length,		// length of input buffer
			final int pos) {			// resume position in complex array
		int j = offs;
		int i;
		// Each step reads four bytes, one little-endian 16-bit left sample and one right sample,
		// and stores their sum as one real value; the high bytes keep their sign.
		for (i = pos; (i < FdmfFingerprintConfig.CHUNK_SAMPLES) && (j < length);) {
			int left = 0;
			int right = 0;
			left = buffer[j++] & 0xff;
			left |= buffer[j++] << 8;
			right = buffer[j++] & 0xff;
			right |= buffer[j++] << 8;
			in[i++] = new Complex (left + right, 0);
		}
		// Returns the next free slot in the complex array as x and the next unread byte in the
		// buffer as y.
		return new Point (i, j);
	}

	@Override
	protected void update (byte[] pBuffer, int pLength) {

	    // only start writing when the first byte that is non-zero is found

		int baPos = 0;

		// Leading zero bytes are skipped until the first non-zero byte, so silence at the start
		// does not shift the chunks; a buffer that is all zero is ignored while nothing has
		// started.
		if (started) {
	        int i;
			for (i = 0; i < pLength; i++) {
				if (pBuffer[i] != 0) {
					// Starts at the four-byte frame that holds the first non-zero byte.
					baPos = i & ~3;
					break;
				}
			}
			if (i == pLength) {
				return;
			}
		}
        
		started = false;
		Point ret = convertAudioToComplex (pBuffer, fftInputArray, baPos, pLength, fftPos);
		// A full array of CHUNK_SAMPLES samples is turned into one chunk and refilled from the rest
		// of the buffer; a partly filled array is carried over through fftPos to the next call.
		while ((baPos < pLength) && (chunkPos < MAX_CHUNKS)) {
			fftPos = ret.x;
			baPos = ret.y;
			if (fftPos == FdmfFingerprintConfig.CHUNK_SAMPLES) {
				// process fft buffer
				Complex[] fftOutputArray = FFT.fft2(FFT.window(fftInputArray, config.getWindow ()));
				// generate chunk metrics, advance chunk position
				chunkMetrics(calculateBandEnergies (fftOutputArray));
				chunkPos += 1;
				// reprime the complex array
				if (baPos < pLength) {
					ret = convertAudioToComplex (pBuffer, fftInputArray, baPos, pLength, 0);
				}
			}
		}
	}

	@Override
	protected void postRead () {
		fftInputArray = null;
		if (chunkPos > 0) {
			// Keeps only the largest power of two not above chunkPos, as the FFT over chunks needs
			// a power-of-two length; 200 chunks give 128, so the last 72 chunk metrics are
			// dropped.
			int len = (int) Math.pow (2, (int) (Math.log(chunkPos) / Math.log(2)));
			Complex[] eb = new Complex [len];
			Complex[] rb = new Complex [len];
			Complex[] tb = new Complex [len];
			System.arraycopy(energyBuffer, 0, eb, 0, len);
			System.arraycopy(ratioBuffer, 0, rb, 0, len);
			System.arraycopy(twistBuffer, 0, tb, 0, len);
			energyBuffer = null;
			ratioBuffer = null;
			twistBuffer = null;
			double[] wt = config.makeWindow(len);
			eb = FFT.fft2(FFT.window(eb, wt));
			rb = FFT.fft2(FFT.window(rb, wt));
			tb = FFT.fft2(FFT.window(tb, wt));
			// Each metric stream yields len bits, so the fingerprint holds 3 * len / 8 bytes, laid
			// out as energy, then ratio, then twist; with len 128 that is 16 bytes per metric and
			// 48 in all.
			fingerprint = new byte [(eb.length + rb.length + tb.length) >> 3];
			byte[] l1 = quantize (eb);
			System.arraycopy(l1, 0, fingerprint, 0, l1.length);
			byte[] l2 = quantize (rb);
			System.arraycopy(l2, 0, fingerprint, l1.length, l2.length);
			byte[] l3 = quantize (tb);
			System.arraycopy(l3, 0, fingerprint, l1.length + l2.length, l3.length);
		}
	}

	/**
	 * Creates the fingerprint from the audio file. The stream is converted to 16 bit stereo PCM
	 * where needed and read chunk by chunk into the fingerprint buffers.
	 */
	@Override
	protected void makeFingerprintFromFile () {

		File f = new File (getFile().getPath());
		// Target format is 44100 Hz, 16-bit, two channels, signed little-endian, which matches the
		// four bytes per frame read by convertAudioToComplex.
		AudioFormat audioFormat = new AudioFormat(44100, 16, 2, true, false);

	    int bufferSize;
		AudioInputStream converted = null;
		AudioInputStream inFileAIS = null;
		SourceDataLine dataLine = null;
		try {
			
			inFileAIS = AudioSystem.getAudioInputStream(f);

			if (audioFormat.equals(inFileAIS.getFormat())) {
                converted = inFileAIS;
            } else if (
            		(inFileAIS.getFormat().getEncoding() == AudioFormat.Encoding.PCM_SIGNED) ||
            		(inFileAIS.getFormat().getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED)
            		) {
            	audioFormat = new AudioFormat(
            			AudioFormat.Encoding.PCM_SIGNED,
            			44100,
            			16,
            			2,
            			4,
            			44100 ,
            			false
            	);
	            converted = AudioSystem.getAudioInputStream(audioFormat, inFileAIS);
            } else if (AudioSystem.isConversionSupported (audioFormat, inFileAIS.getFormat())) {
            	converted = AudioSystem.getAudioInputStream (audioFormat, inFileAIS);
            	
            } else {
            	List<AudioFormat> replace = new ArrayList<AudioFormat>();
    			replace.add(inFileAIS.getFormat());
    			replace.add(audioFormat);
            	throw new Exception(Debug.getString(FdmfFingerprint.class, 3));
            }
            
            DataLine.Info info = new DataLine.Info(SourceDataLine.class,
                 audioFormat);
        
            // Nothing is written to the line, so a machine without one still reads the file.
            if (AudioSystem.isLineSupported(info)) {
                dataLine = (SourceDataLine)AudioSystem.getLine(info);
            
                dataLine.open(audioFormat);
                dataLine.start();
            }
			
			preRead ();
            
            // The buffer holds one second of audio: 44100 frames times the frame size, which is
            // 176400 bytes for 16-bit stereo.
            bufferSize = ((int)audioFormat.getSampleRate() * audioFormat.getFrameSize());
		    byte[] buffer = new byte[bufferSize];
	
		    int bytesRead = 0;
			// Reading stops at end of stream or once MAX_CHUNKS chunks are filled, so at most 256
			// chunks of 16384 samples are used.
			while (((bytesRead = converted.read(buffer, 0, bufferSize)) >= 0) && (chunkPos < MAX_CHUNKS)) {
				update (buffer, bytesRead);
			}
			buffer = null;
			
			postRead ();
		
		} catch (Exception e) {
			getFile().setStatus (Status.FILE_CORRUPT);
			fingerprint = null;
			List<String> replace = new ArrayList<String>();
			replace.add(getFile().getPath());
			log.warn(Debug.getString(FdmfFingerprint.class, 5,replace),e);
		} finally {
			if (dataLine != null) {
				dataLine.drain();
				dataLine.close();
			}
			try {
				if (converted != null) {
					converted.close();
				}
				if (inFileAIS != null) {
					inFileAIS.close();
				}
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * Compares this fingerprint to another supplied by calling getFingerprint().
	 */
	@Override
	public float matches (AbstractFingerprint fi) {
		FingerprintFile ff1 = this.getFile ();
		FingerprintFile ff2 = fi.getFile ();
		if (
				((ff1.getStatus () == Status.FILE_OK) || (ff1.getStatus () == Status.FILE_SIGNATURE_MISMATCH)) &&
				((ff2.getStatus () == Status.FILE_OK) || (ff2.getStatus () == Status.FILE_SIGNATURE_MISMATCH))
				) {
			// Two empty files count as a full match without comparing fingerprints.
			if ((ff1.getLength () == 0) && (ff2.getLength () == 0)) {
				return 100;
			}
			if (fi instanceof FdmfFingerprint) {
				FdmfFingerprint pf = (FdmfFingerprint) fi;
				byte[] fingerprintA = this.getFingerprint ();
				byte[] fingerprintB = pf.getFingerprint ();
				if (
					((ff1.getStatus () == Status.FILE_OK) || (ff1.getStatus () == Status.FILE_SIGNATURE_MISMATCH)) &&
					((ff2.getStatus () == Status.FILE_OK) || (ff2.getStatus () == Status.FILE_SIGNATURE_MISMATCH))
					) {
					// A missing fingerprint on a file marked usable marks that file corrupt and
					// scores 0.
					if (fingerprintA == null) {
						List<FingerprintFile> replace = new ArrayList<FingerprintFile>();
						replace.add(ff1);
						log.error(Debug.getString(FdmfFingerprint.class, 6,replace));
						ff1.setStatus(Status.FILE_CORRUPT);
						return 0;
					}
					if (fingerprintB == null) {
						List<FingerprintFile> replace = new ArrayList<FingerprintFile>();
						replace.add(ff2);
						log.error(Debug.getString(FdmfFingerprint.class, 6,replace));
						ff2.setStatus(Status.FILE_CORRUPT);
						return 0;
					}
					return (float) compare (fingerprintA, fingerprintB);
				}
			}
		}
		return 0;
	}

	/**
	 * Loads the audio format and the file and format properties of the file as metadata.
	 */
	@Override
	public void addInfo () {
		super.addInfo ();
		try {
			Map<String, String> map = getFile ().getInfo ();
			File file = new File (getFile().getPath());
			AudioFileFormat baseFileFormat = AudioSystem.getAudioFileFormat(file);
			AudioInputStream ais = AudioSystem.getAudioInputStream(file);
			map.put(infoTypes[0], ais.getFormat().toString());
			ais.close();
			Map<String, Object> properties = baseFileFormat.properties();
			if (properties != null) {
				for (String key : properties.keySet()) {
					Object value = properties.get(key);
					// Stream-valued properties are read through to the end, and their text is not
					// put into the map.
					if (value instanceof InputStream) {
						InputStream stream = (InputStream) value;
						byte[] buffer = new byte[256];
						StringBuffer sb = new StringBuffer();
						int len = stream.read(buffer);
						while (len > 0) {
							sb.append(new String(buffer, 0, len));
							len = stream.read(buffer);
						}
					} else {
						map.put(key, value.toString());
					}
				}
			}
			properties = baseFileFormat.getFormat().properties();
			if (properties != null) {
				for (String key : properties.keySet()) {
					map.put(key, properties.get(key).toString());
				}
			}
		} catch (Exception e) {
			log.error(Debug.getString(FdmfFingerprint.class, 2),e);
		}
	}

	/**
	 * Method retrieves an array of strings which are the names of the metadata types used by
	 * this handler.
	 */
	@Override
	public String[] getInfoTypes() {
		return infoTypes;
	}

}
