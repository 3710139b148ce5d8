package net.za.grasser.duplicate.gui;

import com.cloudgarden.resource.SWTResourceManager;

import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.fingerprint.ColorFingerprint;
import net.za.grasser.duplicate.fingerprint.FdmfFingerprint;
import net.za.grasser.duplicate.fingerprint.MDFingerprint;
import net.za.grasser.duplicate.fingerprint.SifFingerprint;
import net.za.grasser.duplicate.fingerprint.SubstringFingerprint;
import net.za.grasser.duplicate.fingerprint.configure.ConfigFactory;
import net.za.grasser.duplicate.fingerprint.configure.FingerprintConfig;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A label provider object for label description blocks.
 * 
 */
public class FingerprintTableLabelProvider implements ITableLabelProvider {
	/** Text to display if value is malformed. */
	private static final String UNKNOWN_VALUE_TEXT = "99.0?";

	/**
	 * Return the label text for this column.
	 */
	public String getColumnText(Object element, int column_index) {
		if (element instanceof Class) {
			// Elements are expected to be classes that ConfigFactory knows. If the lookup returns
			// null, column 0 would throw.
			FingerprintConfig fc = ConfigFactory.getConfig((Class) element);

			if (column_index == 0) {
				return fc.getFingerprintName();
			} else if (column_index == 1) {
				try {
					// Any failure while reading the threshold shows the placeholder text instead.
					return String.valueOf(fc.getSimilarityThreshhold());
				} catch (Exception t) {
					return UNKNOWN_VALUE_TEXT;
				}
			}
		}
		// Unknown columns or non-class elements show an empty label.
		return "";
	}

	/**
	 * Do nothing, as listeners are not supported.
	 * 
	 * @param ilabelproviderlistener
	 *            Ignored.
	 */
	public void addListener(ILabelProviderListener ilabelproviderlistener) {
	}

	/**
	 * Do nothing, as there are no resources to free.
	 */
	public void dispose() {
	}

	/**
	 * No property affects the label.
	 * 
	 * @param obj
	 *            Ignored.
	 * @param s
	 *            Ignored.
	 * @return Always false.
	 */
	public boolean isLabelProperty(Object obj, String s) {
		return false;
	}

	/**
	 * Do nothing, as listeners are not supported.
	 * 
	 * @param ilabelproviderlistener
	 *            Ignored.
	 */
	public void removeListener(ILabelProviderListener ilabelproviderlistener) {
	}

	/**
	 * Return the image icon for this column.
	 */
	public Image getColumnImage(Object element, int column_index) {
		// Only the first column has an image.
		if (column_index != 0) {
			return null;
		}

		// Each element is a class.
		if (element instanceof Class) {
			// Unchecked cast. Only the class name is used below.
			Class<? extends AbstractFingerprint> cls = (Class<? extends AbstractFingerprint>) element;

			// Matching is by substring of the fully qualified name, so the order of these checks
			// matters when one simple name contains another.
			if (cls.getName().indexOf(MDFingerprint.class.getSimpleName()) >= 0) {
				return SWTResourceManager.getImage("icons/binary.gif");
			} else if (cls.getName().indexOf(
					ColorFingerprint.class.getSimpleName()) >= 0) {
				return SWTResourceManager.getImage("icons/mona.gif");
			} else if (cls.getName().indexOf(
					FdmfFingerprint.class.getSimpleName()) >= 0) {
				return SWTResourceManager.getImage("icons/note.gif");
			} else if (cls.getName().indexOf(
					SifFingerprint.class.getSimpleName()) >= 0
					|| cls
							.getName()
							.indexOf(
									SubstringFingerprint.class.getSimpleName()) >= 0) {
				// Both text-slice fingerprinters share the file icon.
				return SWTResourceManager.getImage("icons/file.gif");
			} else {
				return SWTResourceManager.getImage("icons/run.gif");
			}
		}
		return null;
	}
}
