/*
 * Base for the fingerprint configurations, holding the similarity threshold shared by all of them.
 * The constructor loads Configure and reads the threshold under the runtime subclass's name. It
 * then registers itself as a veto listener, so later calls to setSimilarityThreshhold accept only
 * values in (0, 100]. A rejected value throws PropertyVetoException and leaves the old value in
 * place; an accepted one is announced to property change listeners.
 */
package net.za.grasser.duplicate.fingerprint.configure;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.res.Debug;
import net.za.grasser.duplicate.util.res.Messages;

import org.apache.log4j.Logger;

/**
 * Holds configuration information about Fingerprint classes.
 * <p>
 * Supports property change and vetoable change listeners.
 */
public abstract class FingerprintConfig implements Serializable, VetoableChangeListener
{
	/**
	 * Key for the threshold in the configuration.
	 */
	protected static final String SIMILARITY_THRESHHOLD = "similarity threshhold";

	/**
	 * Property name used in change events and by FingerprintConfigBeanInfo; it must match the
	 * getter and setter names.
	 */
	public static final String SIM_THRESH = "similarityThreshhold";

    private static final long serialVersionUID = -1482367141553092147L;

	protected float similarityThreshhold = 100;

    protected final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	protected final VetoableChangeSupport vetos = new VetoableChangeSupport(this);

	private static final Logger log = Logger.getLogger(FingerprintConfig.class);

	protected FingerprintConfig()
	{
		Configure.load();

		try
		{
			setSimilarityThreshhold((float)Configure.getDoubleProperty(SIMILARITY_THRESHHOLD,100.0,this.getClass().getName()));
		}
		catch (PropertyVetoException e)
		{
			log.warn(Debug.getString(FingerprintConfig.class,1), e);
		}

		// Registering only after the initial load means the loaded value skips the range check in
		// vetoableChange.
		addVetoableChangeListener(this);
	}

    public float getSimilarityThreshhold() {return similarityThreshhold;}

	/**
	 *
	 * @return The name of the Fingerprint to which this configuration applies.
	 */
	public abstract String getFingerprintName();

	/**
	 * The veto event fires before assignment, so a veto leaves the field unchanged; the change
	 * event fires only after the new value is stored.
	 */
	public void setSimilarityThreshhold(float pSimilarityThreshhold) throws PropertyVetoException
	{
		float oldSimilarityThreshhold = similarityThreshhold;
		vetos.fireVetoableChange(SIM_THRESH,new Float(oldSimilarityThreshhold),new Float(pSimilarityThreshhold));
		similarityThreshhold = pSimilarityThreshhold;
		changes.firePropertyChange(SIM_THRESH,new Float(oldSimilarityThreshhold),new Float(pSimilarityThreshhold));
	}

    public void addPropertyChangeListener(PropertyChangeListener l) {changes.addPropertyChangeListener(l);}

	public void removePropertyChangeListener(PropertyChangeListener l) {changes.removePropertyChangeListener(l);}

	public void addVetoableChangeListener(VetoableChangeListener l) {vetos.addVetoableChangeListener(l);}

	public void removeVetoableChangeListener(VetoableChangeListener l) {vetos.removeVetoableChangeListener(l);}

	/**
	 * Accepts thresholds in (0, 100], so 0 and 100.5 are rejected and 100 is accepted; other
	 * property names pass through unchecked.
	 */
	public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
	{
		if (evt.getPropertyName().equals(SIM_THRESH))
	   	{
			List<String> replace = new ArrayList<String>();
			replace.add(evt.getPropertyName());
			if ((Float)evt.getNewValue() <= 0)
			{
				throw new PropertyVetoException(Messages.getString(FingerprintConfig.class,2,replace),evt);
			}

			if (((Float)evt.getNewValue()).floatValue() > 100)
			{
				throw new PropertyVetoException(Messages.getString(FingerprintConfig.class,3,replace),evt);
			}
		}
		return;
	}

}
