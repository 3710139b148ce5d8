package net.za.grasser.duplicate.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.util.Strings;
import net.za.grasser.duplicate.util.res.Debug;

import org.apache.log4j.Logger;

/**
 * Thread to read a directory in the back-ground and notify
 * observes when each file has been listed.
 * 
 */
public class DirectoryReader extends Observable implements Runnable {

	/** Logger */
	static Logger log = Logger.getLogger(DirectoryReader.class);
	private static final String REGEX_WILDCARD = "regex wildcard";
	private static final String RECURSIVE = "recursive";

	private boolean recurs = true;
	private boolean regex = false;

	private AtomicBoolean running = new AtomicBoolean(false);
	private AtomicBoolean process  = new AtomicBoolean(true);
	
	private WildcardFilter wildcardFilter = null;

	/** The root directory to start looking for files */
	private DirectoryInfo dir = new DirectoryInfo(Strings.DOT);

	static {
		Configure.load();
	}

	/**
	 * @param pstrWildcard
	 *            wildcard to filter results
	 * @param pDir
	 *            directory to list
	 * @throws FileNotFoundException 
	 */
	public DirectoryReader(final String pstrWildcard, final DirectoryInfo pDir) throws FileNotFoundException {
		this.recurs = Configure.getBooleanProperty(RECURSIVE, this.recurs, DirectoryReader.class.getName());
		this.regex = Configure.getBooleanProperty(REGEX_WILDCARD, this.regex, DirectoryReader.class.getName());
		setDir(pDir);
		setWildcard(pstrWildcard, this.regex);
	}
	
	
	/**
	 * Starts the build thread to read files in the given directory
	 */
	public void start() {
		process.set(true);
		// Only one reading thread runs per instance; calling start again while running only
		// re-enables processing.
		if (!running.get()) {
			running.set(true);
			final Thread thread = new Thread(this, DirectoryReader.class.getSimpleName() + ':' + dir.getPath());
			// Daemon thread, so an unfinished read does not keep the JVM alive.
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	
	
	/**
	 * Checks if the directory passed in exists
	 * @throws FileNotFoundException if unable to change to the directory
	 */
	private void checkPath() throws FileNotFoundException {
		String strDir = dir.getPath();
		// Check that the directory is valid.
		File file = new File(strDir);
		// A path that is not a directory is taken as directory plus file mask: the parent becomes
		// the directory and the last name becomes the wildcard.
		if (!file.isDirectory()) {
			List<String> replace = new ArrayList<String>();
			replace.add(file.toString());
			log.warn(Debug.getString(DirectoryReader.class, 1, replace));
			// A bare file name has no parent, so its directory is the working directory.
			setDir(new DirectoryInfo(file.getParent() == null ? Strings.DOT : file.getParent()));
			// Calls back into checkPath through setWildcard; this ends because the parent is
			// checked next and setDir throws if it does not exist.
			setWildcard(file.getName(),this.regex);
		} else {
			if (log.isInfoEnabled()) {
				List<String> replace = new ArrayList<String>();
				replace.add(dir.getPath());
				replace.add(wildcardFilter.toString());
				log.info(Debug.getString(DirectoryReader.class, 2, replace));
			}
		}
		
	}

	/**
	 * @param pstrWildcard
	 * @throws FileNotFoundException 
	 */
	public void setWildcard(final String pstrWildcard,final boolean pRegex) throws FileNotFoundException {
		regex = pRegex;
		String lWildcard = pstrWildcard;
		if (lWildcard == null) {
			// A null wildcard matches everything in either mode.
			lWildcard = regex ? ".*" : Strings.STAR;
		}
		if (log.isDebugEnabled()) {
			List<String> replace = new ArrayList<String>();
			replace.add(lWildcard);
			log.debug(Debug.getString(DirectoryReader.class, 3, replace));
		}
		if (regex) {
			this.wildcardFilter = new WildcardFilter(Pattern.compile(lWildcard));
		} else {
			this.wildcardFilter = new WildcardFilter(lWildcard);
		}
		// Runs after the filter is built, because checkPath may replace both the directory and the
		// filter.
		checkPath();
	}

	/**
	 * Reads the directory tree to list all the file information.
	 * 
	 * @param pDir
	 *            directory information class
	 */
	protected void read(final DirectoryInfo pDir) {
		final String pstrDir = pDir.getPath();
		// Null means the path could not be listed, so the directory is left with null files and
		// subdirs.
		final String[] list = new File(pstrDir).list(this.wildcardFilter);
		if (list == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			List<Integer> replace = new ArrayList<Integer>();
			replace.add(new Integer(list.length));
			log.debug(Debug.getString(DirectoryReader.class, 4, replace));
		}
		final ArrayList<FingerprintFile> files = new ArrayList<FingerprintFile>();
		final ArrayList<DirectoryInfo> dirs = new ArrayList<DirectoryInfo>();
		final StringBuffer path = new StringBuffer(12);
		File f = null;
		// Both flags are checked each entry so stop() ends the scan early; partial lists are not
		// stored below, so the next run reads the directory again.
		for (int i = 0; (i < list.length && process.get() && running.get()); i++) {
			path.setLength(0);
			path.append(pstrDir).append(File.separatorChar).append(list[i]);
			f = new File(path.toString());
			if (f.exists()) {
				if (f.isDirectory()) {
					final DirectoryInfo lDir = new DirectoryInfo(f.getName());
					lDir.setParent(pDir);
					dirs.add(lDir);
					if (this.recurs) {
						// Recursion is depth first, so observers see files of a subdirectory
						// before later entries of this one.
						read(lDir);
					}
				} else { // File
					final FingerprintFile ff = new FingerprintFile(list[i], f.length(), f.lastModified(), pDir);
					files.add(ff);
					setChanged();
					// Observers receive each FingerprintFile as soon as it is found, not after the
					// whole tree is read.
					super.notifyObservers(ff);
				}
			}
		} // for
		if (!process.get()) {
			return;
		}
		pDir.setFiles(files);
		pDir.setSubDirectories(dirs);
	}

	/**
	 * Re-sends files already read that match the current filter, without touching the file system
	 * for listing.
	 */
	protected void filter(final DirectoryInfo pDir) {
		if (pDir.getSubDirectories() != null) {
			for (final DirectoryInfo lDir : pDir.getSubDirectories()) {
				// Subdirectories are descended only when they pass the filter; with match dirs off
				// every existing directory passes.
				if (this.recurs && this.wildcardFilter.accept(new File(pDir.getPath()), lDir.getName())) {
					filter(lDir);
				}
			}
		}
		if (pDir.getFiles() != null) {
			for (final FingerprintFile lFile : pDir.getFiles()) {
				if (this.wildcardFilter.accept(new File(pDir.getPath()), lFile.getName())) {
					setChanged();
					super.notifyObservers(lFile);
				}
			}
		}
	}

	/**
	 * Reads the directory tree to list all the file information.
	 */
	@Override
	public void run() {
		try {
			if (log.isInfoEnabled()) {
				List<String> replace = new ArrayList<String>();
				replace.add(dir.getPath());
				log.info(Debug.getString(DirectoryReader.class, 5, replace));
			}
			if ((dir.getFiles() == null) && (dir.getSubDirectories() == null)) {
				read(dir);
			} else {
				filter(dir);
			}
			if (log.isDebugEnabled()) {
				log.debug(Debug.getString(DirectoryReader.class, 6));
			}
			setChanged();
			// The "stop" string tells observers the listing is complete; it is sent only when no
			// exception escaped.
			super.notifyObservers("stop");
		} finally {
			// Cleared in finally so stop() cannot wait forever after an exception.
			running.set(false);
			process.set(false);
			if (log.isInfoEnabled()) {
				List<String> replace = new ArrayList<String>();
				replace.add(dir.getPath());
				log.info(Debug.getString(DirectoryReader.class, 7, replace));
			}
		}
	}

	/**
	 * Is the thread currently running?
	 * 
	 * @return boolean if the thread is reading file information
	 */
	public boolean isRunning() {
		return this.running.get();
	}
	
	/**
	 * Stops the current reading
	 */
	public void stop() {
		process.set(false);
		// Blocks the caller, polling every 100 ms, until the reading thread has ended.
		while (running.get()) {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag but keeps waiting, since the loop only checks
				// running.
				Thread.currentThread().interrupt();
			}
		}
	}
	

	/**
	 * @return Returns the recurs.
	 */
	public boolean isRecurs() {
		return this.recurs;
	}

	/**
	 * @param pRecurs
	 *            The recurs to set.
	 */
	public void setRecurs(final boolean pRecurs) {
		this.recurs = pRecurs;
	}

	/**
	 * @return the directory to read
	 */
	public DirectoryInfo getDir() {
		return this.dir;
	}

	/**
	 * @param pDir
	 * @throws FileNotFoundException the exception throw if changed to an invalid directory
	 */
	private void setDir(final DirectoryInfo pDir) throws FileNotFoundException {
		this.dir = pDir;
		// Throws if the path does not exist, leaving dir already set to the new value.
		if (!new File(dir.getPath()).exists()) {
			List<String> replace = new ArrayList<String>();
			replace.add(dir.getPath());
			throw new FileNotFoundException(Debug.getString(DirectoryReader.class, 8, replace));
		}
	}
}
