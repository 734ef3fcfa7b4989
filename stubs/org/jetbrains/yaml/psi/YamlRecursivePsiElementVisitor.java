// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

/** Visits an element and, unless an override stops there, all below it. */
public class YamlRecursivePsiElementVisitor extends PsiElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    if (element instanceof YAMLDocument) {
      visitDocument((YAMLDocument)element);
    }
    else {
      visitChildren(element);
    }
  }

  public void visitDocument(YAMLDocument document) {
    visitChildren(document);
  }

  private void visitChildren(PsiElement element) {
    for (PsiElement child : element.getChildren()) child.accept(this);
  }
}
