// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;

/** A file of a language; its tree is the one its parser built. */
public abstract class PsiFileBase implements PsiFile {
  private final FileViewProvider myViewProvider;
  private final Language myLanguage;
  private ASTNode myNode;

  protected PsiFileBase(FileViewProvider viewProvider, Language language) {
    myViewProvider = viewProvider;
    myLanguage = language;
  }

  public Language getLanguage() {
    return myLanguage;
  }

  @Override
  public FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  public void setNode(ASTNode node) {
    myNode = node;
  }

  @Override
  public ASTNode getNode() {
    return myNode;
  }
}
