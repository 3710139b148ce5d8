/*
 * Holds the settings for the frequency-domain fingerprint as a lazily created singleton: a window
 * type code, an alpha parameter, and a window array precomputed for CHUNK_SAMPLES samples. The
 * constructor reads the window name from Configure, and setWindowType turns it into a code, reads
 * alpha for the two window types that use it, and rebuilds the window through makeWindow. The
 * static block registers a factory so ConfigFactory can find this class.
 */
package net.za.grasser.duplicate.fingerprint.configure;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.fft.FFT;
import net.za.grasser.duplicate.util.res.Messages;

public class FdmfFingerprintConfig extends FingerprintConfig
{
	private static final String ALPHA = "alpha";

	private static final String WINDOW = "window";

	private static final String KAISER = "KAISER";
	private static final String WELCH = "WELCH";
	private static final String BARTLETT = "BARTLETT";
	private static final String TRIANGULAR = "TRIANGULAR";
	private static final String RAISED_COSINE = "RAISED COSINE";
	private static final String HANNING = "HANNING";
	private static final String HAMMING = "HAMMING";
	private static final String RECTANGULAR = "RECTANGULAR";

	private static final long serialVersionUID = -1603772768877742066L;

	static
	{
		ConfigFactory.addFactory(FdmfFingerprintConfig.class.getSimpleName(), new Factory());
	}

	static class Factory extends ConfigFactory
	{
		@Override
		protected FingerprintConfig create() { return getInstance(); }
	}

	/** Usage: use the singleton */
	private FdmfFingerprintConfig()
	{
		// The field initialisers below run before this body, so windowType and alpha already hold
		// their defaults here.
		setWindowType(Configure.getProperty(WINDOW,RECTANGULAR,FdmfFingerprintConfig.class.getName()));
	}

    private static FingerprintConfig fc = null;

    public static final FingerprintConfig getInstance()
    {
        if (fc == null)
		{
            fc = new FdmfFingerprintConfig();
        }

		return fc;
    }

	private int windowType = WINDOW_RECTANGULAR;
	/**
	 * Used only by the raised-cosine and Kaiser windows.
	 */
	private double alpha = 5.0;

	private double[] window;
	/**
	 * Names accepted by setWindowType(String). A name's position here is not its WINDOW_ code:
	 * HAMMING is at index 1, but WINDOW_HAMMING is 2.
	 */
	private final String[] windowTypes = {RECTANGULAR,HAMMING,HANNING,RAISED_COSINE,BARTLETT,WELCH,KAISER};

	/**
	 * Length of the window array that the setters build.
	 */
	public static final int CHUNK_SAMPLES = 16384;
	public static final int WINDOW_KAISER = 6;
	public static final int WINDOW_BARTLETT = 5;
	public static final int WINDOW_WELCH = 4;
	public static final int WINDOW_RAISED_COSINE = 3;
	public static final int WINDOW_HAMMING = 2;
	public static final int WINDOW_HANNING = 1;
	public static final int WINDOW_RECTANGULAR = 0;

	public int getWindowType() { return windowType; }

	public String[] getWindowTypes()
	{
		return windowTypes;
	}

	/**
	 * Matches on the first three letters after upper-casing, so "hamming" gives WINDOW_HAMMING and
	 * "han" gives WINDOW_HANNING. Both "bar" and "tri" give WINDOW_BARTLETT. Anything unmatched
	 * gives WINDOW_RECTANGULAR.
	 */
	public void setWindowType(String pWindowType)
	{
		String win = pWindowType.toUpperCase();
		if (win.startsWith(HAMMING.substring(0,3)))
		{
			windowType = WINDOW_HAMMING;
		}
		else
		if (win.startsWith(HANNING.substring(0,3)))
		{
			windowType = WINDOW_HANNING;
		}
		else
		if (win.startsWith(RAISED_COSINE.substring(0,3)))
		{
			windowType = WINDOW_RAISED_COSINE;
			// The configured alpha falls back to 0.5 for this window, whereas the Kaiser branch
			// falls back to the current alpha, 5.0 by default.
			setAlpha(Configure.getDoubleProperty(ALPHA,.5,FdmfFingerprintConfig.class.getName()));
		}
		else
		if (win.startsWith(BARTLETT.substring(0,3)) || win.startsWith(TRIANGULAR.substring(0,3)))
		{
			windowType = WINDOW_BARTLETT;
		}
		else
		if (win.startsWith(WELCH.substring(0,3)))
		{
			windowType = WINDOW_WELCH;
		}
		else
		if (win.startsWith(KAISER.substring(0,3)))
		{
			windowType = WINDOW_KAISER;
			setAlpha(Configure.getDoubleProperty(ALPHA,alpha,FdmfFingerprintConfig.class.getName()));
		}
		else
		{
			windowType = WINDOW_RECTANGULAR;
		}

		// The window is recomputed by both window type setters; setAlpha leaves the cached window
		// unchanged.
		window = makeWindow(CHUNK_SAMPLES);
	}

	/**
	 * Stores the code without a range check; an unknown code gets the same result from makeWindow
	 * as rectangular.
	 */
	public void setWindowType(int pType)
	{
		windowType = pType;
		window = makeWindow(CHUNK_SAMPLES);
	}

	public double getAlpha() { return alpha; }

	public void setAlpha(double pAlpha) { alpha = pAlpha; }

	/**
	 * Returns the array built by the last window-type setter, not a copy.
	 */
	public double[] getWindow() { return window; }

	/**
	 * WINDOW_RECTANGULAR has no case here, so it and any unknown code return null.
	 */
	public double[] makeWindow(int length)
	{
		double[] window = null;
		switch (windowType)
		{
		case WINDOW_HANNING:
			window = FFT.setupHanningWindow(length);
			break;
		case WINDOW_HAMMING:
			window = FFT.setupHammingWindow(length);
			break;
		case WINDOW_RAISED_COSINE:
			window = FFT.setupRaisedCosineWindow(length,alpha);
			break;
		case WINDOW_WELCH:
			window = FFT.setupWelchWindow(length);
			break;
		case WINDOW_BARTLETT:
			window = FFT.setupBartlettWindow(length);
			break;
		case WINDOW_KAISER:
			window = FFT.setupKaiserWindow(length,alpha);
			break;
		}
		return window;
	}

	public String getFingerprintName()
	{
		return Messages.getString(FdmfFingerprintConfig.class,1);
	}
}
