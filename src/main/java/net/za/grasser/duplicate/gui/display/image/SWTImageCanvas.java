package net.za.grasser.duplicate.gui.display.image;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A canvas that shows one image, scaled by the zoom and scrolled by its scroll bars. When the user
 * scrolls it, its DoubleImageDisplay parent is told so that the other image follows.
 */
public class SWTImageCanvas extends Canvas {
	private Image image = null;
	private double zoom = 1.0;
	private int offsetX = 0;
	private int offsetY = 0;

	public SWTImageCanvas(Composite parent, int style) {
		// Both scroll bars are always added, whatever style is passed in.
		super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
		addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event e) {
				paint(e.gc);
			}
		});
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				updateScrollBars();
			}
		});
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				// An SWT Image holds system resources that garbage collection does not release, so
				// it is disposed with the canvas.
				unloadImage();
			}
		});
		getHorizontalBar().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				scrollHorizontally(getHorizontalBar(), true);
			}
		});
		getVerticalBar().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				scrollVertically(getVerticalBar(), true);
			}
		});
	}

	private void paint(GC gc) {
		Rectangle client = getClientArea();
		gc.fillRectangle(client);
		if (image != null) {
			Rectangle r = image.getBounds();
			// The whole image is drawn scaled and shifted left and up by the offsets. For example,
			// 400x300 at zoom 2 is drawn as 800x600, and an offsetX of 100 shows it from x = 100.
			gc.drawImage(image, 0, 0, r.width, r.height, -offsetX, -offsetY, (int) (r.width * zoom), (int) (r.height * zoom));
		}
	}

	private void updateScrollBars() {
		Rectangle client = getClientArea();
		int width = 0;
		int height = 0;
		if (image != null) {
			width = (int) (image.getBounds().width * zoom);
			height = (int) (image.getBounds().height * zoom);
		}
		// The offsets are clamped to 0..(size - visible), and to 0 when the image fits. For
		// example, a width of 800, a client width of 500 and an offset of 400 give 300.
		offsetX = Math.max(0, Math.min(offsetX, width - client.width));
		offsetY = Math.max(0, Math.min(offsetY, height - client.height));
		updateScrollBar(getHorizontalBar(), offsetX, width, client.width);
		updateScrollBar(getVerticalBar(), offsetY, height, client.height);
		redraw();
	}

	private static void updateScrollBar(ScrollBar bar, int selection, int size, int visible) {
		// The thumb is at least 1 and never larger than the image, so setValues gets a valid range
		// even with no image.
		int thumb = Math.max(1, Math.min(size, visible));
		bar.setValues(selection, 0, Math.max(size, thumb), thumb, 10, thumb);
		// The bar is disabled when the whole image fits.
		bar.setEnabled(size > visible);
	}

	public void loadImage(String path) {
		unloadImage();
		// The old image is already unloaded, so an unreadable file leaves the canvas empty when
		// Image throws.
		image = new Image(getDisplay(), path);
		zoom = 1.0;
		offsetX = 0;
		offsetY = 0;
		updateScrollBars();
	}

	public void unloadImage() {
		if (image != null) {
			image.dispose();
			image = null;
		}
		// This also runs from the Dispose listener, and the bars are not touched once the canvas
		// is disposed.
		if (!isDisposed()) {
			updateScrollBars();
		}
	}

	public void zoomIn() {
		// Each step doubles or halves the zoom, and updateScrollBars clamps the offsets to the new
		// size.
		zoom *= 2;
		updateScrollBars();
	}

	public void zoomOut() {
		zoom /= 2;
		updateScrollBars();
	}

	/**
	 * Moves the image to the bar's selection.
	 * @param bar the horizontal bar of this canvas
	 * @param tell whether the parent is told, so that the other image follows
	 */
	public void scrollHorizontally(ScrollBar bar, boolean tell) {
		offsetX = bar.getSelection();
		redraw();
		// Pass false when following the other image, so the two canvases do not keep telling each
		// other.
		if (tell && getParent() instanceof DoubleImageDisplay) {
			((DoubleImageDisplay) getParent()).scrollX(this, bar.getMinimum(), bar.getSelection(), bar.getMaximum());
		}
	}

	/**
	 * Moves the image to the bar's selection.
	 * @param bar the vertical bar of this canvas
	 * @param tell whether the parent is told, so that the other image follows
	 */
	public void scrollVertically(ScrollBar bar, boolean tell) {
		offsetY = bar.getSelection();
		redraw();
		if (tell && getParent() instanceof DoubleImageDisplay) {
			((DoubleImageDisplay) getParent()).scrollY(this, bar.getMinimum(), bar.getSelection(), bar.getMaximum());
		}
	}
}
