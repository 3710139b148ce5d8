/*
 * Holds the image color-fingerprint settings as a lazily created singleton: the subdivision level,
 * whether to keep the aspect ratio, and a scaling algorithm code from 1 to 3. All three are read
 * from Configure under this class's name when the instance is constructed. The static block
 * registers a factory, so ConfigFactory can find this class by its simple name once it is loaded.
 */
package net.za.grasser.duplicate.fingerprint.configure;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.res.Debug;
import net.za.grasser.duplicate.util.res.Messages;

import org.apache.log4j.Logger;

public class ColorFingerprintConfig extends FingerprintConfig
{
	private static final String BICUBIC = "BICUBIC";
	private static final String BILINEAR = "BILINEAR";
	private static final String NEAREST_NEIGHBOR = "NEAREST NEIGHBOR";
	private static final String SCALING_ALGORITHM = "scaling algorithm";
	private static final String KEEP_ASPECT = "keep aspect";
	private static final String SUBDIVISION_LEVEL = "subdivision level";

	private static final long serialVersionUID = 4351025227180155410L;

	private static final Logger log = Logger.getLogger(ColorFingerprintConfig.class);

	static
	{
		ConfigFactory.addFactory(ColorFingerprintConfig.class.getSimpleName(), new Factory());
	}

	static class Factory extends ConfigFactory
	{
		@Override
		protected FingerprintConfig create() { return getInstance(); }
	}

    /**
     * Created on the first getInstance call and returned on every call after that; creation is not
     * synchronised.
     */
    private static FingerprintConfig fc = null;

    public static final FingerprintConfig getInstance()
    {
        if (fc == null)
		{
            fc = new ColorFingerprintConfig();
        }

		return fc;
    }

	private int subdivide = 3;

	private boolean keepaspect = true;

	// 1 = nearest neighbor, 2 = bilinear, 3 = bicubic
	private int scalingAlgorithm = 2;

	/**
	 * The display name for code c sits at index c - 1.
	 */
	private final String[] scalings = { NEAREST_NEIGHBOR, BILINEAR, BICUBIC };

	/** Usage: use the singleton */
	private ColorFingerprintConfig()
	{
		setSubdivide(Configure.getIntProperty(SUBDIVISION_LEVEL,subdivide,ColorFingerprintConfig.class.getName()));
		setKeepaspect(Configure.getBooleanProperty(KEEP_ASPECT,keepaspect,ColorFingerprintConfig.class.getName()));
		setScalingAlgorithm(Configure.getProperty(SCALING_ALGORITHM,NEAREST_NEIGHBOR,ColorFingerprintConfig.class.getName()));
	}

	public String getFingerprintName()
	{
		return Messages.getString(ColorFingerprintConfig.class,1);
	}

	public int getScalingAlgorithm() { return scalingAlgorithm; }

	public String[] getScalingAlgorithms() { return scalings; }

	public final int getSubdivide(){return subdivide;}

	public boolean isKeepaspect() {return keepaspect;}

	public void setKeepaspect(boolean pKeepaspect){keepaspect = pKeepaspect;}

	/**
	 * Matches on the first three letters after upper-casing, so "bicubic" and "bic" give 3 and
	 * "bil" gives 2. Text that matches none of the names falls back to 1.
	 */
	public void setScalingAlgorithm(String pScalingAlgorithm)
	{
		String alg = pScalingAlgorithm.toUpperCase();
		try
		{
			if (alg.startsWith(NEAREST_NEIGHBOR.substring(0,3)))
			{
				scalingAlgorithm = 1;
			}
			else
			if (alg.startsWith(BILINEAR.substring(0,3)))
			{
				scalingAlgorithm = 2;
			}
			else
			if (alg.startsWith(BICUBIC.substring(0,3)))
			{
				scalingAlgorithm = 3;
			}
			else
			{
				scalingAlgorithm = 1;
			}
		}
		catch (RuntimeException re)
		{
			log.warn(Debug.getString(ColorFingerprintConfig.class, 2),re);
			scalingAlgorithm = 1;

		}
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setScalingAlgorithm(int pScalingAlgorithm)
	{
		scalingAlgorithm = pScalingAlgorithm;
	}

	public void setSubdivide(int pSub)
	{
		subdivide = pSub;
	}
}
