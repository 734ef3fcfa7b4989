// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

/** A file to open in the editor. */
public class OpenFileDescriptor implements Navigatable {
  private final Project myProject;
  private final VirtualFile myFile;

  public OpenFileDescriptor(Project project, VirtualFile file) {
    myProject = project;
    myFile = file;
  }

  @Override
  public void navigate(boolean requestFocus) {
    FileEditorManager.getInstance(myProject).openFile(myFile, requestFocus);
  }
}
