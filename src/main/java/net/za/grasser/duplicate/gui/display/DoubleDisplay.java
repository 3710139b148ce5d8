package net.za.grasser.duplicate.gui.display;

import net.za.grasser.duplicate.file.FingerprintFile;

import org.eclipse.swt.widgets.Composite;

/**
 * Base for side-by-side views that show two files at once; subclasses lay out a left widget, a
 * middle toolbar and a right widget.
 */
public abstract class DoubleDisplay extends Composite {

	public DoubleDisplay(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Display the contents of the supplied files
	 * @param f1 file on the left
	 * @param f2 file on the right
	 */
	public abstract void display(FingerprintFile f1, FingerprintFile f2);
}
