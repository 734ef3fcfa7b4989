// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.lang.ASTNode;

public interface PsiElement {
  ASTNode getNode();

  default String getText() {
    return getNode().getText();
  }
}
