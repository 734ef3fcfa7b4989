// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Opens files in the editor. The host's editor prints what it shows: "[editor] URL", "(read-only)" where the file cannot
 * be written, then the text a line each (indented); or the error that kept the file from loading.
 */
public class FileEditorManager {
  private final Project myProject;

  private FileEditorManager(Project project) {
    myProject = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return new FileEditorManager(project);
  }

  public void openFile(VirtualFile file, boolean focusEditor) {
    // one piece, so that no console's line comes between its lines
    StringBuilder view = new StringBuilder("[editor] " + file.getUrl() + (file.isWritable() ? "" : " (read-only)"));
    String text;
    try {
      text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      System.out.println(view.append("\n  error: " + e.getMessage()));
      return;
    }
    text.lines().forEach(line -> view.append("\n  " + line));
    System.out.println(view);
  }
}
