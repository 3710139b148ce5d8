package net.za.grasser.duplicate.fingerprint.configure;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import net.za.grasser.duplicate.util.res.Messages;

/**
 * The bean information, used to introspect the MDFingerprintConfig object.
 * 
 */
public class MDFingerprintConfigBeanInfo extends SimpleBeanInfo {
	/** Use this property tag to specify possible values for the property. */
	private static final String ENUMERATION_VALUES = "enumerationValues";

	/** The class being described. */
	private static final Class<MDFingerprintConfig> beanClass = MDFingerprintConfig.class;

	/**
	 * Describe the properties for this bean.
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Requires getMessageDigest/setMessageDigest accessors on the bean class. If they are
			// missing, an IntrospectionException is turned into an Error.
			PropertyDescriptor md = new PropertyDescriptor(
					MDFingerprintConfig.MSG_DIGEST, beanClass);
			md.setBound(true);
			// Constrained means editors must be ready for the PropertyVetoException that
			// vetoableChange throws.
			md.setConstrained(true);
			// the display name is used for property tables
			md.setDisplayName(Messages.getString(
					MDFingerprintConfigBeanInfo.class, 1));
			md.setShortDescription(Messages.getString(
					MDFingerprintConfigBeanInfo.class, 2));
			// Gives property editors the list of selectable algorithm names, taken from Jacksum at
			// the time the descriptor is built.
			md.setValue(ENUMERATION_VALUES,
					MDFingerprintConfig.getMessageDigests());

			// Now put the descriptors into an array so they can be returned.
			PropertyDescriptor[] rv = { md };
			return rv;
		} catch (IntrospectionException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Return the bean descriptor.
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		return new BeanDescriptor(beanClass);
	}

	/**
	 * The additional "inherited" bean info.
	 */
	@Override
	public BeanInfo[] getAdditionalBeanInfo() {
		// Pulls in the base-class descriptors so inherited properties such as the similarity
		// threshold are shown too.
		return new BeanInfo[] { new FingerprintConfigBeanInfo() };
	}
}
