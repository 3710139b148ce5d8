package net.za.grasser.duplicate.fingerprint.configure;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.res.Messages;

/**
 * The configuration data object for the SIF duplicate finder.
 * 
 */
public class SifFingerprintConfig extends FingerprintConfig {
	/** The fingerprint length property. */
	private static final String FINGERPRINT_LENGTH = "fingerprint length";

	/*
	 * Create the "instance" to register itself with the ConfigFactory. This is
	 * called during class initialization.
	 */
	static {
		// Registration happens only when this class is initialised.
		ConfigFactory.addFactory(SifFingerprintConfig.class.getSimpleName(),
				new SifFingerprintConfig.Factory());
	}

	/*
	 * This is a class to allow instance creation via the ConfigFactory.
	 * 
	 */
	static class Factory extends ConfigFactory {
		/**
		 * Return the instance of SifFingerprintConfig.
		 */
		@Override
		protected FingerprintConfig create() {
			// Always returns the shared instance.
			return SifFingerprintConfig.getInstance();
		}
	}
	private static final long serialVersionUID = -6670081421023626776L;

	/** The configuration object. */
	private static FingerprintConfig fc = null;

	/** The length of the array slices to use for fingerprinting. */
	protected int fingerLength = 20;

	/**
	 * Private constructor.
	 */
	private SifFingerprintConfig() {
		// Uses the field initialiser value of 20 as the default when the property is absent. No
		// range check is done, so zero or a negative length is stored as given.
		setFingerLength(Configure.getIntProperty(FINGERPRINT_LENGTH,
				fingerLength, SifFingerprintConfig.class.getName()));
	}

	/**
	 * Return the instance of the configuration object.
	 * 
	 * @return The configuration object.
	 */
	public final static FingerprintConfig getInstance() {
		// Lazy, unsynchronised creation of the single instance.
		if (fc == null) {
			fc = new SifFingerprintConfig();
		}

		return fc;
	}

	/**
	 * Return the fingerprint length.
	 * 
	 * @return the fingerprint length.
	 */
	public final int getFingerLength() {
		return fingerLength;
	}

	/**
	 * Set the fingerprint length.
	 * 
	 * @param pLength
	 *            The length of the file slices to use when fingerprinting.
	 */
	public void setFingerLength(int pLength) {
		// Not constrained or bound: no veto or change event is fired.
		this.fingerLength = pLength;
	}

	/**
	 * Return the name of the fingerprinter.
	 * 
	 * @return The fingerprinter name.
	 */
	@Override
	public String getFingerprintName() {
		return Messages.getString(SifFingerprintConfig.class, 1);
	}
}
