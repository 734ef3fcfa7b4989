// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;

public interface PsiFile extends PsiElement {
  FileType getFileType();

  FileViewProvider getViewProvider();
}
