package net.za.grasser.duplicate.gui.info;

import java.util.Map;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Shows a Map.Entry row: its key in column 0 and its value in column 1.
 */
public class PropertyLabelProvider extends LabelProvider implements ITableLabelProvider {
	public String getColumnText(Object element, int column) {
		Map.Entry<?, ?> entry = (Map.Entry<?, ?>) element;
		Object text = column == 0 ? entry.getKey() : entry.getValue();
		// A null key or value shows as empty text, and every column other than 0 shows the value.
		return text == null ? "" : text.toString();
	}

	public Image getColumnImage(Object element, int column) {
		return null;
	}
}
