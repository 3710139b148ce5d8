/*
 * Drives the real window under one Display and one MainWindow, which are opened once for the class
 * and disposed after all the tests. Tests fire widget events directly with notifyListeners, or
 * post real key events, and await runs the event loop until a condition holds. A scan runs on the
 * Comparer's thread, so scanAndSelect waits for a status of "Done" and then for that thread,
 * before it selects the single duplicate. The folder list is emptied after each test, but other
 * window state, such as the sorter, carries over from one test to the next.
 */
package net.za.grasser.duplicate.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.za.grasser.duplicate.compare.Comparer;
import net.za.grasser.duplicate.compare.Scans;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.persist.DatabaseFactory;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window as main() builds it, under Xvfb where there is no screen.
 */
public class MainWindowTest {
	/**
	 * Static so that every test uses the same window. Nothing is reset between tests except the
	 * folder list.
	 */
	private static Display display;
	private static MainWindow window;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void open() {
		display = new Display();
		window = MainWindow.open(display);
	}

	@AfterClass
	public static void close() {
		// Disposes the shell first, then MainWindow.close(), and the display last.
		window.getShell().dispose();
		MainWindow.close();
		display.dispose();
	}

	@After
	public void forgetTheFolders() {
		// Each test's temporary root is deleted after it, so it must not stay in the folder list
		// for the next scan.
		window.folders.clear();
	}

	/** Runs the event loop until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up with a failed assertion after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("in time", System.currentTimeMillis() < end);
			// readAndDispatch returns false when no event is waiting, so the loop sleeps 5 ms
			// instead of spinning.
			if (!display.readAndDispatch()) {
				Thread.sleep(5);
			}
		}
	}

	private static void click(org.eclipse.swt.widgets.Widget widget) {
		// Calls the widget's Selection listeners directly, with no real mouse input.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** Scans two copies of a long text with the window's own Start and selects the duplicate. */
	private FingerprintFile scanAndSelectTheDuplicate() throws Exception {
		List<String> lines = Scans.text(9, 300);
		File one = Files.write(tmp.newFolder("a").toPath().resolve("notes.txt"), lines).toFile();
		File two = Files.write(tmp.newFolder("b").toPath().resolve("copy.txt"), lines).toFile();
		// The two copies now share their bytes, their length and their modification time, so only
		// their names differ.
		assertTrue(two.setLastModified(one.lastModified()));
		return scanAndSelect();
	}

	private FingerprintFile scanAndSelect() throws Exception {
		window.addFolder(tmp.getRoot());
		// Clears the status, so the wait below can only see "Done" from this scan.
		window.setStatus("");
		click(window.buttonStart);
		await(() -> window.labelStatus.getText().startsWith("Done"));
		// The label can say "Done" before the Comparer's thread ends, so this waits for that
		// thread as well.
		Scans.awaitComparerThread();
		assertEquals(1, window.treeViewerResults.getTree().getItemCount());
		FingerprintFile dup = Comparer.getInstance().getDuplicates().get(0).getDuplicates().get(0);
		window.treeViewerResults.expandAll();
		// The tree is expanded so that the duplicate, a child of the root, has an item that can be
		// selected.
		window.treeViewerResults.setSelection(new StructuredSelection(dup));
		return dup;
	}

	@Test
	public void scanShowsTheSelectedPairWithItsDetails() throws Exception {
		File missing = new File(tmp.getRoot(), "missing");
		window.addFolder(missing);
		click(window.buttonStart);
		// The missing folder stays in the list for the rest of the test; the status must name its
		// path.
		assertTrue(window.labelStatus.getText(), window.labelStatus.getText().contains(missing.getPath()));

		// sorted by Count before the scan; eight more extensions, of 4 to 11 files each, are found in
		// the order of the folder's listing
		click(window.tableViewerExtensions.getTable().getColumn(1));
		File more = tmp.newFolder("c");
		// Extension .xk gets k + 3 files, so the counts run from 4 to 11 and all differ. Each
		// file's text is unique, so none of them are duplicates.
		for (int k = 1; k <= 8; k++) {
			for (int i = 0; i < k + 3; i++) {
				Files.write(new File(more, i + ".x" + k).toPath(), (k + " " + i).getBytes());
			}
		}
		FingerprintFile dup = scanAndSelectTheDuplicate();
		StyledText left = window.doubleTextDisplay.getCanvasLeftText();
		StyledText right = window.doubleTextDisplay.getCanvasRightText();
		// The left side shows the root the duplicate was compared with, and the right side shows
		// the duplicate. Both are read with the default charset.
		assertEquals(new String(Files.readAllBytes(new File(dup.getCompared().getPath()).toPath())), left.getText());
		assertEquals(new String(Files.readAllBytes(new File(dup.getPath()).toPath())), right.getText());

		boolean coloured = false;
		for (TableItem item : window.doubleInfo.getTableViewerLeft().getTable().getItems()) {
			// A row counts as coloured when its background differs from the table's. Only the
			// "name" row may differ, because the size and time were made equal above.
			boolean differs = !item.getBackground().equals(window.doubleInfo.getTableViewerLeft().getTable().getBackground());
			assertEquals(item.getText(0), item.getText(0).equals("name"), differs);
			coloured |= differs;
		}
		assertTrue(coloured);

		TableItem[] rows = window.tableViewerExtensions.getTable().getItems();
		// The rows are *.txt and the eight .xk extensions, in ascending count order, so *.txt with
		// 2 files comes ahead of the smallest .xk count, 4.
		assertEquals(9, rows.length);
		for (int i = 1; i < rows.length; i++) {
			assertTrue(rows[i].getText(0), Integer.parseInt(rows[i - 1].getText(1)) < Integer.parseInt(rows[i].getText(1)));
		}
		assertEquals("*.txt", rows[0].getText(0));
		assertEquals("2", rows[0].getText(1));
		window.tableViewerExtensions.setSelection(new StructuredSelection(window.tableViewerExtensions.getElementAt(0)));
		assertEquals(3, window.tableViewerFingerprints.getTable().getItemCount());
		// A second click on the Count column is expected to switch the sort to descending.
		click(window.tableViewerExtensions.getTable().getColumn(1));
		ExtensionCountSorter sorter = (ExtensionCountSorter) window.tableViewerExtensions.getSorter();
		assertEquals(ExtensionCountSorter.COUNT, sorter.getType());
		assertEquals(ExtensionCountSorter.DESC, sorter.getDirection());

		ScrollBar bar = left.getVerticalBar();
		// Moves the left bar to half its maximum and fires Selection; the right text must scroll
		// away from the top as well.
		bar.setSelection(bar.getMaximum() / 2);
		bar.notifyListeners(SWT.Selection, new Event());
		assertNotEquals(0, right.getTopPixel());
	}

