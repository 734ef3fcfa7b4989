// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

public class PsiTreeUtil {
  /** The nearest ancestor of the class, the element itself not counted. */
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> parentClass) {
    for (PsiElement next = element == null ? null : element.getParent(); next != null; next = next.getParent()) {
      if (parentClass.isInstance(next)) return parentClass.cast(next);
    }
    return null;
  }

  public static boolean isAncestor(PsiElement ancestor, PsiElement element, boolean strict) {
    for (PsiElement next = strict ? element.getParent() : element; next != null; next = next.getParent()) {
      if (next == ancestor) return true;
    }
    return false;
  }
}
