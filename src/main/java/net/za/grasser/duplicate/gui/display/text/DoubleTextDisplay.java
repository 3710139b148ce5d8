/*
 * Shows two files as text side by side in StyledText panes, with an empty vertical toolbar between
 * them, and keeps their scroll positions in step. The main constructor builds the left pane, the
 * toolbar and the right pane through lazy getters that create and cache each widget once. Each
 * pane's getter also hooks that pane's own scroll bars through followScrollBars. display reads
 * each file whole with loadFile and puts the text in its pane, or an empty string for null. When
 * the user scrolls either pane, scrollX or scrollY sets the other pane's bar and view to the same
 * relative position.
 */
package net.za.grasser.duplicate.gui.display.text;

import java.io.File;
import java.io.FileInputStream;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.gui.display.DoubleDisplay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;

public class DoubleTextDisplay extends DoubleDisplay {
	private StyledText canvasLeftText;
	private StyledText canvasRightText;
	private ToolBar toolBarMiddle;

    public DoubleTextDisplay(Composite parent, int style) {
        super(parent, style);
                	getCanvasLeftText();
                	getToolBarMiddle();
                	getCanvasRightText();
    }

	
    
    public StyledText getCanvasLeftText() {
    	if(canvasLeftText == null) {
    		// The H_SCROLL and V_SCROLL styles are required: without them getHorizontalBar and
    		// getVerticalBar return null and followScrollBars would fail.
    		canvasLeftText = new StyledText(this, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.H_SCROLL | SWT.V_SCROLL);
    		// Hooked once, right after the pane is assigned, so that scrolling this pane moves the
    		// other one.
    		followScrollBars(canvasLeftText);
    		FormData canvas5leftLData = new FormData();
    		canvas5leftLData.width = 63;
    		canvas5leftLData.height = 210;
    		canvas5leftLData.left =  new FormAttachment(0, 1000, 0);
    		// Fractions of 1000 plus a pixel offset: this pane ends 14 px left of the centre,
    		// leaving room for the toolbar.
    		canvas5leftLData.right =  new FormAttachment(500, 1000, -14);
    		canvas5leftLData.top =  new FormAttachment(0, 1000, 0);
    		canvas5leftLData.bottom =  new FormAttachment(1000, 1000, 0);
    		canvasLeftText.setLayoutData(canvas5leftLData);
    	}
		return canvasLeftText;
	}

	public StyledText getCanvasRightText() {
		if(canvasRightText == null) {
			canvasRightText = new StyledText(this, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.H_SCROLL | SWT.V_SCROLL);
			followScrollBars(canvasRightText);
			FormData canvas5rightLData = new FormData();
			canvas5rightLData.width = 63;
			canvas5rightLData.height = 210;
			canvas5rightLData.left =  new FormAttachment(500, 1000, 14);
			canvas5rightLData.right =  new FormAttachment(1000, 1000, 0);
			canvas5rightLData.top =  new FormAttachment(0, 1000, 0);
			canvas5rightLData.bottom =  new FormAttachment(1000, 1000, 0);
			canvasRightText.setLayoutData(canvas5rightLData);
		}
				
		return canvasRightText;
	}

	public ToolBar getToolBarMiddle() {
		if(toolBarMiddle == null) {
			toolBarMiddle = new ToolBar(this, SWT.BORDER | SWT.VERTICAL | SWT.WRAP);
			FormData toolBar3LData = new FormData();
			toolBar3LData.width = 27;
			toolBar3LData.height = 112;
			// The toolbar fills the centre from -14 to +14 px, the 28 px gap between the two
			// panes.
			toolBar3LData.left =  new FormAttachment(500, 1000, -14);
			toolBar3LData.right =  new FormAttachment(500, 1000, 14);
			toolBar3LData.top =  new FormAttachment(0, 1000, 0);
			toolBar3LData.bottom =  new FormAttachment(1000, 1000, 0);
			toolBarMiddle.setLayoutData(toolBar3LData);
		}
        
        return toolBarMiddle;
	}
    
    
    
