package net.za.grasser.duplicate.fingerprint.configure;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jonelo.jacksum.JacksumAPI;
import jonelo.jacksum.algorithm.AbstractChecksum;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.res.Debug;
import net.za.grasser.duplicate.util.res.Messages;

import org.apache.log4j.Logger;

/**
 * Configuration data for the Message Digest duplicate finder.
 * 
 */
public class MDFingerprintConfig extends FingerprintConfig {
	/** The logger. */
	private static final Logger log = Logger
			.getLogger(MDFingerprintConfig.class);
	/** This instance. */
	private static FingerprintConfig fc = null;

	/** The checksum property key. */
	private static final String CHECKSUM = "checksum";

	/** The default hashing algorithm. */
	private static final String SHA1 = "sha1";

	/** Message digest bean property. */
	public static final String MSG_DIGEST = "messageDigest";

	/*
	 * Create the "instance" to register itself with the ConfigFactory. This is
	 * called during class initialization.
	 */
	static {
		// Registration happens only when this class is initialised, so ConfigFactory cannot find
		// this config until something has loaded the class.
		ConfigFactory.addFactory(MDFingerprintConfig.class.getSimpleName(),
				new MDFingerprintConfig.Factory());
	}

	/*
	 * This is a class to allow instance creation via the ConfigFactory.
	 * 
	 */
	static class Factory extends ConfigFactory {
		/**
		 * Return the instance of MDFingerprintConfig.
		 */
		@Override
		protected FingerprintConfig create() {
			// Every factory call returns the same shared instance, so edits made through one
			// reference show up in all of them.
			return MDFingerprintConfig.getInstance();
		}
	}
	private static final long serialVersionUID = 7761582108930147227L;

	/** The message digest algorithm. */
	protected String messageDigest = SHA1;

	/**
	 * Private constructor to load configuration.
	 */
	private MDFingerprintConfig() {
		// The configuration has to be loaded before the checksum property is read. Otherwise the
		// default algorithm would be used.
		Configure.load();
		try {
			// Goes through the setter so the change is offered to the veto listeners. If none are
			// registered yet, any name is accepted here.
			setMessageDigest(Configure.getProperty(
					CHECKSUM, SHA1, MDFingerprintConfig.class.getName()));
		} catch (PropertyVetoException e) {
			// When a veto happens, messageDigest stays at its previous value, which starts as the
			// sha1 default.
			log.warn(Debug.getString(MDFingerprintConfig.class, 2), e);
		}
	}

	/**
	 * Return the instance of the configuration object.
	 * 
	 * @return The configuration object.
	 */
	public final static FingerprintConfig getInstance() {
		// Lazy creation with no synchronisation. Two threads calling at the same moment could each
		// build an instance.
		if (fc == null) {
			fc = new MDFingerprintConfig();
		}

		return fc;
	}

	/**
	 * The Message Digest similarity is always 100%.
	 */
	@Override
	public void setSimilarityThreshhold(float pSimilarityThreshhold)
			throws PropertyVetoException {
		// Veto listeners see the change before it is applied. A veto throws, so the field and the
		// change event are both skipped.
		float oldSimilarityThreshhold = this.similarityThreshhold;
		vetos.fireVetoableChange("similarityThreshhold", new Float(
				oldSimilarityThreshhold), new Float(pSimilarityThreshhold));
		this.similarityThreshhold = pSimilarityThreshhold;
		changes.firePropertyChange("similarityThreshhold", new Float(
				oldSimilarityThreshhold), new Float(pSimilarityThreshhold));
	}

	/**
	 * Return the message digest name.
	 * 
	 * @return The message digest name.
	 */
	public final String getMessageDigest() {
		return messageDigest;
	}

	/**
	 * Return a list of supported message digest algoriths.
	 * 
	 * @return the list of message digest algorithms supported.
	 */
	public static final String[] getMessageDigests() {
		// The names come from the key set of JacksumAPI's algorithm map. Their order follows that
		// map, not any sorted order.
		Object[] objs = JacksumAPI.getAvailableAlgorithms().keySet().toArray();
		String[] ret = new String[objs.length];
		int len = objs.length;
		for (int i = 0; i < len; i++) {
			ret[i] = objs[i].toString();
		}
		return ret;
	}

	/**
	 * Set the message digest name.
	 * 
	 * @param pMd
	 *            The message digest name.
	 * @throws PropertyVetoException
	 *             Can throw a property veto.
	 */
	public void setMessageDigest(String pMd) throws PropertyVetoException {
		// Constrained and bound property order: fire the veto, then assign, then notify. A veto
		// leaves the old value in place.
		String oldMD = this.messageDigest;

		// Fire the veto.
		vetos.fireVetoableChange(MSG_DIGEST, oldMD, pMd);

		// Veto passed, so set.
		this.messageDigest = pMd;

		// Fire the change.
		changes.firePropertyChange(MSG_DIGEST, oldMD, pMd);
	}

	/**
	 * Check if this is a valid checksum.
	 * 
	 * @param newValue
	 *            The new value of the checksum.
	 * @return The checksum abstract.
	 * @throws NoSuchAlgorithmException
	 *             If the algorithm is not supported.
	 */
	private AbstractChecksum checkChecksum(String newValue)
			throws NoSuchAlgorithmException {
		// Used only as a validity probe. The returned instance is thrown away by the caller.
		final AbstractChecksum checksum = JacksumAPI.getChecksumInstance(
				newValue);

		// If no exception, then valid.
		return checksum;
	}

	/**
	 * Listen to changes to the bean.
	 * 
	 */
	@Override
	public void vetoableChange(PropertyChangeEvent evt)
			throws PropertyVetoException {
		List<String> replace = new ArrayList<String>();

		// This list is filled but never read.
		replace.add(evt.getPropertyName());
		if (evt.getPropertyName().equals("similarityThreshhold")) {
			// Only exactly 100 is allowed, because a digest match is all or nothing. Any other
			// threshold, such as 99.5, is vetoed. A non-Float new value would throw
			// ClassCastException.
			if (((Float) evt.getNewValue()).floatValue() != 100) {
				throw new PropertyVetoException(Messages.getString(
						MDFingerprintConfig.class, 3), evt);
			}
		} else if (evt.getPropertyName().equals(MSG_DIGEST)) {
			try {
				// An algorithm name Jacksum does not know becomes a PropertyVetoException, so the
				// setter rejects it.
				checkChecksum((String) evt.getNewValue());
			} catch (NoSuchAlgorithmException ex) {
				throw new PropertyVetoException(Messages.getString(
						MDFingerprintConfig.class, 4), evt);
			}
		}
	}

	/**
	 * Return the name of the fingerprinter.
	 * 
	 * @return The fingerprinter name.
	 */
	@Override
	public String getFingerprintName() {
		return Messages.getString(MDFingerprintConfig.class, 1);
	}
}
