/*
 * Moves, trashes or deletes a fingerprinted file on disk and mirrors each successful change in the
 * database from DatabaseFactory. Each operation returns a Result whose flag reports success. Its
 * message is a localized text filled from a list holding the file name and, when known, the target
 * path. Dialogs are parented to the shell given on the first getInstance call.
 */
package net.za.grasser.duplicate.gui.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.persist.DatabaseFactory;
import net.za.grasser.duplicate.util.res.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class FileUtils {

	private Shell shell;
	
	private static FileUtils singleton = null;

	private FileUtils(Shell pShell) {
		this.shell = pShell;
	}
	
	public static synchronized FileUtils getInstance(Shell pShell) {
		// Only the first shell is kept; shells passed on later calls are ignored.
		if (singleton == null) 
			singleton = new FileUtils(pShell);
		return singleton;
	}
	
	/**
	 * Carries the outcome of one operation: state is true only on success, and message always
	 * holds the localized text.
	 */
	public class Result {
		public boolean state = false;
		public String message = null;
	}

	public Result moveFile(FingerprintFile pFile) {
		FileDialog fileMover = new FileDialog(shell, SWT.SAVE);
		fileMover.setText(Messages.getString(FileUtils.class, 1));
		// The dialog opens in the file's current folder with its current name preselected.
		fileMover.setFilterPath(new File(pFile.getPath()).getParentFile().getPath());
		fileMover.setFileName(new File(pFile.getPath()).getName());
		fileMover.setFilterNames(new String[] { Messages.getString(FileUtils.class, 2) });
		fileMover.setFilterExtensions(new String[] { "*.*" });
		File fFrom = new File(pFile.getPath());
		Result r = new Result();
		List<String> replace = new ArrayList<String>();
		replace.add(fFrom.getName());
		String filename = fileMover.open();
		if (filename != null) { // selected a file
			File fTo = new File(filename);
			// The list now holds the source name at index 0 and the target path at index 1 for the
			// message texts.
			replace.add(fTo.getPath());
			// renameTo reports failure by returning false, so that path leaves the database
			// untouched.
			if (fFrom.renameTo(fTo)) { // move was successful
				r.state = true;
				DatabaseFactory.getDatabase().move(pFile, fTo);
				r.message = Messages.getString(FileUtils.class, 3, replace);
			} else {
				r.state = false;
				r.message = Messages.getString(FileUtils.class, 4, replace);
			}
		} else {
			r.state = false;
			r.message = Messages.getString(FileUtils.class, 5, replace);
		}
		return r;
	}

	/**
	 * The first folder chosen for a trashed file is reused, so later calls skip the dialog; while
	 * the dialog is cancelled, it is asked again.
	 */
	String trashDir = null;

	public Result trashFile(FingerprintFile pFile) {
		FileDialog fileMover = new FileDialog(shell, SWT.SAVE);
		Result r = new Result();
		List<String> replace = new ArrayList<String>();
		replace.add(pFile.getName());
		fileMover.setText(Messages.getString(FileUtils.class, 6));
		if (trashDir == null || trashDir.equals("")) {
			fileMover.setFilterPath(new File(pFile.getPath()).getParentFile().getPath());
			fileMover.setFileName(new File(pFile.getPath()).getName());
			fileMover.setFilterNames(new String[] { Messages.getString(FileUtils.class, 2) });
			fileMover.setFilterExtensions(new String[] { "*.*" });
			String filename = fileMover.open();
			if (filename == null) {
				r.state = false;
				r.message = Messages.getString(FileUtils.class, 7, replace);
				return r;
			} else {
				// Only the chosen folder is remembered; any file name typed in the dialog is
				// ignored.
				trashDir = fileMover.getFilterPath();
			}
		}
		File fFrom = new File(pFile.getPath());
		String name = pFile.getName();
		String ext = "";
		//check name for duplicate name and rename if needed
		if (name.indexOf('.') >= 0) {
			// Splits at the first dot, so "a.tar.gz" gives the name "a" and the extension
			// ".tar.gz".
			ext = name.substring(name.indexOf('.'));
			name = name.substring(0, name.indexOf('.'));
		}
		File fTo = new File(trashDir + File.separator + name + ext);
		int count = 1;
		// Appends a counter until the name is free: if "a.txt" exists, it tries "a_1.txt", then
		// "a_2.txt".
		while (fTo.exists()) {
			fTo = new File(trashDir + File.separator + name + '_' + String.valueOf(count++) + ext );
		}
		if (fFrom.renameTo(fTo)) { // move was successful
			r.state = true;
			// Only on success does the message list get the target path; the failure message has
			// just the file name.
			replace.add(fTo.getPath());
			DatabaseFactory.getDatabase().move(pFile, fTo);
			r.message = Messages.getString(FileUtils.class, 8, replace);
		} else {
			r.state = false;
			r.message = Messages.getString(FileUtils.class, 9, replace);
		}
		return r;
	}

	public Result deleteFile(FingerprintFile pFile) {
		File f = new File(pFile.getPath());
		List<String> replace = new ArrayList<String>();
		replace.add(f.getName());
		Result r = new Result();
		// Deletes without any dialog, and the database entry is removed only if the file was
		// actually deleted.
		if (f.delete()) {
			r.state = true;
			DatabaseFactory.getDatabase().delete(pFile);
			r.message = Messages.getString(FileUtils.class, 10, replace);
		} else {
			r.state = false;
			r.message = Messages.getString(FileUtils.class, 11, replace);
		}
		return r;
	}
}
