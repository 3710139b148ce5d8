package net.za.grasser.duplicate.file;

import java.io.Serializable;

/**
 * Defined enums for reporting on the file status
 * 
 */
public enum Status implements Serializable {
	
	/**
	 * The numbers are also message numbers used by FingerprintFile.logFileStatus; higher numbers
	 * are more severe problems, 0 is OK.
	 */
	FILE_MISSING(7,"FILE_MISSING"), FILE_EMPTY(6,"FILE_EMPTY"),
	FILE_CORRUPT(5,"FILE_CORRUPT"), FILE_INVALID(4,"FILE_INVALID"),
	FILE_NOT_READABLE(3,"FILE_NOT_READABLE"), FILE_SIGNATURE_MISMATCH(2,"FILE_SIGNATURE_MISMATCH"), FILE_TOO_SHORT(1,"FILE_TOO_SHORT"),
    FILE_OK(0,"FILE_OK"), FILE_UNKNOWN(-1,"FILE_UNKNOWN");
    

	private final int value;
	private final String description;

	private Status(final int pValue, final String pDesc) {
		this.value = pValue;
		this.description = pDesc;
	}
	
	/**
	 * Find status based on value.
	 * @param pVal
	 * @return the Status value reflected for the number
	 */
	public static Status find(final int pVal) {
		// Linear search over all constants; an unknown number gives FILE_UNKNOWN instead of null.
		for (Status lStat : values()) {
			if (lStat.value == pVal) {
				return lStat;
			}
		}
		return FILE_UNKNOWN;
	}

	/**
	 * @return the int value.
	 */
	public int getValue() {
		return this.value;
	}

	/**
	 * @return detailed description of the status
	 */
    public String getDescription() {
		return this.description;
	}
    
    /** {@inheritDoc} **/
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: FILE_EMPTY prints as "FILE_EMPTY (6)".
        sb.append(this.description).append(' ').append('(').append(this.value).append(')');
    	return sb.toString();
    }

}
