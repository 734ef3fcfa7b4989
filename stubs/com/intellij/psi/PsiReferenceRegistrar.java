// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.patterns.ElementPattern;

public interface PsiReferenceRegistrar {
  void registerReferenceProvider(ElementPattern<? extends PsiElement> pattern, PsiReferenceProvider provider);
}
