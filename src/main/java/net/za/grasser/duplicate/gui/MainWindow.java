/*
 * Builds the main window and runs one scan at a time. Start clears the Comparer, makes a
 * DirectoryReader for each listed folder, registers each reader with the Comparer and with this
 * window, then starts the Comparer and the readers. Their reports reach update on their own
 * threads; update reposts each one to the user interface thread. There it counts extensions, shows
 * the running count in the status line, or reloads the duplicate and problem trees from the
 * Comparer. Selecting a duplicate puts it beside its match in the image or text display, which
 * share one StackLayout, with the details panel below.
 */
package net.za.grasser.duplicate.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.za.grasser.duplicate.compare.Comparer;
import net.za.grasser.duplicate.file.DirectoryInfo;
import net.za.grasser.duplicate.file.DirectoryReader;
import net.za.grasser.duplicate.file.ExtensionCount;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.fingerprint.ColorFingerprint;
import net.za.grasser.duplicate.fingerprint.FingerprintFactory;
import net.za.grasser.duplicate.gui.display.DoubleDisplay;
import net.za.grasser.duplicate.gui.display.image.DoubleImageDisplay;
import net.za.grasser.duplicate.gui.display.text.DoubleTextDisplay;
import net.za.grasser.duplicate.gui.events.HotKeyListener;
import net.za.grasser.duplicate.gui.info.DoubleInfo;
import net.za.grasser.duplicate.persist.Database;
import net.za.grasser.duplicate.persist.DatabaseFactory;
import net.za.grasser.duplicate.util.Strings;
import net.za.grasser.duplicate.util.res.Messages;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * The main window: the folders to scan, the wildcard, Start and Stop, the extensions found with
 * their fingerprinters, the duplicates and problems found, and the selected pair side by side with
 * its details. It observes the Comparer and the readers; their reports come on their own threads
 * and are shown on the user interface thread.
 */
public class MainWindow extends Composite implements IDisplay, Observer {
	/**
	 * Assigned by the create steps the constructor calls. The listeners made there read them only
	 * when an event comes, so a viewer set up after a listener that uses it, such as
	 * tableViewerFingerprints, is ready by then.
	 */
	TreeViewer treeViewerFolders;
	TreeViewer treeViewerScan;
	Text textWildcard;
	Button buttonStart;
	Button buttonStop;
	TableViewer tableViewerExtensions;
	TableViewer tableViewerFingerprints;
	TreeViewer treeViewerResults;
	TreeViewer treeViewerProblems;
	DoubleImageDisplay doubleImageDisplay;
	DoubleTextDisplay doubleTextDisplay;
	DoubleInfo doubleInfo;
	Label labelStatus;

	/**
	 * This list object is the scan tree's input, so it is changed in place and the tree refreshed;
	 * addFolder keeps a folder from being listed twice, and Remove drops the selected entries by
	 * File.equals.
	 */
	final List<File> folders = new ArrayList<File>();
	/**
	 * Keyed by extension. Its values() view is the extensions table's input, so new entries show
	 * on the next refresh. It is touched only on the user interface thread, from start and from
	 * the work that update posts.
	 */
	private final Map<String, ExtensionCount> extensions = new HashMap<String, ExtensionCount>();
	/**
	 * display and refreshResults cast topControl to DoubleDisplay, so it may only ever hold
	 * doubleImageDisplay or doubleTextDisplay.
	 */
	private final StackLayout stack = new StackLayout();
	private Composite compositeDisplay;
	/**
	 * The number of Integer reports from the Comparer since the last start, which resets it.
	 */
	private int compared = 0;
	/**
	 * Kept so that update, called on other threads, can post work to the user interface thread.
	 */
	private final Display display;

