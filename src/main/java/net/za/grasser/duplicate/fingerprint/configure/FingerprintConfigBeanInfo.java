/*
 * Describes FingerprintConfig to JavaBeans introspection. Only similarityThreshhold is exposed, as
 * a bound, constrained, preferred property whose display name and description come from Messages.
 * The descriptor finds getSimilarityThreshhold and setSimilarityThreshhold from the name in
 * SIM_THRESH, and an IntrospectionException is rethrown as an Error.
 */
package net.za.grasser.duplicate.fingerprint.configure;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import net.za.grasser.duplicate.util.res.Messages;

public class FingerprintConfigBeanInfo extends SimpleBeanInfo
{
	private static final Class<FingerprintConfig> beanClass = FingerprintConfig.class;

	public PropertyDescriptor[] getPropertyDescriptors()
	{
	   try
	   {
		   // Introspection fails if SIM_THRESH stops matching the getter and setter names.
		   PropertyDescriptor simthresh = new PropertyDescriptor(FingerprintConfig.SIM_THRESH, beanClass );
		   simthresh.setBound(true);
		   simthresh.setConstrained(true);
		   simthresh.setDisplayName(Messages.getString(FingerprintConfigBeanInfo.class,1));
		   simthresh.setShortDescription(Messages.getString(FingerprintConfigBeanInfo.class,2));
		   simthresh.setPreferred(true);

		   PropertyDescriptor[] descriptors = { simthresh };

		   return descriptors;
	   }
	   catch (IntrospectionException e)
	   {
		   throw new Error(e.toString());
	   }
	}

	public BeanDescriptor getBeanDescriptor()
	{
		// A plain descriptor with no customizer class.
		BeanDescriptor bd = new BeanDescriptor(beanClass);
		return bd;
	}
}
