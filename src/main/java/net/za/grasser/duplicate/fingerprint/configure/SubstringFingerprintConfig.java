package net.za.grasser.duplicate.fingerprint.configure;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.res.Messages;

/**
 * Fingerprint configuration object. There is an instance of this class created
 * to identify the fact that a fingerprinter exists.
 * 
 */
public class SubstringFingerprintConfig extends FingerprintConfig {
	/** The fingerprint length property. */
	private static final String FINGERPRINT_LENGTH = "fingerprint length";

	/*
	 * Create the "instance" to register itself with the ConfigFactory. This is
	 * called during class initialization.
	 */
	static {
		// Registration under the simple class name happens only when this class is initialised.
		// Until then ConfigFactory cannot find it.
		ConfigFactory.addFactory(
				SubstringFingerprintConfig.class.getSimpleName(),
				new SubstringFingerprintConfig.Factory());
	}

	/*
	 * This is a class to allow instance creation via the ConfigFactory.
	 * 
	 */
	static class Factory extends ConfigFactory {
		/**
		 * Return the instance of SubstringFingerprintConfig.
		 */
		@Override
		protected FingerprintConfig create() {
			// Always returns the shared instance.
			return SubstringFingerprintConfig.getInstance();
		}
	}
	private static final long serialVersionUID = -1144273283363496369L;

	/** The configuration object. */
	private static FingerprintConfig fc = null;

	/** The length of the array slices to use for fingerprinting. */
	protected int fingerLength = 20;

	/**
	 * Private constructor.
	 */
	private SubstringFingerprintConfig() {
		// Falls back to 20 when the property is absent. The value is not validated, and it is read
		// under this class's name, separately from SifFingerprintConfig.
		setFingerLength(Configure.getIntProperty(FINGERPRINT_LENGTH,
				fingerLength, SubstringFingerprintConfig.class.getName()));
	}

	/**
	 * Return the instance of the configuration object.
	 * 
	 * @return The configuration object.
	 */
	public final static FingerprintConfig getInstance() {
		// Lazy, unsynchronised creation of the single instance.
		if (fc == null) {
			fc = new SubstringFingerprintConfig();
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
		// Plain assignment with no veto or change notification.
		this.fingerLength = pLength;
	}

	/**
	 * Return the name of the fingerprinter.
	 * 
	 * @return The fingerprinter name.
	 */
	@Override
	public String getFingerprintName() {
		return Messages.getString(SubstringFingerprintConfig.class, 1);
	}
}
