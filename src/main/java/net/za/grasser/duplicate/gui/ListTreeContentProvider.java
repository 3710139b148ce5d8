/*
 * Supplies tree content where a List input gives its items as the top level. File items expand to
 * their entries through a "*.*" wildcard filter, unsorted. Any other element has no children.
 */
package net.za.grasser.duplicate.gui;

import java.io.File;
import java.util.List;

import net.za.grasser.duplicate.file.WildcardFilter;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ListTreeContentProvider implements ITreeContentProvider {
  public Object[] getChildren(Object element) {
    if(element == null) return new Object[0];
    
    if(element instanceof List) {
      List l = (List)element;
      return l.toArray();
    }

    if(element instanceof File) {
      File f = (File)element;
      // A: and B: paths get no children, so those drives are never read.
      if(((File)element).getPath().startsWith("A:") || 
         ((File)element).getPath().startsWith("B:")) { return new Object[0]; }
	    
	    File[] kids = f.listFiles(new WildcardFilter("*.*"));
		if(kids == null) return new Object[0];
		
		return kids;
    }
    
    return new Object[0];
  }

  public Object getParent(Object element) {
    return ((File)element).getParentFile();
  }

  public boolean hasChildren(Object element) {
    if(element == null) return false;
    
    // This lists the element's children rather than checking for a directory, so an empty folder
    // shows no expander.
    return getChildren(element).length > 0;
  }

  public Object[] getElements(Object element) {
    return getChildren(element);
  }

  public void dispose() {
  }

  public void inputChanged(Viewer element, Object pArg1, Object pArg2) {
  }
}
