// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

/** A name in an element that stands for another element. */
public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  PsiElement getElement();

  /** Where the name lies, counted from the element's start. */
  TextRange getRangeInElement();

  /** The element it names, or null when it names nothing known. */
  PsiElement resolve();

  /** What completion offers in its place. */
  default Object[] getVariants() {
    return new Object[0];
  }
}
