package net.za.grasser.duplicate.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case.
 */
public class FileComp implements Comparator<File> {
	@Override
	public int compare(final File pFile1, final File pFile2) {
		// Only the names are compared, not the folders, and names that differ only in case give 0.
		return pFile1.getName().compareToIgnoreCase(pFile2.getName());
	}
}
