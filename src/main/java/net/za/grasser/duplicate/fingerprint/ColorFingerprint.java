package net.za.grasser.duplicate.fingerprint;

import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.configure.ColorFingerprintConfig;
import net.za.grasser.duplicate.fingerprint.configure.ConfigFactory;
import net.za.grasser.duplicate.util.HexArray;
import net.za.grasser.duplicate.util.res.Debug;
import net.za.grasser.duplicate.util.res.Messages;

import org.apache.log4j.Logger;

/** General color fingerprint. Uses subsampling to try to recognise images that
 * have been modified (resizing, etc...). <br>
 * First we make an array of <code>subdivide</code> images each derived from the
 * original (quantifying and pixelating it). These images are all "superimposed" on
 * each other to see if their color values are similar (within a certain threshhold).
 */

public class ColorFingerprint extends AbstractFingerprint {

	/**
	 * One scaled image: its width, height and packed RGB pixels, stored row by row. Width and
	 * height are kept as bytes, so sizes above 127 wrap to negative values.
	 */
	static class Entry {
		byte width, height;
		int[] rgb;

		/**
		 * Euclidean distance between two RGB colors; alpha is ignored. The maximum is sqrt(3 *
		 * 255^2) = sqrt(195075), about 441.7.
		 */
		static double distance(int rgb1, int rgb2) {
			int r = (rgb1 >> 16 & 255) - (rgb2 >> 16 & 255);
			int g = (rgb1 >> 8 & 255) - (rgb2 >> 8 & 255);
			int b = (rgb1 & 255) - (rgb2 & 255);
			return Math.sqrt(r * r +  g * g + b * b);
		}

		Entry(int pW, int pH, int[] pRgb) {
			width = (byte)pW;
			height = (byte)pH;
			rgb = pRgb;
		}

		/**
		 * Returns the average per-pixel color distance under the best of several orientations.
		 * Sizes must match directly or with width and height swapped, otherwise
		 * IllegalArgumentException is thrown.
		 */
		public double compareTo(Object other) {
			if (!(other instanceof Entry)) throw new IllegalArgumentException(Debug.getString(ColorFingerprint.class, 2));
			Entry ent = (Entry)other;
			if (!(ent.height == height && ent.width == width || ent.height == width && ent.width == height))
				throw new IllegalArgumentException(Debug.getString(ColorFingerprint.class, 1));

			if (width == 1 && height == 1) {
				return distance(rgb[0], ent.rgb[0]);
			}

			double r1 = 0.0;
			double r2 = 0.0;

			// For equal shapes this compares as-is (r1) and rotated 180 degrees (reversed pixel
			// order, r2).
			if (ent.height == height && ent.width == width) {
				for (int i=0; i<rgb.length; i++) {
					r1 += distance(rgb[i], ent.rgb[i]);
					r2 += distance(rgb[i], ent.rgb[rgb.length - i - 1]);
				}
			}
			else {
				// For transposed shapes this compares the other image rotated 90 degrees each way.
				for (int y=0; y<height; y++) {
					for (int x=0; x<width; x++) {
						r1 += distance(rgb[y * width + x], ent.rgb[x * height + height - y - 1]);
						r2 += distance(rgb[y * width + x], ent.rgb[(width - x - 1) * height + y]);
					}
				}
			}
			r1 = Math.min(r1, r2);
			// Square images can match in all four rotations, so both quarter-turn mappings are
			// also tried.
			if (width == height) {
				double r3 = 0;
				double r4 = 0;
				for (int y=0; y<width; y++) {
					for (int x=0; x<width; x++) {
						r3 += distance(rgb[y * width + x], ent.rgb[x * width + width - 1 - y]);
						r4 += distance(rgb[y * width + x], ent.rgb[(width - x - 1) * width + y]);
					}
				}
				r1 = Math.min(r1, Math.min(r3, r4));
			}
			return r1 / rgb.length;
		}
	}

	private static final Logger log = Logger.getLogger(ColorFingerprint.class);

	private static final String[] infoTypes = { "width", "height", "color depth", "transparency"};

	static {
		if (log.isInfoEnabled()) {
			Set<String> set = new HashSet<String>();
			String[] as = ImageIO.getWriterFormatNames();
			for (String element : as)
				set.add(element.toUpperCase());

			StringBuffer sb = new StringBuffer();
			sb.append('[');
			Iterator<String> it = set.iterator();
			if (it.hasNext()) sb.append(it.next());
			while (it.hasNext()) {
				sb.append(',').append(' ').append(it.next());
			}
			sb.append(']');
			List<StringBuffer> replace = new ArrayList<StringBuffer>();
			replace.add(sb);
			log.info(Debug.getString(ColorFingerprint.class, 3, replace));
		}
	}

	private static final ColorFingerprintConfig config = (ColorFingerprintConfig) ConfigFactory.getConfig(ColorFingerprint.class);

	/**
	 * The largest possible result of distance, used to turn a distance into a 0-100 score.
	 */
	private static final double MAX_DIST = Math.sqrt(195075);

