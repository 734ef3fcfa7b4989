// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public class PlatformPatterns {
  public static PsiElementPattern.Capture<PsiElement> psiElement() {
    return new PsiElementPattern.Capture<>(o -> o instanceof PsiElement);
  }

  /** Elements whose node has the type. */
  public static PsiElementPattern.Capture<PsiElement> psiElement(IElementType type) {
    return psiElement().with(new PatternCondition<>("withElementType") {
      @Override
      public boolean accepts(PsiElement element, com.intellij.util.ProcessingContext context) {
        return element.getNode() != null && element.getNode().getElementType() == type;
      }
    });
  }
}
