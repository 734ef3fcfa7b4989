// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A file as the editor has it: the project, the file and its text. */
public class FileViewProvider {
  private final Project myProject;
  private final VirtualFile myFile;
  private final CharSequence myText;

  public FileViewProvider(VirtualFile file, CharSequence text) {
    this(null, file, text);
  }

  public FileViewProvider(Project project, VirtualFile file, CharSequence text) {
    myProject = project;
    myFile = file;
    myText = text;
  }

  public Project getProject() {
    return myProject;
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public CharSequence getContents() {
    return myText;
  }
}
