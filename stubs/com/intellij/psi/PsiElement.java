// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

/** An element of a parsed file; by default everything is read from its node. */
public interface PsiElement {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  ASTNode getNode();

  default String getText() {
    return getNode().getText();
  }

  default PsiElement getParent() {
    ASTNode parent = getNode().getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  default PsiElement[] getChildren() {
    List<PsiElement> children = new ArrayList<>();
    for (ASTNode child : getNode().getChildren()) {
      if (child.getPsi() != null) children.add(child.getPsi());
    }
    return children.toArray(EMPTY_ARRAY);
  }

  default PsiFile getContainingFile() {
    PsiElement element = this;
    while (element != null && !(element instanceof PsiFile)) element = element.getParent();
    return (PsiFile)element;
  }

  default Project getProject() {
    return getContainingFile().getProject();
  }

  default TextRange getTextRange() {
    return new TextRange(getNode().getStartOffset(), getNode().getStartOffset() + getNode().getTextLength());
  }

  default int getTextOffset() {
    return getTextRange().getStartOffset();
  }

  default void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  /** The references of the element, as the registered reference contributors give them. */
  default PsiReference[] getReferences() {
    return ReferenceProvidersRegistry.getReferences(this);
  }
}
