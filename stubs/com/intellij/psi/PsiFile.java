// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  FileType getFileType();

  FileViewProvider getViewProvider();

  @Override
  default Project getProject() {
    return getViewProvider().getProject();
  }

  @Override
  default PsiElement getParent() {
    // Null here; in the IDE a file's parent is its containing folder.
    return null;
  }

  default VirtualFile getVirtualFile() {
    return getViewProvider().getVirtualFile();
  }

  default PsiFile getOriginalFile() {
    return this;
  }
}
