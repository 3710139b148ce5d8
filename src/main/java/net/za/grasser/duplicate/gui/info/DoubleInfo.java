/*
 * An SWT panel that shows the properties of two files side by side, with a vertical toolbar
 * between the tables that holds actions on the pair. display() fills both tables from each file's
 * info map, enables the toolbar items that apply, and highlights rows whose key appears on both
 * sides but whose values differ. Selecting a row in one table selects the row with the same key in
 * the other; the fire flag stops that mirrored selection from echoing back. The delete, move and
 * trash actions go through FileUtils, drop each file that was handled from the Comparer, and then
 * report to the nearest IDisplay ancestor.
 */
package net.za.grasser.duplicate.gui.info;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.za.grasser.duplicate.compare.Comparer;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.fingerprint.FdmfFingerprint;
import net.za.grasser.duplicate.fingerprint.FingerprintFactory;
import net.za.grasser.duplicate.gui.IDisplay;
import net.za.grasser.duplicate.gui.StringSorter;
import net.za.grasser.duplicate.gui.events.HotKeyListener;
import net.za.grasser.duplicate.gui.file.FileUtils;
import net.za.grasser.duplicate.persist.DatabaseFactory;
import net.za.grasser.duplicate.util.res.Messages;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DoubleInfo extends Composite {
	TableViewer tableViewerLeft;
	TableViewer tableViewerRight;
	private ToolBar toolBarMiddle;
	private ToolItem toolItemUnequal;
	private ToolItem toolItemDeleteBoth;
	private ToolItem toolItemTrashBoth;
	private ToolItem toolItemMoveBoth;
	private ToolItem toolItemCopyInfoRight;
	private ToolItem toolItemCopyInfoLeft;
	/**
	 * Cleared only while a selection handler selects a row in the opposite table, so that table's
	 * listener ignores the change instead of mirroring it back.
	 */
	boolean fire = true;
	/**
	 * The pair currently shown; either side is null when there is no file for it, and every action
	 * handler returns at once unless both are set.
	 */
	FingerprintFile left, right;
	/**
	 * One shared hot-key listener; each tool item getter registers a Ctrl key combination for its
	 * item with it.
	 */
	private static final HotKeyListener listener = HotKeyListener.getInstance();

	/**
	 * Creation order sets the child order of this composite; the tool item getters run inside
	 * getToolBarMiddle, after the toolbar they use as parent exists.
	 */
	public DoubleInfo(Composite parent, int style) {
		super(parent, style);
		getTableViewerLeft();
		getToolBarMiddle();
		getTableViewerRight();
	}

	
	// Takes a map where the key need localising for display and constructs a map with
	// the localised key and the original value
	private Map<String, String> translate(Map<String, String> source) {
		// Values are kept unchanged and only keys are localised. A key such as "file size" becomes
		// the message key "file_size" and '=' becomes '-'. If two source keys resolve to the same
		// text, the later one in HashMap iteration order overwrites the earlier.
		Map<String, String >dest = new HashMap<String, String>();
		
		for (String lString:source.keySet()) {
			dest.put(Messages.getString(DoubleInfo.class,lString.replace(' ','_').replace('=', '-')), source.get(lString));
		}
		
		return dest;
	}
	
	
	public void display(FingerprintFile pLeft, FingerprintFile pRight) {
		
		// Disable all toolbar items first
		toolItemCopyInfoLeft.setEnabled(false);
		toolItemCopyInfoRight.setEnabled(false);
		toolItemDeleteBoth.setEnabled(false);
		toolItemMoveBoth.setEnabled(false);
		toolItemTrashBoth.setEnabled(false);
		toolItemUnequal.setEnabled(false);
		
		left = pLeft;
		right = pRight;
		boolean bothValid = true;
		if (left == null) {
			tableViewerLeft.setInput(null);
			bothValid=false;
		} else {
			tableViewerLeft.setInput(translate(left.getInfo()));
			// Copy-info is enabled when any fingerprint class registered for the file's extension
			// has a fully qualified name containing FdmfFingerprint's simple name, so any class
			// whose name includes that text also counts.
			List<Class<? extends AbstractFingerprint>> s = FingerprintFactory.getFingerprintTypes(left.getExtension());
			for (Iterator<Class<? extends AbstractFingerprint>> it = s.iterator();it.hasNext();) {
				Class<?> cls = (Class<?>)it.next();
				if (cls.getName().indexOf(FdmfFingerprint.class.getSimpleName())>=0) {
					toolItemCopyInfoLeft.setEnabled(true);
				}
			}
		}
		if (right == null) {
			tableViewerRight.setInput(null);
			bothValid=false;
		} else {
			tableViewerRight.setInput(translate(right.getInfo()));
			List<Class<? extends AbstractFingerprint>> s = FingerprintFactory.getFingerprintTypes(right.getExtension());
			for (Iterator<Class<? extends AbstractFingerprint>> it = s.iterator();it.hasNext();) {
				Class<?> cls = (Class<?>)it.next();
				if (cls.getName().indexOf(FdmfFingerprint.class.getSimpleName())>=0) {
					toolItemCopyInfoRight.setEnabled(true);
				}
			}
		}
		// Highlighting and the pair actions need both tables filled, so they run only when neither
		// file is null.
		if (bothValid) {
			colorItems();
			// With two files the actions on both files are enabled
			toolItemDeleteBoth.setEnabled(true);
			toolItemMoveBoth.setEnabled(true);
			toolItemTrashBoth.setEnabled(true);
			toolItemUnequal.setEnabled(true);
		}
		
		tableViewerLeft.refresh();
		tableViewerRight.refresh();
	}
	
	/**
	 * Compares every left row with the right rows (n times m checks) and works on the TableItems,
	 * so the viewers must already hold their input. Item data is cast to Map.Entry, which relies
	 * on the content provider handing out map entries. Rows whose key exists on one side only are
	 * never coloured.
	 */
	private void colorItems () {
		for (int i=tableViewerLeft.getTable().getItemCount()-1;i>=0;i--) {
			TableItem litem = tableViewerLeft.getTable().getItem(i);
			Map.Entry<String,String> ldata = (Map.Entry<String, String>)litem.getData();
			for (int j=tableViewerRight.getTable().getItemCount()-1;j>=0;j--) {
				TableItem ritem = tableViewerRight.getTable().getItem(j);
				Map.Entry<String,String> rdata = (Map.Entry<String, String>)ritem.getData();
				if (ldata.getKey().equals(rdata.getKey())) {
					if (!compare(ldata.getValue(), rdata.getValue())) {
						// Pale yellow marks a key present on both sides whose values differ after
						// compare().
						litem.setBackground(SWTResourceManager.getColor(255, 255, 102));
						ritem.setBackground(SWTResourceManager.getColor(255, 255, 102));
					}
					// Keys in a map are unique, so the first match is the only one and the scan
					// stops.
					break;
				}
			}
		}
	}
	
	/**
	 * Only the text after the last File.separator is compared. "/a/x.txt" against "/b/x.txt"
	 * reduces to "x.txt" on both sides and counts as equal, so paths that differ only in their
	 * directory are not highlighted. Values without a separator are compared whole.
	 */
	private boolean compare(Object l, Object r) {
		String le = l.toString();
		String ri = r.toString();
		if (le.indexOf(File.separator)>=0) {
			le = le.substring(le.lastIndexOf(File.separator)+1);
		}
		if (ri.indexOf(File.separator)>=0) {
			ri = ri.substring(ri.lastIndexOf(File.separator)+1);
		}
		return le.equals(ri);
	}
	
	/**
	* This method initializes tableViewerLeft	
	* 	
	* @return org.eclipse.jface.viewers.TableViewer	
	*/
	public TableViewer getTableViewerLeft() {
		if (tableViewerLeft == null) {
			// Each FormAttachment is numerator/1000 of the parent plus a pixel offset. This table
			// spans from the left edge to 14 px short of the centre, and the toolbar fills the 28
			// px strip around the centre; width and height are only preferred sizes.
			tableViewerLeft = new TableViewer(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
			FormData tableViewerLeftLData = new FormData();
			tableViewerLeftLData.width = 67;
			tableViewerLeftLData.height = 63;
			tableViewerLeftLData.left =  new FormAttachment(0, 1000, 0);
			tableViewerLeftLData.right =  new FormAttachment(500, 1000, -14);
			tableViewerLeftLData.top =  new FormAttachment(0, 1000, 0);
			tableViewerLeftLData.bottom =  new FormAttachment(1000, 1000, 0);
			tableViewerLeft.getControl().setLayoutData(tableViewerLeftLData);
			tableViewerLeft.getTable().setHeaderVisible(true);
			TableColumn column1 = new TableColumn(tableViewerLeft.getTable(), SWT.LEFT);
			// Column 1 (left-aligned) holds the localised key and column 2 (right-aligned) the
			// value, with headers from message indices 1 and 2.
			column1.setText(Messages.getString(DoubleInfo.class,1));
			column1.setWidth(100);
			TableColumn column2 = new TableColumn(tableViewerLeft.getTable(), SWT.RIGHT);
			column2.setText(Messages.getString(DoubleInfo.class,2));
			column2.setWidth(120);
			tableViewerLeft.setContentProvider(new MapTableContentProvider());
			tableViewerLeft.setLabelProvider(new PropertyLabelProvider());
			tableViewerLeft.setSorter(new StringSorter());
			tableViewerLeft.addSelectionChangedListener(new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent evt) {
					// Ignores selections made programmatically by
					// tableViewerRightSelectionChanged.
					if (fire) {
						tableViewerLeftSelectionChanged(evt);
					}
					
				}});
		}
		return tableViewerLeft;
	}

	/**
	* This method initializes tableViewerRight	
	* 	
	* @return org.eclipse.jface.viewers.TableViewer	
	*/
	public TableViewer getTableViewerRight() {
		if (tableViewerRight == null) {
			tableViewerRight = new TableViewer(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
			FormData tableViewerRightLData = new FormData();
			tableViewerRightLData.width = 67;
			tableViewerRightLData.height = 63;
			// Mirrors the left table: from 14 px right of the centre to the right edge.
			tableViewerRightLData.left =  new FormAttachment(500, 1000, 14);
			tableViewerRightLData.right =  new FormAttachment(1000, 1000, 0);
			tableViewerRightLData.top =  new FormAttachment(0, 1000, 0);
			tableViewerRightLData.bottom =  new FormAttachment(1000, 1000, 0);
			tableViewerRight.getControl().setLayoutData(tableViewerRightLData);
			tableViewerRight.getTable().setHeaderVisible(true);
			TableColumn column1 = new TableColumn(tableViewerRight.getTable(), SWT.LEFT);
			column1.setText(Messages.getString(DoubleInfo.class,1));
			column1.setWidth(100);
			TableColumn column2 = new TableColumn(tableViewerRight.getTable(), SWT.RIGHT);
			column2.setText(Messages.getString(DoubleInfo.class,2));
			column2.setWidth(120);
			tableViewerRight.setContentProvider(new MapTableContentProvider());
			tableViewerRight.setLabelProvider(new PropertyLabelProvider());
			tableViewerRight.setSorter(new StringSorter());
			tableViewerRight.addSelectionChangedListener(new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent evt) {
					// Ignores selections made programmatically by tableViewerLeftSelectionChanged.
					if (fire) {
						tableViewerRightSelectionChanged(evt);
					}
				}
				});
		}
		return tableViewerRight;
	}

	/**
	* This method initializes toolBarMiddle	
	* 	
	* @return org.eclipse.swt.widgets.ToolBar	
	*/
	public ToolBar getToolBarMiddle() {
		if (toolBarMiddle == null) {
			// VERTICAL stacks the items in a column; each bound spans 14 px on either side of the
			// centre.
			toolBarMiddle = new ToolBar(this, SWT.BORDER | SWT.VERTICAL | SWT.WRAP);
			FormData toolBar3LData = new FormData();
			toolBar3LData.width = 27;
			toolBar3LData.height = 112;
			toolBar3LData.left =  new FormAttachment(500, 1000, -14);
			toolBar3LData.right =  new FormAttachment(500, 1000, 14);
			toolBar3LData.top =  new FormAttachment(0, 1000, 0);
			toolBar3LData.bottom =  new FormAttachment(1000, 1000, 0);
			toolBarMiddle.setLayoutData(toolBar3LData);
			// The call order sets the top-to-bottom order of the buttons.
			getToolItemUnequal();
			getToolItemDeleteBoth();
			getToolItemTrashBoth();
			getToolItemMoveBoth();
			getToolItemCopyInfoRight();
			getToolItemCopyInfoLeft();
		}
		return toolBarMiddle;
	}

	/**
	* This method initializes toolItemCopyInfoLeft	
	* 	
	* @return org.eclipse.swt.widgets.ToolItem	
	*/
	public ToolItem getToolItemCopyInfoLeft() {
		if (toolItemCopyInfoLeft == null) {
			toolItemCopyInfoLeft = new ToolItem(toolBarMiddle, SWT.PUSH);
			// Ctrl+',' is bound to this item.
			listener.addMapping(SWT.CTRL,(int)',', toolItemCopyInfoLeft);
			toolItemCopyInfoLeft.setImage(SWTResourceManager.getImage("icons/copy_info_left.gif")); //$NON-NLS-1$
			toolItemCopyInfoLeft.setToolTipText(Messages.getString(DoubleInfo.class,3));
			toolItemCopyInfoLeft.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
				}
			});
		}
		return toolItemCopyInfoLeft;
	}

	/**
	* This method initializes toolItemCopyInfoRight	
	* 	
	* @return org.eclipse.swt.widgets.ToolItem	
	*/
	public ToolItem getToolItemCopyInfoRight() {
		if (toolItemCopyInfoRight == null) {
			toolItemCopyInfoRight = new ToolItem(toolBarMiddle, SWT.PUSH);
			// Ctrl+'.' is bound to this item.
			listener.addMapping(SWT.CTRL,(int)'.', toolItemCopyInfoRight);
			toolItemCopyInfoRight.setImage(SWTResourceManager.getImage("icons/copy_info_right.gif")); //$NON-NLS-1$
			toolItemCopyInfoRight.setToolTipText(Messages.getString(DoubleInfo.class,4));
			toolItemCopyInfoRight.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
				}
			});
		}
		return toolItemCopyInfoRight;
	}

	/**
	* This method initializes toolItemDeleteBoth	
	* 	
	* @return org.eclipse.swt.widgets.ToolItem	
	*/
	public ToolItem getToolItemDeleteBoth() {
		if (toolItemDeleteBoth == null) {
			toolItemDeleteBoth = new ToolItem(toolBarMiddle, SWT.PUSH);
			// Ctrl+'b' is bound to this item.
			listener.addMapping(SWT.CTRL, (int)'b', toolItemDeleteBoth);
			toolItemDeleteBoth.setImage(SWTResourceManager.getImage("icons/remove2.gif")); //$NON-NLS-1$
			toolItemDeleteBoth.setToolTipText(Messages.getString(DoubleInfo.class,5));
			toolItemDeleteBoth.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					toolItemDeleteBothWidgetSelected(evt);
				}
			});
		}
		return toolItemDeleteBoth;
	}

	/**
	 * Each file is deleted independently, so one can succeed while the other fails, and only a
	 * file whose result state is true is removed from the Comparer. Message 10 is filled with both
	 * result messages in left-then-right order, and the results are refreshed only if at least one
	 * deletion succeeded.
	 */
	protected void toolItemDeleteBothWidgetSelected(SelectionEvent pEvt) {
		if (left == null || right == null) return;
		FileUtils.Result l = FileUtils.getInstance(getShell()).deleteFile(left);
		if (l.state) {
			Comparer.getInstance().removeFile(left);
		}
		FileUtils.Result r = FileUtils.getInstance(getShell()).deleteFile(right);
		if (r.state) {
			Comparer.getInstance().removeFile(right);
		}
		IDisplay d = locateDisplay();
		if (d != null) {
			List<String> replace = new ArrayList<String>();
			replace.add(l.message);
			replace.add(r.message);
			d.setStatus(Messages.getString(DoubleInfo.class, 10, replace));
			if (l.state || r.state) {
				d.refreshResults();
			}
		}
	}
		
	/**
	* This method initializes toolItemMoveBoth	
	* 	
	* @return org.eclipse.swt.widgets.ToolItem	
	*/
	public ToolItem getToolItemMoveBoth() {
		if (toolItemMoveBoth == null) {
			toolItemMoveBoth = new ToolItem(toolBarMiddle, SWT.PUSH);
			// Ctrl+'m' is bound to this item.
			listener.addMapping(SWT.CTRL,(int)'m', toolItemMoveBoth);
			toolItemMoveBoth.setImage(SWTResourceManager.getImage("icons/move2.gif")); //$NON-NLS-1$
			toolItemMoveBoth.setToolTipText(Messages.getString(DoubleInfo.class,6));
			toolItemMoveBoth.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					toolItemMoveBothWidgetSelected(evt);
				}
			});
		}
		return toolItemMoveBoth;
	}
	/**
	 * Same flow as the delete handler, but uses FileUtils.moveFile; a file that fails to move
	 * stays in the Comparer.
	 */
	protected void toolItemMoveBothWidgetSelected(SelectionEvent pEvt) {
		if (left == null || right == null) return;
		FileUtils.Result l = FileUtils.getInstance(getShell()).moveFile(left);
		if (l.state) {
			Comparer.getInstance().removeFile(left);
		}
		FileUtils.Result r = FileUtils.getInstance(getShell()).moveFile(right);
		if (r.state) {
			Comparer.getInstance().removeFile(right);
		}
		IDisplay d = locateDisplay();
		if (d != null) {
			List<String> replace = new ArrayList<String>();
			replace.add(l.message);
			replace.add(r.message);
			d.setStatus(Messages.getString(DoubleInfo.class, 10, replace));
			if (l.state || r.state) {
				d.refreshResults();
			}
		}
	}
	/**
	* This method initializes toolItemTrashBoth	
	* 	
	* @return org.eclipse.swt.widgets.ToolItem	
	*/
	public ToolItem getToolItemTrashBoth() {
		if (toolItemTrashBoth == null) {
			toolItemTrashBoth = new ToolItem(toolBarMiddle, SWT.PUSH);
			// Ctrl+'n' is bound to this item.
			listener.addMapping(SWT.CTRL,(int)'n', toolItemTrashBoth);
			toolItemTrashBoth.setImage(SWTResourceManager.getImage("icons/trash_can2.gif")); //$NON-NLS-1$
			toolItemTrashBoth.setToolTipText(Messages.getString(DoubleInfo.class,7));
			toolItemTrashBoth.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					toolItemTrashBothWidgetSelected(evt);
				}
			});
		}
		return toolItemTrashBoth;
	}
	/**
	 * Same flow as the delete handler, using FileUtils.trashFile for each file.
	 */
	protected void toolItemTrashBothWidgetSelected(SelectionEvent pEvt) {
		if (left == null || right == null) return;
		FileUtils.Result l = FileUtils.getInstance(getShell()).trashFile(left);
		if (l.state) {
			Comparer.getInstance().removeFile(left);
		}
		FileUtils.Result r = FileUtils.getInstance(getShell()).trashFile(right);
		if (r.state) {
			Comparer.getInstance().removeFile(right);
		}
		IDisplay d = locateDisplay();
		if (d != null) {
			List<String> replace = new ArrayList<String>();
			replace.add(l.message);
			replace.add(r.message);
			d.setStatus(Messages.getString(DoubleInfo.class, 10, replace));
			if (l.state || r.state) {
				d.refreshResults();
			}
		}
	}
	/**
	* This method initializes toolItemUnequal	
	* 	
	* @return org.eclipse.swt.widgets.ToolItem	
	*/
	public ToolItem getToolItemUnequal() {
		if (toolItemUnequal == null) {
			toolItemUnequal = new ToolItem(toolBarMiddle, SWT.PUSH);
			// Ctrl+'x' is bound to this item.
			listener.addMapping(SWT.CTRL, (int)'x',toolItemUnequal);
			toolItemUnequal.setImage(SWTResourceManager.getImage("icons/unequal.gif")); //$NON-NLS-1$
			toolItemUnequal.setToolTipText(Messages.getString(DoubleInfo.class,8));
			toolItemUnequal.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					toolItemUnequalWidgetSelected(evt);
				}
			});
		}
		return toolItemUnequal;
	}
	/**
	 * Marks the pair as not duplicates in the database, then reports message 9 and always
	 * refreshes, because the pair's standing changes even though no file is touched.
	 */
	protected void toolItemUnequalWidgetSelected(SelectionEvent pEvt) {
		if (left == null || right == null) return;
		DatabaseFactory.getDatabase().setNotDuplicate(left, right);
		// Move the right file up in the comparer
		Comparer.getInstance().moveFileUp(right);
		IDisplay d = locateDisplay();
		if (d != null) {
			d.setStatus(Messages.getString(DoubleInfo.class, 9));
			d.refreshResults();
		}
	}
		
	/**
	 * Walks up the parent chain starting with this panel itself. The loop stops at the first
	 * composite without a parent, so that topmost composite is never tested. Returns null when no
	 * IDisplay is found, and callers then skip status and refresh.
	 */
	private IDisplay locateDisplay() {
		Composite p = this;
		while (p.getParent() != null) {
			if (p instanceof IDisplay) {
				return (IDisplay)p;
			}
			p = p.getParent();
		}
		return null;
	}
	
	/**
	 * Keys are the localised ones produced by translate, so both tables match on the same display
	 * text.
	 */
	protected void tableViewerLeftSelectionChanged(SelectionChangedEvent pEvt) {
		IStructuredSelection selection = (IStructuredSelection)pEvt.getSelection();
		// An empty selection, including the one caused when this table is cleared below, ends
		// here, so clearing never cascades back.
		if (selection.isEmpty()) {
			return;
		}
		Map.Entry<String, String> sel = (Map.Entry<String, String>)selection.getFirstElement();
		String sKey = sel.getKey();
		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>)tableViewerRight.getInput();
		boolean found = false;
		if (m != null) {
			for (Map.Entry<String, String>lEntry:m.entrySet()) {
				if (sKey.equals(lEntry.getKey())) {
					found = true;
					// fire is lowered only around this setSelection so the right table's listener
					// does not call back into this method.
					fire = false;
					tableViewerRight.setSelection(new StructuredSelection(lEntry));
					fire = true;
					break;
				}
			}
		}
		if (!found) {
			// With no matching key the other table's selection is cleared, so it never keeps
			// highlighting an unrelated row; this runs with fire true, but that listener stops at
			// its empty-selection check.
			tableViewerRight.setSelection(null);
		}
	}

	/**
	 * Same as tableViewerLeftSelectionChanged with the sides swapped: finds the left entry with
	 * the selected key and selects it with fire lowered, or clears the left selection.
	 */
	protected void tableViewerRightSelectionChanged(SelectionChangedEvent pEvt) {
		IStructuredSelection selection = (IStructuredSelection)pEvt.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		Map.Entry<String, String> sel = (Map.Entry<String, String>)selection.getFirstElement();
		String sKey = sel.getKey();
		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>)tableViewerLeft.getInput();
		boolean found = false;
		if (m != null) {
			for (Map.Entry<String, String>lEntry:m.entrySet()) {
				if (sKey.equals(lEntry.getKey())) {
					found = true;
					fire = false;
					tableViewerLeft.setSelection(new StructuredSelection(lEntry));
					fire = true;
					break;
				}
			}
		}
		if (!found) {
			tableViewerLeft.setSelection(null);
		}
	}

}
