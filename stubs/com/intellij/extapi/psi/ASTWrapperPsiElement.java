// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

/** A PSI element over a node of the tree. */
public class ASTWrapperPsiElement implements PsiElement {
  private final ASTNode myNode;

  public ASTWrapperPsiElement(ASTNode node) {
    myNode = node;
  }

  @Override
  public ASTNode getNode() {
    return myNode;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myNode.getElementType() + ")";
  }
}
