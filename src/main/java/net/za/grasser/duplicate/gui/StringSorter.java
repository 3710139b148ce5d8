/*
 * Compares the toString text of each pair with compareToIgnoreCase, so "abc" and "ABC" tie; a null
 * element throws.
 */
package net.za.grasser.duplicate.gui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts elements by their text, ignoring case.
 */
public class StringSorter extends ViewerSorter {
	@Override
	public int compare(Viewer viewer, Object element1, Object element2) {
		return element1.toString().compareToIgnoreCase(element2.toString());
	}
}
