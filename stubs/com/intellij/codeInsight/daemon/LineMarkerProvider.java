// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

/** Extension com.intellij.codeInsight.lineMarkerProvider of a language: asked for the gutter marker of each element of a file. */
public interface LineMarkerProvider {
  LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);
}