	private static final String STR = "STR";
	private static final String ASP = "ASP";
	private static final String DASH_BC = "-BC";
	private static final String DASH_BL = "-BL";
	private static final String DASH_NN = "-NN";

	private static ArrayList<Entry> makeFingerlistFromPrint(byte[] pIn) {
		ArrayList<Entry>ret = new ArrayList<Entry>(4);
		// Parses width, height, then w*h*3 color bytes, repeated; a zero width or height, such as
		// from padding, ends the list.
		for (int j=0; j<pIn.length;) {
			int w = pIn[j++];
			int h = pIn[j++];
			if (w == 0 || h == 0) break;
			ret.add(new Entry(w, h, HexArray.makeInts(pIn, j, w*h*3, null, 0, 3)));
			j += w * h * 3;
		}
		return ret;
	}

	private static byte[] makeFingerprintFromList(ArrayList<Entry> pIn) {
		int j=0;
		// Sized for levels of 1x1, 2x2, 4x4 ... pixels: the sum of 4^i is (4^n-1)/3 pixels at 3
		// bytes each, which gives 4^n-1 bytes, plus 2 size bytes per level. For example, n=3 gives
		// 63+6=69. Aspect-kept levels hold fewer pixels, so the unused tail stays zero.
		byte[] fp = new byte[(int)Math.pow(4, config.getSubdivide()) -1 + (config.getSubdivide() << 1)];
		// each entry is stored as width, height and 3 bytes per pixel
		for (int i=0; i<config.getSubdivide(); i++) {
			Entry e = pIn.get(i);
			fp[j++] = e.width;
			fp[j++] = e.height;

			HexArray.makeBytes(e.rgb, 0, e.rgb.length, fp, j, 3);
			j += e.rgb.length * 3;


		}
		return fp;
	}

	private ArrayList<Entry> scaled_rgbs = null;

	public ColorFingerprint(FingerprintFile fi) {
		super(fi);
	}

	/** Returns additional information about the content of the image files in the match.
	 */

	@Override
	public void addInfo() {
		super.addInfo();
		try {
			BufferedImage image = ImageIO.read(new File(getFile().getPath()));

			Map<String, String> map = getFile().getInfo();
			map.put(infoTypes[0], String.valueOf(image.getWidth()));
			map.put(infoTypes[1], String.valueOf(image.getHeight()));
			map.put(infoTypes[2], String.valueOf(image.getColorModel().getPixelSize()));
			switch (image.getTransparency()) {
				case Transparency.BITMASK: map.put(infoTypes[3], Messages.getString(ColorFingerprint.class, 6)); break;
				case Transparency.TRANSLUCENT: map.put(infoTypes[3], Messages.getString(ColorFingerprint.class, 7)); break;
				default: map.put(infoTypes[3], Messages.getString(ColorFingerprint.class, 8)); break;
			}

			String[] props = image.getPropertyNames();

			if (props != null)
				for (String lString : props)
					map.put(lString, image.getProperty(lString).toString());
		} catch (Exception t) {
			log.error(Debug.getString(ColorFingerprint.class, 4), t);
		}
	}

	/** Returns the fingerprint legends.
	 *
	 * @return the legends
	 */

	@Override
	public String[] getInfoTypes() {
		return infoTypes;
	}

	/** Compares 2 fingerprints.
	 * A fingerprint is an array of color value that represent the content of the file. If the file
	 * is resized/resampled the fingerprint will be the same. (within some threshhold).
	 *
	 * @param pPF the ColorFingerprint to compare with this instance
	 * @return a float 0-100 that determines how close one fingerprint is to another.
	 */

	private float compare(ColorFingerprint pPF) {

		double dist = 0.0;

		try {
			// Levels are compared from coarsest to finest, stopping at the first level whose
			// distance exceeds the allowed share of MAX_DIST. The score comes from the last level
			// compared.
			for (int i=0; i<config.getSubdivide(); i++) {

				Entry a = scaled_rgbs.get(i);
				Entry b = pPF.scaled_rgbs.get(i);
				if (a == null || b == null)
					return (float)(100.00- dist * 100 / MAX_DIST);

				dist = a.compareTo(b);

				// For example, a threshold of 90 allows a distance of up to 10% of MAX_DIST, about
				// 44.2.
				if (dist > (100 - config.getSimilarityThreshhold()) / 100F * MAX_DIST)
					return (float)(100.0- dist * 100 / MAX_DIST);
			}
			return (float)(100.00- dist * 100 / MAX_DIST);
		} catch (IllegalArgumentException iae) {
			log.warn(iae.getMessage());
			return 0.0F;
		}
	}

	/** Returns the ColorFingerprint details. {@inheritDoc}
	 */

	@Override
	public String getClassName() {
		String cls = super.getClassName();

		switch (config.getScalingAlgorithm()) {
			case AffineTransformOp.TYPE_BICUBIC: cls += DASH_BC; break;
			case AffineTransformOp.TYPE_BILINEAR: cls += DASH_BL; break;
			default: cls += DASH_NN;
		}

		return cls + '-' + (config.isKeepaspect() ? ASP : STR);
	}

