// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.indexing;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

/** A file as an indexer gets it. */
public final class FileContent {
  private final VirtualFile myFile;
  private final PsiFile myPsiFile;

  FileContent(VirtualFile file, PsiFile psiFile) {
    myFile = file;
    myPsiFile = psiFile;
  }

  public static FileContent of(VirtualFile file, PsiFile psiFile) {
    return new FileContent(file, psiFile);
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public PsiFile getPsiFile() {
    return myPsiFile;
  }
}
