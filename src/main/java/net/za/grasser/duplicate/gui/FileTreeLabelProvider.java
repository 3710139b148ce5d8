/*
 * Labels each File in a JFace tree by its name, with an icon for a folder, a file or neither. A
 * root has an empty name, so the Windows net use command is run on its drive. Each output line
 * holding a UNC path adds the drive and that share in brackets.
 */
package net.za.grasser.duplicate.gui;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class FileTreeLabelProvider extends LabelProvider {
  public String getText(Object element) {
    File f = (File)element;
    StringBuffer s = new StringBuffer();
    
    s.append(f.getName());
    
    if(s.length() == 0) {
      try {
        String drive = f.getPath().substring(0, f.getPath().length() - 1);
        Process proc = Runtime.getRuntime().exec("net use " + drive);
        BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;
        
        while((line = br.readLine()) != null) {
          // Matches are appended rather than replacing earlier ones, so two matching lines give
          // two drive-and-share entries in one label.
          if(line.indexOf("\\\\") >= 0) {
            s.append(drive).append(' ').append('(').append(line.substring(line.indexOf('\\'))).append(')');
          }
        }
        
        br.close();
        proc.getOutputStream().close();
        proc.getErrorStream().close();
        proc.waitFor();
        // When no line named a share, the label is the drive without its trailing character, e.g.
        // "C:".
        if(s.length() == 0) {
          s.append(drive);
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    
    return s.toString();
  }
  public Image getImage(Object element) {
    if (((File)element).isDirectory())
    return SWTResourceManager.getImage("icons/folder.gif");
    else if (((File)element).isFile())
    return SWTResourceManager.getImage("icons/file.gif");
    return SWTResourceManager.getImage("icons/close.gif");
  }
}