	/** Returns the ColorFingerprint threshhold. {@inheritDoc}
	 */

	@Override
	public float getSimilarityThreshhold() {
		return config.getSimilarityThreshhold();
	}

	/** Generates the image fingerprint for a file on disk.
	 */

	@Override
	protected void makeFingerprintFromFile() {

		try {
			BufferedImage image = ImageIO.read(new File(getFile().getPath()));

			preRead();

			int parts = 0;
			for (int i=0; i<config.getSubdivide(); i++) {
				// Level i targets at most 2^i pixels per side: 1, 2, 4 and so on.
				parts = (int)Math.pow(2, i);
				BufferedImage sc = scale(image, parts);

				int[] argbs = new int[sc.getWidth() * sc.getHeight()];

				sc.getRGB(0, 0, sc.getWidth(), sc.getHeight(), argbs, 0, sc.getWidth());

				scaled_rgbs.add(new Entry(sc.getWidth(), sc.getHeight(), argbs));
			}

			postRead();

		} catch (Exception e) {

		// Any image decoding or scaling failure marks the file corrupt instead of unreadable.
		getFile().setStatus(Status.FILE_CORRUPT);

		fingerprint = null;

		List<String> replace = new ArrayList<String>();
		replace.add(getFile().getPath());

		log.warn(Debug.getString(ColorFingerprint.class, 5, replace), e);
		}
	}

	/** Loads data from <code>fi</code> and determines the similarity between this instance and <code>fi</code>.
	 * The fingerprint for an image is a list of <code>subdivide</code> images where each image is scaled down to a size
	 * of at most 2^i x 2^i pixels. The scaling algorithm and whether the aspect ratio is kept come from the configuration.
	 * This list is then converted to a byte array and subjected to a similarity check. <code>0</code> implies very different,
	 * <code>100</code> implies exact.
	 *
	 * @param fi the second instance of fingerprint to compare against
	 * @return a float that determines how close one fingerprint is to another. range is from 0-100, 100 implies they are IDENTICAL.
	 */

	@Override
	public float matches(AbstractFingerprint fi) {

		FingerprintFile ff1 = getFile();
		FingerprintFile ff2 = fi.getFile();

			/* both files need to be readable */
		if (!(ff1.getStatus() == Status.FILE_OK || ff1.getStatus() == Status.FILE_SIGNATURE_MISMATCH) ||
			!(ff2.getStatus() == Status.FILE_OK || ff2.getStatus() == Status.FILE_SIGNATURE_MISMATCH))
			return 0.0F;

		// Two empty files count as identical without decoding either one.
		if (ff1.getLength() == 0 && ff2.getLength() == 0) return 100.0F;

		if (fi instanceof ColorFingerprint) {
			ColorFingerprint pf = (ColorFingerprint)fi;
			// Forces fingerprint generation, which may change a file's status, so the status is
			// checked again below.
			getFingerprint();
			pf.getFingerprint();
			if ((ff1.getStatus() == Status.FILE_OK || ff1.getStatus() == Status.FILE_SIGNATURE_MISMATCH) &&
				(ff2.getStatus() == Status.FILE_OK || ff2.getStatus() == Status.FILE_SIGNATURE_MISMATCH)) {


				// Rebuilds the level list from the byte fingerprint when it was supplied through
				// setFingerprint rather than computed.
				if (scaled_rgbs == null)
					scaled_rgbs = makeFingerlistFromPrint(getFingerprint());
				if (pf.scaled_rgbs == null)
					pf.scaled_rgbs = makeFingerlistFromPrint(pf.getFingerprint());

				return compare(pf);
			}
		}
			// other fingerprint types never match
		return 0.0F;
	}

	@Override
	protected void postRead() {
		fingerprint = makeFingerprintFromList(scaled_rgbs);
	}

	@Override
	protected void preRead() {
		scaled_rgbs = new ArrayList<Entry>(config.getSubdivide());
	}

	private BufferedImage scale(BufferedImage bufiSource, int parts) {
		double scaleX = 0.0, scaleY = 0.0;

		int w = bufiSource.getWidth();
		int h = bufiSource.getHeight();

		// Aspect ratio is kept only from 4 pixels upward; the 1x1 and 2x2 levels are always
		// stretched to squares, so every image gets comparable coarse levels.
		if (config.isKeepaspect() && parts > 2) {
			if (w < h) {
				// The longer side is scaled to parts pixels. For example, 400x200 at parts=4 gives
				// scale 0.01, producing 4x2.
				scaleY = parts / (double)h;
				scaleX = scaleY;
			} else {
				scaleX = parts / (double)w;
				scaleY = scaleX;
			}
		} else {
			scaleX = parts / (double)w;
			scaleY = parts / (double)h;
		}

		AffineTransform tx = new AffineTransform();
		tx.scale( scaleX, scaleY );
		AffineTransformOp op = new AffineTransformOp(tx, config.getScalingAlgorithm());
		bufiSource = op.filter(bufiSource, null);

		return bufiSource;
	}

	@Override
	protected void update(byte[] pBuffer, int pLength) {
	}
}