    /**
     * Reads the whole file with one read call into a buffer sized from the file's length, then
     * decodes it with the platform default charset; an empty file gives an empty string.
     */
    private String loadFile(String pFileName) {
        FileInputStream fi = null;
        try {
            File file = new File(pFileName);
            fi = new FileInputStream(file);
            
            int len;
            
            // Lengths above Integer.MAX_VALUE are capped so the array size fits an int, which cuts
            // off anything beyond that size.
            if(file.length() > Integer.MAX_VALUE) {
                len = Integer.MAX_VALUE;
            }
            else {
                len = (int)file.length();
            }
            
            byte[] buffer = new byte[len];
            fi.read(buffer);
            return new String(buffer);
                    
        }
        catch(Exception e) {
            // The pane shows why the file could not be read.
            return e.toString();
        }
        finally {
            // Closing is attempted whenever the stream was opened, and a failure to close is
            // ignored so it does not replace the returned text.
            if (fi != null) try {
                fi.close();
            } catch (Exception e) {}
        }
    }

	@Override
    public void display(FingerprintFile left, FingerprintFile right) {
        // A null side is cleared to an empty string, independently of the other side.
        if (left == null) {
            getCanvasLeftText().setText("");
        }
        else {
        	getCanvasLeftText().setText(loadFile(left.getPath()));
        }
        
        if (right == null) {
            getCanvasRightText().setText("");
        }
        else {
        	getCanvasRightText().setText(loadFile(right.getPath()));
        }
	}

    public static Object getGUIBuilderInstance(Composite parent, int style) {
        // Uses the constructor that creates no child widgets.
        return new DoubleTextDisplay(parent, style, Boolean.FALSE);
    }
    
    /**
     * Builds no panes or toolbar; they appear only when a getter is first called.
     */
    public DoubleTextDisplay(Composite parent, int style, Boolean initGUI) {
        super(parent, style);
    }
    
	/**
	 * When the user scrolls a pane, scrollX and scrollY move the other one.
	 */
	private void followScrollBars(final StyledText text) {
		// h and v are final so the anonymous listeners can read them. Each listener passes its own
		// pane and bar range, which lets scrollX and scrollY find the other pane.
		final ScrollBar h = text.getHorizontalBar();
		h.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				scrollX(text, h.getMinimum(), h.getSelection(), h.getMaximum());
			}
		});
		final ScrollBar v = text.getVerticalBar();
		v.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				scrollY(text, v.getMinimum(), v.getSelection(), v.getMaximum());
			}
		});
	}

	/**
	 * Moves the horizontal scroll bar of the other text to the same relative position.
	 */
	public void scrollX(StyledText img, int pMinimum, int pSelection, int pMaximum) {
		// Maps the selection proportionally onto the other pane's bar and scrolls that pane's text
		// to it; unlike the image view, nothing else is told.
		if(img == getCanvasLeftText()) {
			// The right pane's getter creates that pane if needed, so this branch works even if
			// only the left pane exists so far.
			ScrollBar r = getCanvasRightText().getHorizontalBar(); 

			// For example, left bar at 50 in 0..200 with the right bar's range at 0..400 gives s =
			// 50/200*400 + 0 = 100.
			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(r.getMaximum() - r.getMinimum());
			s += (double)(r.getMinimum());
			
			r.setSelection((int)s);
			// The same truncated value sets both the bar and the pane's horizontal pixel offset.
			getCanvasRightText().setHorizontalPixel((int)s);
		} else {
			ScrollBar l = getCanvasLeftText().getHorizontalBar();

			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(l.getMaximum() - l.getMinimum());
			s += (double)(l.getMinimum());
			
			l.setSelection((int)s);
			getCanvasLeftText().setHorizontalPixel((int)s);
		}
	}
	
	/**
	 * Moves the vertical scroll bar of the other text to the same relative position.
	 */
	public void scrollY(StyledText img, int pMinimum, int pSelection, int pMaximum) {
		// Mirrors scrollX for the vertical bars, with setTopPixel scrolling the other pane's text.
		// For example, selection 40 in 0..200 against 0..1000 gives 200.
		if(img == getCanvasLeftText()) {
			ScrollBar r = getCanvasRightText().getVerticalBar(); 
			
			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(r.getMaximum() - r.getMinimum());
			s += (double)(r.getMinimum());
			
			r.setSelection((int)s);
			getCanvasRightText().setTopPixel((int)s);
		} else {
			ScrollBar r = getCanvasLeftText().getVerticalBar();
			
			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(r.getMaximum() - r.getMinimum());
			s += (double)(r.getMinimum());
			
			r.setSelection((int)s);
			getCanvasLeftText().setTopPixel((int)s);
		}
	}
}
