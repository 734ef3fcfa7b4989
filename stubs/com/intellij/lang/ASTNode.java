// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.lang;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.List;

/** A node of a parsed file: its type, where it lies in the text, its children and its PSI element. */
public interface ASTNode {
  IElementType getElementType();

  int getStartOffset();

  int getTextLength();

  String getText();

  ASTNode getTreeParent();

  List<ASTNode> getChildren();

  PsiElement getPsi();

  /** For an error element, what it says; else null. */
  String getErrorMessage();
}
