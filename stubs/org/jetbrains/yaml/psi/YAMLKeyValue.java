// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

public interface YAMLKeyValue extends YAMLPsiElement {
  /** The key's token. */
  PsiElement getKey();

  /** The key without quotes. */
  String getKeyText();

  /** Null when the key has no value. */
  YAMLValue getValue();
}
