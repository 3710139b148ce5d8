package net.za.grasser.duplicate.file;

/**
 * Stores frequency counts for a particular file extension.
 * 
 */
public class ExtensionCount  implements Comparable<Object> {

	private String extension = null;
	/**
	 * Starts at 1 because an instance is made for the first occurrence of an extension.
	 */
	private int count = 1;

	/**
	 *@param pExt The file extension to store  (eg. html)
	 */
	public ExtensionCount (final String pExt) {
		// Normalises the extension to mask form, e.g. "html" becomes "*.html"; a null extension
		// throws.
		if (!pExt.startsWith("*.")) {
			this.extension = "*."+pExt;
		} else {
			this.extension = pExt;
		}
	}
	/**
	 * Compares the passed in value with this instance.  Compares based on the extension of other instance
	 */
	public int compareTo(final Object other) {
		if (other instanceof ExtensionCount) {
			return this.extension.compareTo(((ExtensionCount)other).extension);
		}
		// Any non-ExtensionCount sorts after this one.
		return -1;
	}
	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return this.count;
	}
	/**
	 * Increments the count by 1.
	 */
	public void incCount() {
		this.count++;
	}
	/**
	 * @return Returns the extension.
	 */
	public String getExtension() {
		return this.extension;
	}
	/**
	 * Converts to string, i.e. returns the extension
	 */
	@Override
	public String toString() {
		return this.extension;
	}
	/**
	 * Checks if the extension is the same
	 */
	@Override
	public boolean equals(final Object pObj) {
		// Equality uses the extension only, matching compareTo; hashCode is not overridden to
		// agree.
		if (pObj instanceof ExtensionCount) {
			return this.extension.equals(((ExtensionCount)pObj).extension);
		} else {
			return false;
		}
	}
	

}
