package net.za.grasser.duplicate.gui;

import java.util.List;

import net.za.grasser.duplicate.file.FingerprintFile;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider for the fingerprint trees.
 * The parent structures will be lists and the children FingerprintFile objects.
 * 
 * Getting the parent is not supported.
 * 
 */
public class FingerprintTreeContentProvider implements ITreeContentProvider {

	/**
	 * Get the children for the element.
	 * 
	 * @param element
	 *            The element to get the children for.
	 * @return The list of children.
	 */
	public Object[] getChildren(Object element) {
		return getChildren(element, true);
	}

	/**
	 * Get the children for the element.
	 * 
	 * @param element
	 *            The element to get the children for.
	 * @param bSort
	 *            Sort the elements before adding to the list.
	 */
	public Object[] getChildren(Object element, final boolean bSort) {
		// Return nothing if the existing state is nothing.
		if (element == null)
			return new Object[0];

		if (element instanceof List) {
			List<?> l = (List<?>) element;
			// A list is a root group. Its entries become the top-level nodes.
			return l.toArray();
		}

		if (element instanceof FingerprintFile) {
			// bSort is ignored here.
			FingerprintFile f = (FingerprintFile) element;
			// Children are the duplicates found for this file. bSort is ignored.
			List<FingerprintFile> kids = f.getDuplicates();

			if (kids == null)
				return new Object[0];

			return kids.toArray();
		}
		return new Object[0];
	}

	/**
	 * Get the parent for the element.
	 * 
	 * @param element
	 *            The element to get the parent for.
	 * @return Always null.
	 */
	public Object getParent(Object element) {
		// This result is thrown away, so the parent is always reported as null.
		if (element instanceof FingerprintFile) {
			((FingerprintFile) element).getCompared();
		}
		return null;
	}

	/**
	 * Return if this element has any children.
	 * 
	 * @param element
	 *            The element to check.
	 * @return <b>true</b> if this item has children, else <b>false</b>.
	 */
	public boolean hasChildren(Object element) {
		if (element != null) {
			// Builds the full child array just to test whether it is empty.
			return getChildren(element).length > 0;
		} else {
			return false;
		}
	}

	/**
	 * Get all the elements for this item.
	 * 
	 * @param element
	 *            The element to get the list of elements contained by it.
	 */
	public Object[] getElements(Object element) {
		return getChildren(element);
	}

	/**
	 * Currently do nothing.
	 */
	public void dispose() {
	}

	/**
	 * Do nothing.
	 * 
	 * @param element
	 *            The element to be altered.
	 * @param pArg1
	 *            The previous element data.
	 * @param pArg2
	 *            The new element data.
	 */
	public void inputChanged(Viewer element, Object pArg1, Object pArg2) {
	}
}
