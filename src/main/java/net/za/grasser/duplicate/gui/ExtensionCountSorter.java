package net.za.grasser.duplicate.gui;

import net.za.grasser.duplicate.file.ExtensionCount;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sort class for extension counts.
 *
 */
public class ExtensionCountSorter extends ViewerSorter {
	/** Compare extensions when sorting. */
	public static final int EXT = 0;
	/** Compare number found when sorting. */
	public static final int COUNT = 1;
	/** Sort ascending. */
	public static final int ASC = 0;
	/** Sort descending. */
	public static final int DESC = 1;
	
	/** The type of field to compare. */
	private int type = EXT;
	/** The direction to compare. */
	private int direction = ASC;
	
	/**
	 * Create an ExtensionCountSorter with the correct defaults.
	 * @param pType The type (EXT / COUNT) to sort on.
	 * @param pDir Direction to sort (ASC/DESC)
	 */
	public ExtensionCountSorter(final int pType, final int pDir) {
		type = pType;
		direction = pDir;
	}
	
	/**
	 * Compare the extension counts.
	 */
	public int compare(Viewer viewer, Object element1, Object element2) {
		if(element1 instanceof ExtensionCount && element2 instanceof ExtensionCount) {
			try {
				int mult = 1;
				
				// DESC flips the sign of the result. Any other direction value sorts ascending.
				if(direction == DESC) mult = -1;
				if(type == EXT) {
					return mult * ((ExtensionCount)element1).getExtension().compareTo(((ExtensionCount)element2).getExtension());
				} else {
					// Subtracting the counts could overflow when their difference is beyond the
					// int range.
					return mult * (((ExtensionCount)element1).getCount() - ((ExtensionCount)element2).getCount());
				}
            } catch (ClassCastException t) {
            	t.printStackTrace();
            }
		}
		
		// Fallback for mixed element types or a failed cast: compare the string forms.
		return element1.toString().compareTo(element2.toString());
	}
	
	/**
	 * @return Returns the direction.
	 */
	public int getDirection() {
		return direction;
	}
	
	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}
}
