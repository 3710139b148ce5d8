/*
 * Shows two images side by side in SWTImageCanvas panes with a narrow vertical toolbar between
 * them, and keeps the two panes in step. The main constructor builds the left canvas, the toolbar
 * (which adds its two zoom buttons) and the right canvas through lazy getters, each of which
 * creates its widget once and caches it in a field. display loads or clears each side on its own.
 * The zoom buttons and their hot keys zoom both canvases together. scrollX and scrollY copy one
 * canvas's relative scroll position onto the other. The three-argument constructor builds no
 * children, so the getters create them on first call.
 */
package net.za.grasser.duplicate.gui.display.image;

import com.cloudgarden.resource.SWTResourceManager;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.gui.display.DoubleDisplay;
import net.za.grasser.duplicate.gui.events.HotKeyListener;
import net.za.grasser.duplicate.util.res.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DoubleImageDisplay extends DoubleDisplay {
	private SWTImageCanvas canvasLeftImage;
	private SWTImageCanvas canvasRightImage;
	private ToolBar toolBarMiddle;
	private ToolItem toolItemMZoomOut;
	private ToolItem toolItemMZoomIn;
    
    /** A listener to handle key combinations */
    private final static HotKeyListener listener = HotKeyListener.getInstance();

	public DoubleImageDisplay(Composite parent, int style) {
		super(parent, style);
		getCanvasLeftImage();
		getToolBarMiddle();
		getCanvasRightImage();
	}
    
    
    public SWTImageCanvas getCanvasLeftImage() {
    	if(canvasLeftImage == null) {
    		// Attachments are fractions of 1000 plus a pixel offset. This pane runs from the left
    		// edge to 14 px left of the centre (500/1000) at full height; width 63 and height 210
    		// are only its preferred size.
    		canvasLeftImage = new SWTImageCanvas(this, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
    		FormData canvas5leftLData = new FormData();
    		canvas5leftLData.width = 63;
    		canvas5leftLData.height = 210;
    		canvas5leftLData.left =  new FormAttachment(0, 1000, 0);
    		canvas5leftLData.right =  new FormAttachment(500, 1000, -14);
    		canvas5leftLData.top =  new FormAttachment(0, 1000, 0);
    		canvas5leftLData.bottom =  new FormAttachment(1000, 1000, 0);
    		canvasLeftImage.setLayoutData(canvas5leftLData);
    	}
		return canvasLeftImage;
	}

	public SWTImageCanvas getCanvasRightImage() {
		if(canvasRightImage == null) {
			// Mirrors the left canvas: it starts 14 px right of the centre and runs to the right
			// edge.
			canvasRightImage = new SWTImageCanvas(this, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
			FormData canvas5rightLData = new FormData();
			canvas5rightLData.width = 63;
			canvas5rightLData.height = 210;
			canvas5rightLData.left =  new FormAttachment(500, 1000, 14);
			canvas5rightLData.right =  new FormAttachment(1000, 1000, 0);
			canvas5rightLData.top =  new FormAttachment(0, 1000, 0);
			canvas5rightLData.bottom =  new FormAttachment(1000, 1000, 0);
			canvasRightImage.setLayoutData(canvas5rightLData);
		}
				
		return canvasRightImage;
	}

	public ToolBar getToolBarMiddle() {
		if(toolBarMiddle == null) {
			toolBarMiddle = new ToolBar(this, SWT.BORDER | SWT.VERTICAL | SWT.WRAP);
			FormData toolBar3LData = new FormData();
			toolBar3LData.width = 27;
			toolBar3LData.height = 112;
			// The toolbar spans the centre from -14 to +14 px, filling exactly the 28 px gap left
			// between the two canvases.
			toolBar3LData.left =  new FormAttachment(500, 1000, -14);
			toolBar3LData.right =  new FormAttachment(500, 1000, 14);
			toolBar3LData.top =  new FormAttachment(0, 1000, 0);
			toolBar3LData.bottom =  new FormAttachment(1000, 1000, 0);
			toolBarMiddle.setLayoutData(toolBar3LData);
			// The zoom items are created here, after toolBarMiddle is assigned, because their
			// getters use the field directly as the parent.
			getToolItemMZoomIn();
			getToolItemMZoomOut();
		}
		return toolBarMiddle;
	}

	public ToolItem getToolItemMZoomOut() {
		if(toolItemMZoomOut == null) {
			// toolBarMiddle must already exist; calling this getter before getToolBarMiddle would
			// pass a null parent.
			toolItemMZoomOut = new ToolItem(toolBarMiddle, SWT.PUSH);
			toolItemMZoomOut.setImage(SWTResourceManager.getImage("icons/mag_min.gif"));
            // Registers this button with the static hot-key listener shared by every instance, so
            // the Control key combination can trigger it as well as a click.
            listener.addMapping(SWT.CONTROL, 45, toolItemMZoomOut);
			toolItemMZoomOut.setToolTipText(Messages.getString(DoubleImageDisplay.class,1));
			
			toolItemMZoomOut.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					toolItemMZoomOutWidgetSelected(evt);
				}
			});
		}

		return toolItemMZoomOut;
	}

	public ToolItem getToolItemMZoomIn() {
		if(toolItemMZoomIn == null) {
			toolItemMZoomIn = new ToolItem(toolBarMiddle, SWT.PUSH);
            listener.addMapping(SWT.CONTROL, 61, toolItemMZoomIn);
			toolItemMZoomIn.setImage(SWTResourceManager.getImage("icons/mag_plus.gif"));
			toolItemMZoomIn.setToolTipText(Messages.getString(DoubleImageDisplay.class,2));
			
			toolItemMZoomIn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					toolItemMZoomInWidgetSelected(evt);
				}
			});
		}

		return toolItemMZoomIn;
	}

	@Override
    public void display(FingerprintFile left, FingerprintFile right) {
        // Each side is handled on its own: a null file clears that canvas while the other one may
        // still show an image.
        if (left == null) {
            getCanvasLeftImage().unloadImage();
        }
        else {
        	getCanvasLeftImage().loadImage(left.getPath());
        }
        
        if (right == null) {
            getCanvasRightImage().unloadImage();
        }
        else {
        	getCanvasRightImage().loadImage(right.getPath());
        }
	}

    public static Object getGUIBuilderInstance(Composite parent, int style) {
        // Uses the constructor that skips widget creation.
        return new DoubleImageDisplay(parent, style, Boolean.FALSE);
    }
    
    /**
     * Builds no child widgets; they appear only when a getter is first called.
     */
    public DoubleImageDisplay(Composite parent, int style, Boolean initGUI) {
        super(parent, style);
    }
    
    /**
     * Zooming both canvases together keeps the two images at the same scale.
     */
    void toolItemMZoomOutWidgetSelected(SelectionEvent evt) {
    	getCanvasLeftImage().zoomOut();
    	getCanvasRightImage().zoomOut();
    }

    void toolItemMZoomInWidgetSelected(SelectionEvent evt) {
    	getCanvasLeftImage().zoomIn();
    	getCanvasRightImage().zoomIn();
    }

	/**
	 * @see net.za.grasser.duplicate.gui.display.image.SWTImageCanvas#scrollHorizontally(org.eclipse.swt.widgets.ScrollBar, boolean)
	 */
	public void scrollX(SWTImageCanvas img, int pMinimum, int pSelection, int pMaximum) {
		// img tells which pane moved; any canvas other than the left one is treated as the right
		// one.
		if(img == getCanvasLeftImage()) {
			ScrollBar r = getCanvasRightImage().getHorizontalBar(); 

			// Maps the selection proportionally onto the other bar. With the moved bar at 50 in
			// 0..200 and the other bar's range at 0..400, s = 50/200*400 + 0 = 100.
			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(r.getMaximum() - r.getMinimum());
			s += (double)(r.getMinimum());
			
			// The result is truncated to an int. It then sets the other bar and scrolls that
			// canvas to match.
			r.setSelection((int)s);
			getCanvasRightImage().scrollHorizontally(r, false);
		} else {
			ScrollBar l = getCanvasLeftImage().getHorizontalBar();

			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(l.getMaximum() - l.getMinimum());
			s += (double)(l.getMinimum());
			
			l.setSelection((int)s);
			getCanvasLeftImage().scrollHorizontally(l, false);
			
		}
	}
	
	/**
	 * @see net.za.grasser.duplicate.gui.display.image.SWTImageCanvas#scrollVertically(org.eclipse.swt.widgets.ScrollBar, boolean)
	 */
	public void scrollY(SWTImageCanvas img, int pMinimum, int pSelection, int pMaximum) {
		// Same proportional mapping as scrollX, applied to the vertical bars. For example,
		// selection 30 in 0..120 against 0..600 gives 150.
		if(img == getCanvasLeftImage()) {
			ScrollBar r = getCanvasRightImage().getVerticalBar(); 
			
			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(r.getMaximum() - r.getMinimum());
			s += (double)(r.getMinimum());
			
			r.setSelection((int)s);
			getCanvasRightImage().scrollVertically(r, false);
		} else {
			ScrollBar r = getCanvasLeftImage().getVerticalBar();
			
			double s = (double)pSelection;
			s /= (double)(pMaximum - pMinimum);
			s *= (double)(r.getMaximum() - r.getMinimum());
			s += (double)(r.getMinimum());
			
			r.setSelection((int)s);
			getCanvasLeftImage().scrollVertically(r, false);
		}
	}
}