	public MainWindow(Composite parent, int style) {
		super(parent, style);
		display = getDisplay();
		// Registered once, for the window's life; start only adds readers as observers.
		Comparer.getInstance().addObserver(this);
		setLayout(new GridLayout(1, false));
		createFolders();
		createScanBar();
		createResults();
		compositeDisplay = new Composite(this, SWT.NONE);
		compositeDisplay.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		compositeDisplay.setLayout(stack);
		doubleImageDisplay = new DoubleImageDisplay(compositeDisplay, SWT.NONE);
		doubleImageDisplay.setLayout(new FormLayout());
		doubleTextDisplay = new DoubleTextDisplay(compositeDisplay, SWT.NONE);
		doubleTextDisplay.setLayout(new FormLayout());
		// The text display is on top at first, so refreshResults has a display to clear before
		// anything is selected.
		stack.topControl = doubleTextDisplay;
		doubleInfo = new DoubleInfo(this, SWT.NONE);
		doubleInfo.setLayout(new FormLayout());
		GridData infoData = new GridData(SWT.FILL, SWT.FILL, true, false);
		infoData.heightHint = 150;
		doubleInfo.setLayoutData(infoData);
		labelStatus = new Label(this, SWT.NONE);
		labelStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * The folder tree with Add and Remove, the folders to scan, the extensions found and the
	 * fingerprinters of the selected extension.
	 */
	private void createFolders() {
		Composite composite = new Composite(this, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.heightHint = 180;
		composite.setLayoutData(data);
		composite.setLayout(new GridLayout(5, false));

		treeViewerFolders = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER);
		treeViewerFolders.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewerFolders.setContentProvider(new FileTreeContentProvider());
		treeViewerFolders.setLabelProvider(new FileTreeLabelProvider());
		treeViewerFolders.addFilter(new AllowOnlyFoldersFilter());
		treeViewerFolders.setInput(new File(Strings.STAR));

		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new FillLayout(SWT.VERTICAL));
		Button buttonAdd = new Button(buttons, SWT.PUSH);
		buttonAdd.setText(Messages.getString(MainWindow.class, 1));
		buttonAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// Add takes the first selected folder; with nothing selected it does nothing.
				Object folder = ((IStructuredSelection) treeViewerFolders.getSelection()).getFirstElement();
				if (folder != null) {
					addFolder((File) folder);
				}
			}
		});
		Button buttonRemove = new Button(buttons, SWT.PUSH);
		buttonRemove.setText(Messages.getString(MainWindow.class, 2));
		buttonRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				folders.removeAll(((IStructuredSelection) treeViewerScan.getSelection()).toList());
				treeViewerScan.refresh();
			}
		});

		treeViewerScan = new TreeViewer(composite, SWT.MULTI | SWT.BORDER);
		treeViewerScan.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewerScan.setContentProvider(new ListTreeContentProvider());
		treeViewerScan.setLabelProvider(new FileListLabelProvider());
		treeViewerScan.setInput(folders);

		tableViewerExtensions = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewerExtensions.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tableViewerExtensions.getTable().setHeaderVisible(true);
		tableViewerExtensions.setContentProvider(new ArrayContentProvider());
		tableViewerExtensions.setLabelProvider(new ExtensionLabelProvider());
		// Sorted by extension, ascending, at first; a header click replaces the sorter rather than
		// changing it.
		tableViewerExtensions.setSorter(new ExtensionCountSorter(ExtensionCountSorter.EXT, ExtensionCountSorter.ASC));
		addSortingColumn(Messages.getString(MainWindow.class, 3), ExtensionCountSorter.EXT);
		addSortingColumn(Messages.getString(MainWindow.class, 4), ExtensionCountSorter.COUNT);
		tableViewerExtensions.setInput(extensions.values());
		tableViewerExtensions.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent evt) {
				ExtensionCount ec = (ExtensionCount) ((IStructuredSelection) evt.getSelection()).getFirstElement();
				// When the selection is cleared, a null input empties the fingerprinter table.
				tableViewerFingerprints.setInput(ec == null ? null : FingerprintFactory.getFingerprintTypes(ec.getExtension()));
			}
		});

		tableViewerFingerprints = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewerFingerprints.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tableViewerFingerprints.getTable().setHeaderVisible(true);
		new TableColumn(tableViewerFingerprints.getTable(), SWT.LEFT).setText(Messages.getString(MainWindow.class, 5));
		new TableColumn(tableViewerFingerprints.getTable(), SWT.RIGHT).setText(Messages.getString(MainWindow.class, 6));
		for (TableColumn column : tableViewerFingerprints.getTable().getColumns()) {
			column.setWidth(110);
		}
		tableViewerFingerprints.setContentProvider(new ArrayContentProvider());
		tableViewerFingerprints.setLabelProvider(new FingerprintTableLabelProvider());
	}

	/**
	 * A click on the column's header sorts by it; a second click turns the direction.
	 */
	private void addSortingColumn(String text, final int type) {
		TableColumn column = new TableColumn(tableViewerExtensions.getTable(), SWT.LEFT);
		column.setText(text);
		column.setWidth(80);
		column.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// Example: sorted by extension ascending, a click on the extension header gives
				// descending and the next gives ascending again; a click on the count header
				// always starts ascending.
				ExtensionCountSorter sorter = (ExtensionCountSorter) tableViewerExtensions.getSorter();
				int direction = ExtensionCountSorter.ASC;
				if (sorter.getType() == type && sorter.getDirection() == ExtensionCountSorter.ASC) {
					direction = ExtensionCountSorter.DESC;
				}
				tableViewerExtensions.setSorter(new ExtensionCountSorter(type, direction));
			}
		});
	}

	/** Shows an ExtensionCount: the extension, then the count. */
	static class ExtensionLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object element, int column) {
			ExtensionCount ec = (ExtensionCount) element;
			// Column 0 shows the extension; any other column shows the count.
			return column == 0 ? ec.getExtension() : String.valueOf(ec.getCount());
		}

		public Image getColumnImage(Object element, int column) {
			return null;
		}
	}

	/** The wildcard, Start and Stop. */
	private void createScanBar() {
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		composite.setLayout(new GridLayout(4, false));
		new Label(composite, SWT.NONE).setText(Messages.getString(MainWindow.class, 7));
		textWildcard = new Text(composite, SWT.BORDER);
		textWildcard.setText(Strings.STAR);
		textWildcard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		buttonStart = new Button(composite, SWT.PUSH);
		buttonStart.setText(Messages.getString(MainWindow.class, 8));
		buttonStart.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				start();
			}
		});
		buttonStop = new Button(composite, SWT.PUSH);
		buttonStop.setText(Messages.getString(MainWindow.class, 9));
		buttonStop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				Comparer.getInstance().stop();
			}
		});
	}

	/** The duplicates and the problems found; selecting a duplicate shows it with its match. */
	private void createResults() {
		Composite composite = new Composite(this, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 160;
		composite.setLayoutData(data);
		composite.setLayout(new GridLayout(2, true));
		treeViewerResults = resultTree(composite, Messages.getString(MainWindow.class, 10));
		treeViewerProblems = resultTree(composite, Messages.getString(MainWindow.class, 11));
		treeViewerResults.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent evt) {
				FingerprintFile ff = (FingerprintFile) ((IStructuredSelection) evt.getSelection()).getFirstElement();
				// Only a file with a match can be shown. The match goes on the left and the
				// selected file on the right.
				if (ff != null && ff.getCompared() != null) {
					display(ff.getCompared(), ff);
				}
			}
		});
	}

	private static TreeViewer resultTree(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setLayout(new FillLayout());
		TreeViewer viewer = new TreeViewer(group, SWT.SINGLE | SWT.BORDER);
		viewer.setContentProvider(new FingerprintTreeContentProvider());
		viewer.setLabelProvider(new FingerprintTreeLabelProvider());
		return viewer;
	}

	/**
	 * Shows the pair in the image display when their fingerprinters include ColorFingerprint, else
	 * in the text display, with their details under it.
	 */
	void display(FingerprintFile left, FingerprintFile right) {
		// Chosen by the right file's extension alone, so if only the left one's format has
		// ColorFingerprint, both are shown as text.
		boolean image = FingerprintFactory.getFingerprintTypes(right.getExtension()).contains(ColorFingerprint.class);
		stack.topControl = image ? doubleImageDisplay : doubleTextDisplay;
		// Without a new layout the StackLayout would keep showing the old top control.
		compositeDisplay.layout();
		((DoubleDisplay) stack.topControl).display(left, right);
		doubleInfo.display(left, right);
	}

	void addFolder(File folder) {
		if (!folders.contains(folder)) {
			folders.add(folder);
			treeViewerScan.refresh();
		}
	}

	/**
	 * Clears the Comparer, registers a reader for each listed folder with it and with this window,
	 * and starts the Comparer and then the readers. A folder that does not exist is reported and
	 * the others still run.
	 */
	void start() {
		Comparer comparer = Comparer.getInstance();
		// The Comparer, the extension counts, the compared count and the shown results are all
		// reset before any reader of the new scan exists.
		comparer.clear();
		extensions.clear();
		tableViewerExtensions.refresh();
		compared = 0;
		refreshResults();
		List<DirectoryReader> readers = new ArrayList<DirectoryReader>();
		for (File folder : folders) {
			try {
				// A folder that cannot be read makes DirectoryInfo throw; its message is shown,
				// and a later failure overwrites an earlier one in the status line.
				DirectoryReader reader = new DirectoryReader(textWildcard.getText(), new DirectoryInfo(folder.getPath()));
				comparer.addReader(reader);
				reader.addObserver(this);
				readers.add(reader);
			} catch (FileNotFoundException e) {
				setStatus(e.getMessage());
			}
		}
		// With no reader the Comparer is not started, and the status line keeps the last error.
		if (readers.isEmpty()) {
			return;
		}
		// The Comparer starts before any reader, so it is running when the readers begin to feed
		// it files.
		comparer.start();
		for (DirectoryReader reader : readers) {
			reader.start();
		}
	}

	/**
	 * The readers report each file they find, the Comparer each match, each file compared and its
	 * "stop"; all of them on their own threads.
	 */
	@Override
	public void update(final Observable o, final Object arg) {
		// Display.asyncExec throws once the display is disposed, so reports that come after
		// shutdown are dropped here.
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				// The window can be disposed between the post and the run.
				if (isDisposed()) {
					return;
				}
				// A reader's report counts only when it carries a FingerprintFile; any other
				// report from a reader is ignored.
				if (o instanceof DirectoryReader) {
					if (arg instanceof FingerprintFile) {
						countExtension(((FingerprintFile) arg).getExtension());
					}
				} else if (arg instanceof Integer) {
					compared++;
					Comparer comparer = Comparer.getInstance();
					List<Integer> replace = new ArrayList<Integer>();
					replace.add(compared);
					replace.add(comparer.getRunningWorkerCount());
					replace.add(comparer.getWorkerCount());
					setStatus(Messages.getString(MainWindow.class, 12, replace));
				} else if (arg instanceof FingerprintFile || "stop".equals(arg)) {
					showResults();
					if ("stop".equals(arg)) {
						List<Integer> replace = new ArrayList<Integer>();
						replace.add(compared);
						replace.add(Comparer.getInstance().getDuplicates().size());
						replace.add(Comparer.getInstance().getProblems().size());
						setStatus(Messages.getString(MainWindow.class, 13, replace));
					}
				}
			}
		});
	}

	private void countExtension(String ext) {
		// The first time an extension is seen it gets a new ExtensionCount; after that its count
		// is raised by one.
		ExtensionCount ec = extensions.get(ext);
		if (ec == null) {
			extensions.put(ext, new ExtensionCount(ext));
		} else {
			ec.incCount();
		}
		tableViewerExtensions.refresh();
	}

	@Override
	public void setStatus(String message) {
		// Must run on the user interface thread: update posts its calls there, and open calls it
		// while building the window.
		labelStatus.setText(message);
	}

	/** Re-reads the Comparer's duplicates and problems into their trees. */
	private void showResults() {
		// The trees get the Comparer's current collections as input each time, so each reload
		// shows the state at that moment.
		treeViewerResults.setInput(Comparer.getInstance().getDuplicates());
		treeViewerProblems.setInput(Comparer.getInstance().getProblems());
	}

	@Override
	public void refreshResults() {
		showResults();
		((DoubleDisplay) stack.topControl).display(null, null);
		doubleInfo.display(null, null);
	}

	/**
	 * Builds the window in a new shell, routes the keys through the hot key listener, connects the
	 * database and opens the shell.
	 */
	public static MainWindow open(Display display) {
		Shell shell = new Shell(display);
		shell.setText(Messages.getString(MainWindow.class, 14));
		shell.setLayout(new FillLayout());
		MainWindow window = new MainWindow(shell, SWT.NONE);
		// A filter on the display sees KeyDown events for every shell of that display, not only
		// this window.
		display.addFilter(SWT.KeyDown, HotKeyListener.getInstance());
		Database db = DatabaseFactory.getDatabase();
		// The status line shows the database's name and version when it connects, and the other
		// message when it does not.
		if (db.connect()) {
			List<String> replace = new ArrayList<String>();
			replace.add(db.getName());
			replace.add(db.getVersion());
			window.setStatus(Messages.getString(MainWindow.class, 15, replace));
		} else {
			window.setStatus(Messages.getString(MainWindow.class, 16));
		}
		shell.setSize(1100, 850);
		shell.open();
		return window;
	}

	/** Stops the scan and closes the database. */
	public static void close() {
		Comparer.getInstance().stop();
		DatabaseFactory.getDatabase().close();
	}

	public static void main(String[] args) {
		Display display = new Display();
		// The event loop runs until the shell is disposed; then close stops the scan and closes
		// the database before the display is disposed.
		Shell shell = open(display).getShell();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		close();
		display.dispose();
	}
}
