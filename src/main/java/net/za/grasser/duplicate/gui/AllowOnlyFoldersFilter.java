package net.za.grasser.duplicate.gui;

import java.io.File;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter out everything but folders.
 *
 */
public class AllowOnlyFoldersFilter extends ViewerFilter {
	/**
	 * Return true if the element is a directory. Pass through floppies.
	 */
	public boolean select(Viewer viewer, Object parent, Object element) {
        // Paths on A: and B: are passed through without touching the drive.
        if(((File)element).getPath().startsWith("A:") || 
           ((File)element).getPath().startsWith("B:")) { return true; }
		// Entries that are neither a directory nor a file, such as roots that are not accessible,
		// are kept rather than hidden.
		if(!((File)element).isDirectory() && !((File)element).isFile()) return true;
		
		return ((File)element).isDirectory();
	}
}
