/*
 * Supplies the text and icon for each File in a JFace list. The text is the file's full path. A
 * root, such as a drive, has an empty name, so for it the Windows net use command is run on the
 * drive, and a line of its output holding a UNC path turns the label into the drive followed by
 * that share in brackets.
 */
package net.za.grasser.duplicate.gui;

import com.cloudgarden.resource.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class FileListLabelProvider extends LabelProvider {
  public String getText(Object element) {
    File f = (File)element;
    StringBuffer s = new StringBuffer();
    
    s.append(f.getPath());
    
    if(f.getName().length() == 0) {
      try {
        // Drops the last character of the path, so "Z:\" becomes "Z:".
        String drive = f.getPath().substring(0, f.getPath().length() - 1);
        Process proc = Runtime.getRuntime().exec("net use " + drive);
        BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;
        
        // Each match clears the buffer first, so if several lines hold a share, the last one wins.
        while((line = br.readLine()) != null) {
          // A line holding "\\" names a share, and the text from its first backslash to the end of
          // the line is kept.
          if(line.indexOf("\\\\") >= 0) {
            // The drive and its share replace the path.
            s.setLength(0);
            s.append(drive).append(' ').append('(').append(line.substring(line.indexOf('\\'))).append(')');
          }
        }
        
        // Closes the process streams and waits for the command to finish before the label is
        // returned.
        br.close();
        proc.getOutputStream().close();
        proc.getErrorStream().close();
        proc.waitFor();
        // s holds the path or the share, so it is never empty here and this branch does not run.
        if(s.length() == 0) {
          s.append(drive);
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    
    return s.toString();
  }
  /**
   * Directories get the folder icon and files the file icon; anything that is neither gets the
   * close icon.
   */
  public Image getImage(Object element) {
    if (((File)element).isDirectory())
    return SWTResourceManager.getImage("icons/folder.gif");
    else if (((File)element).isFile())
    return SWTResourceManager.getImage("icons/file.gif");
    return SWTResourceManager.getImage("icons/close.gif");
  }
}
