package net.za.grasser.duplicate.file;

import java.io.File;
import java.util.ArrayList;

import net.za.grasser.duplicate.util.Strings;

/**
 * Directory information object, including its parent, sub-directories and
 * files in this directory.
 * 
 */
public class DirectoryInfo {

	/**
	 * May hold a full path for a root entry or a single name for a child; getPath joins them.
	 */
	private String name;
	/**
	 * Null until a reader has listed this directory; DirectoryReader.run uses null files and
	 * subdirs to decide between reading and filtering.
	 */
	private ArrayList<DirectoryInfo> subdirs;
	private ArrayList<FingerprintFile> files;
	private DirectoryInfo parent;


	/**
	 * Constructor for the directory.
	 * @param pName path or name of the directory
	 */
	public DirectoryInfo(final String pName) {
		this.name = pName;
	}
	
	/**
	 * @return list of files in the directory
	 */
	public ArrayList<FingerprintFile> getFiles() {
		return this.files;
	}

	/**
	 * @return the directory name/path
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the parent directory
	 */
	public DirectoryInfo getParent() {
		return this.parent;
	}

	/**
	 * @return the list of sub-directories
	 */
	public ArrayList<DirectoryInfo> getSubDirectories() {
		return this.subdirs;
	}

	/**
	 * Sets the directory listing of files
	 * @param fileList file list
	 */
	public void setFiles(final ArrayList<FingerprintFile> fileList) {
		this.files = fileList;
	}

	/**
	 * Change the directory name/path.
	 * @param newName new path to the directory
	 */
	public void setName(final String newName) {
		this.name = newName;
	}

	public void setParent(final DirectoryInfo parentInfo) {
		this.parent = parentInfo;
	}

	/**
	 * Sets the sub-directory listing
	 * @param subDirList sub-directory list
	 */
	public void setSubDirectories(final ArrayList<DirectoryInfo> subDirList) {
		this.subdirs = subDirList;
	}
	
	/**
	 * Gets the full path, including this directory and parent
	 * information
	 * @return full path, starting from the highest parent directory
	 */
	public String getPath() {
		// Builds the path by walking up the parent chain and prepending each name. Example: root
		// "/home" with child "docs" gives "/home/docs/".
		StringBuffer ret = new StringBuffer(100);
		ret.append(this.name);
		DirectoryInfo p = getParent();
		while (p != null) {
			// A parent name that already ends in a separator is prepended as is, so no doubled
			// separator appears.
			if (p.getName().endsWith(Strings.SLASH) || p.getName().endsWith(File.separator)) {
				ret.insert(0, p.getName());
			} else {
				ret.insert(0, File.separator);
				ret.insert(0, p.getName());
			}
			p = p.getParent();
		}
		// The result always ends in a separator, which FingerprintFile.getPath relies on when it
		// appends the bare file name.
		if ((ret.lastIndexOf(Strings.SLASH) != (ret.length() - 1)) && (ret.lastIndexOf(File.separator) != (ret.length() - 1))) {
			ret.append(File.separator);
		}
		return ret.toString();
	}

}
