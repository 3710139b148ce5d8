package net.za.grasser.duplicate.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.Strings;

/**
 * A class to implement wildcard or regular expressions for selecting files.
 * 
 */
public class WildcardFilter implements FilenameFilter {

	private static boolean ignoringDotFiles = true;
	private static boolean matchDirs        = false;
	private static boolean caseSensitive    = false;
	
	private static final String IGNORE_DOT_FILES = "ignore .files";
	private static final String CASE_SENSITIVE = "case sensitive";
	private static final String MATCH_DIRS = "match dirs";
	
	static {
	    Configure.load();
	    // Ignore dot files
	    ignoringDotFiles = Configure.getBooleanProperty(IGNORE_DOT_FILES, ignoringDotFiles, WildcardFilter.class.getName());
	    // When false, directories are accepted even if they do not satisfy the wildcard or regex
	    matchDirs        = Configure.getBooleanProperty(MATCH_DIRS, matchDirs, DirectoryReader.class.getName());
	    // Choose case sensitive or insensitive matching
	    caseSensitive    = Configure.getBooleanProperty(CASE_SENSITIVE, caseSensitive, DirectoryReader.class.getName());
	}
	
	
	Pattern regex;
	
	
	/** {@inheritDoc} **/
	@Override
	public String toString() {
		return new String(regex.pattern());
	}

	/**
	 * Public wildcard constructor, based on a simple wildcard mask.  "*" indicates wildcard for zero
	 * or more of any characters.  "?" indicates any valid character.
	 * @param wildcard search string
	 */
	public WildcardFilter(final String wildcard) {
	    if (caseSensitive) {
	        regex = Pattern.compile(createRegEx(wildcard));
	    } else {
	        regex = Pattern.compile(createRegEx(wildcard),Pattern.CASE_INSENSITIVE);
	    }
	}
	/**
	 * The method that parses the wildcard string.
	 * @param wildcard The limited pattern for a non-regular expression.
	 * @return the regular expression equivalent of the wildcard
	 */
	public static String createRegEx(final String wildcard) {
		// Only '*', '?' and '.' are translated; other regex characters pass through unescaped, so
		// a mask like "a+b" keeps its regex meaning.
		int i;
		StringBuffer regex = new StringBuffer();
		regex.append('^');
		for (i = 0; i < wildcard.length(); i++) {
			switch (wildcard.charAt(i)) {
	            case '*':
	            	// Example: "*.txt" becomes "^.*\.txt$".
	            	regex.append(".*");
	            	break;
	            case '?':
	            	regex.append(Strings.DOT);
	            	break;
	            case '.':
	            	regex.append("\\.");
	            	break;
	            default:
	            	regex.append(wildcard.charAt(i));
			}
		}
		regex.append('$');
		return regex.toString();
	}
	
	/**
	 * The pattern is used as given; case sensitivity configuration applies only to the wildcard
	 * constructor.
	 */
	public WildcardFilter(final Pattern pRegex) {
		regex = pRegex;
	}

	@Override
	public boolean accept(final File dir, final String name) {
		// An empty name throws here, since the first character is read before matching.
		if (ignoringDotFiles && (name.charAt(0) == '.')) {
			return false;
		} else if (!matchDirs && new File(dir.getPath()+File.separatorChar+name).isDirectory()) {
			return true;
		}
		return regex.matcher(name).matches();
	}

    /**
     * @return the ignoringDotFiles
     */
    public static boolean isIgnoringDotFiles() {
        return ignoringDotFiles;
    }

    /**
     * Case sensitivity or not
     * @return the caseSensitive
     */
    public static boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Whether directories must match the wildcard as well
     * @return the matchDirs
     */
    public static boolean isMatchdirs() {
        return matchDirs;
    }
	
}
