// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

public abstract class PsiElementVisitor {
  public void visitElement(PsiElement element) {
  }
}
