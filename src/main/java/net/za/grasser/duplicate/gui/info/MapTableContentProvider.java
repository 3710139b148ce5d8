package net.za.grasser.duplicate.gui.info;

import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Gives the entries of a Map input as the rows of a table.
 */
public class MapTableContentProvider implements IStructuredContentProvider {
	public Object[] getElements(Object input) {
		// Any other input, null included, gives an empty table. The rows follow the map's own
		// iteration order.
		if (input instanceof Map) {
			return ((Map<?, ?>) input).entrySet().toArray();
		}
		return new Object[0];
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
