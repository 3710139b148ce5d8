/*
 * Feeds a JFace tree with the file system. A null element, or one named Strings.STAR, yields the
 * filesystem roots. Each other folder yields its entries through a "*.*" WildcardFilter, sorted
 * with FileComp unless the caller passes false.
 */
package net.za.grasser.duplicate.gui;

import java.io.File;
import java.util.Arrays;

import net.za.grasser.duplicate.file.FileComp;
import net.za.grasser.duplicate.file.WildcardFilter;
import net.za.grasser.duplicate.util.Strings;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class FileTreeContentProvider implements ITreeContentProvider {
  public Object[] getChildren(Object element) {
    return getChildren(element, true);
  }

  public Object[] getChildren(Object element, final boolean bSort) {
    if(element == null || ((File)element).getName().equals(Strings.STAR)) {
      return File.listRoots();
    }
    
    // Paths on A: or B: never have their children listed, so those drives are not read.
    if(((File)element).getPath().startsWith("A:") || 
       ((File)element).getPath().startsWith("B:")) { return new Object[0]; }
    
    File[] kids = ((File)element).listFiles(new WildcardFilter("*.*"));
	// listFiles gives null when the path is not a directory or cannot be read.
	if(kids == null) return new Object[0];
	
    if(bSort)
      try {
        // If sorting fails, the exception is swallowed and the unsorted array is returned.
        Arrays.sort(kids, new FileComp());
      } catch(Exception e) {
    }
    return kids;
  }

  public Object getParent(Object element) {
    return ((File)element).getParentFile();
  }

  public boolean hasChildren(Object element) {
    if(element == null) return false;
    
    // Every directory reports children, even an empty one, so it shows an expander before it is
    // opened.
    return ((File)element).isDirectory();
  }

  public Object[] getElements(Object element) {
    return getChildren(element);
  }

  public void dispose() {
  }

  public void inputChanged(Viewer element, Object pArg1, Object pArg2) {
  }
}
