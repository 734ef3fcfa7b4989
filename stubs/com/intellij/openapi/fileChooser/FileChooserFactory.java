// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser;

import com.intellij.host.Answers;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import javax.swing.JFileChooser;
import java.awt.GraphicsEnvironment;
import java.io.File;

public class FileChooserFactory {
  private static final FileChooserFactory INSTANCE = new FileChooserFactory();

  public static FileChooserFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Asks where to save: the next answer given to the host (a path, relative to the folder offered; "-" keeps the
   * name offered there), else a file chooser on screen.
   */
  public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
    return (baseDir, fileName) -> {
      File folder = baseDir == null ? null : new File(baseDir.getPath());
      String answer = Answers.next();
      System.out.println("[" + descriptor.getTitle() + "] " + (answer == null ? "" : answer));
      if (answer != null) return new VirtualFileWrapper(answer.equals("-") ? new File(folder, fileName) : new File(folder, answer).getAbsoluteFile());
      if (Answers.given() || GraphicsEnvironment.isHeadless()) return null;
      JFileChooser chooser = new JFileChooser(folder);
      chooser.setSelectedFile(new File(folder, fileName));
      return chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION ? new VirtualFileWrapper(chooser.getSelectedFile()) : null;
    };
  }
}
