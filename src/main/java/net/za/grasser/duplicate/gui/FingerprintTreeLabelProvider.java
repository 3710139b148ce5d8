package net.za.grasser.duplicate.gui;

import com.cloudgarden.resource.SWTResourceManager;

import java.util.Iterator;
import java.util.List;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.fingerprint.ColorFingerprint;
import net.za.grasser.duplicate.fingerprint.FdmfFingerprint;
import net.za.grasser.duplicate.fingerprint.FingerprintFactory;
import net.za.grasser.duplicate.fingerprint.SifFingerprint;
import net.za.grasser.duplicate.fingerprint.SubstringFingerprint;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Display a text and image for the tree.
 * 
 * The text displayed will be the path of the file.
 * The image displayed will depend on the fingerprinter type.
 * 
 */
public class FingerprintTreeLabelProvider extends LabelProvider {

	/**
	 * Return the file path for this object.
	 */
	public String getText(Object element) {
		// Each element will be a FingerprintFile.
		FingerprintFile f = (FingerprintFile) element;

		// Only FingerprintFile elements are handled. Anything else throws ClassCastException.
		return f.getPath();
	}

	/**
	 * Return an image based on the fingerprinter type.
	 */
	public Image getImage(Object element) {
		// We need to find out what fingerprinter to use, so show an icon based
		// on that.
		FingerprintFile f = (FingerprintFile) element;

		// A file with no compared file is a group head. Its icon comes from the first matching
		// fingerprinter for its extension.
		if (f.getCompared() == null) {
			// This has no parent, so it is a file type, so we can't do
			// similarity calculations.
			List<Class<? extends AbstractFingerprint>> s = FingerprintFactory
					.getFingerprintTypes(((FingerprintFile) element)
							.getExtension());

			Iterator<Class<? extends AbstractFingerprint>> it = s.iterator();

			while (it.hasNext()) {
				// The first type that matches decides the icon. Types with no match fall through
				// to the binary icon.
				Class<?> cls = it.next();

				// Display an image, depending on the fingerprint type.
				if (cls.getName().indexOf(
						ColorFingerprint.class.getSimpleName()) >= 0) {
					return SWTResourceManager.getImage("icons/mona.gif");
				} else if (cls.getName().indexOf(
						FdmfFingerprint.class.getSimpleName()) >= 0) {
					return SWTResourceManager.getImage("icons/note.gif");
				} else if (cls.getName().indexOf(
						SifFingerprint.class.getSimpleName()) >= 0
						|| cls.getName().indexOf(
								SubstringFingerprint.class.getSimpleName()) >= 0) {
					return SWTResourceManager.getImage("icons/file.gif");
				}
			}

			// Generic number icon.
			return SWTResourceManager.getImage("icons/binary.gif");
		} else {
			// This will have a parent, so show the similarity.
			return SWTResourceManager.getImage(
			// What to display in the box.
					f.getSimilarity(),

					// Outline color.
					SWTResourceManager.getColor(128, 0, 0),

					// Background of box.
					SWTResourceManager.getColor(255, 255, 255),

					// Font to use.
					SWTResourceManager.getFont("Arial", 8, 0),

					// Foreground color of text.
					SWTResourceManager.getColor(128, 0, 0));
		}
	}
}