	@Test
	public void hotKeyMarksThePairNotDuplicate() throws Exception {
		FingerprintFile dup = scanAndSelectTheDuplicate();
		FingerprintFile root = dup.getCompared();
		Event key = new Event();
		// Sends Ctrl+X as a key-down event on the results tree.
		key.stateMask = SWT.CTRL;
		key.keyCode = 'x';
		window.treeViewerResults.getTree().notifyListeners(SWT.KeyDown, key);
		// The pair must leave the tree, the duplicate must lose its link to the root, and the
		// database must record the pair as not duplicate.
		assertEquals(0, window.treeViewerResults.getTree().getItemCount());
		assertSame(null, dup.getCompared());
		assertTrue(DatabaseFactory.getDatabase().isNotDuplicate(root, dup));
	}

	@Test
	public void deleteBothRemovesBothFiles() throws Exception {
		FingerprintFile dup = scanAndSelectTheDuplicate();
		File one = new File(dup.getPath());
		File two = new File(dup.getCompared().getPath());
		click(window.doubleInfo.getToolItemDeleteBoth());
		assertFalse(one.exists());
		assertFalse(two.exists());
		assertEquals(0, window.treeViewerResults.getTree().getItemCount());
	}

	@Test
	public void cancelledTrashLeavesBothFiles() throws Exception {
		FingerprintFile dup = scanAndSelectTheDuplicate();
		File one = new File(dup.getPath());
		File two = new File(dup.getCompared().getPath());
		// Escape, pressed until the click returns, cancels each folder dialog that trash opens
		boolean[] done = { false };
		display.timerExec(500, new Runnable() {
			public void run() {
				if (!done[0]) {
					Event key = new Event();
					key.keyCode = SWT.ESC;
					key.type = SWT.KeyDown;
					// display.post queues a real key event, so it reaches the dialog's own event
					// loop, which notifyListeners would not.
					display.post(key);
					key.type = SWT.KeyUp;
					display.post(key);
					display.timerExec(500, this);
				}
			}
		});
		// The click does not return while a dialog is open; the timer fires inside that dialog's
		// event loop.
		click(window.doubleInfo.getToolItemTrashBoth());
		done[0] = true;
		assertTrue(one.exists());
		assertTrue(two.exists());
	}

	@Test
	public void zoomedPicturesScrollTogether() throws Exception {
		Scans.picture(tmp.newFile("pic.png"), 200, 150, false);
		Scans.picture(tmp.newFile("smaller.png"), 160, 120, false);
		scanAndSelect();
		// The StackLayout must be showing the image display for a pair of pictures.
		assertSame(window.doubleImageDisplay, ((org.eclipse.swt.custom.StackLayout) window.doubleImageDisplay.getParent().getLayout()).topControl);
		click(window.doubleImageDisplay.getToolItemMZoomIn());
		click(window.doubleImageDisplay.getToolItemMZoomIn());
		ScrollBar left = window.doubleImageDisplay.getCanvasLeftImage().getHorizontalBar();
		ScrollBar right = window.doubleImageDisplay.getCanvasRightImage().getHorizontalBar();
		// After zooming in twice, both horizontal bars must be enabled.
		assertTrue(left.getEnabled() && right.getEnabled());
		left.setSelection(left.getMaximum() / 10);
		left.notifyListeners(SWT.Selection, new Event());
		assertTrue(right.getSelection() > 0);
		// The right bar must follow in proportion, within 1. For example, a left bar at 100 out of
		// 1000 and a right maximum of 800 put the right bar at 80.
		assertEquals((double) left.getSelection() / left.getMaximum() * right.getMaximum(), right.getSelection(), 1);
	}
}
