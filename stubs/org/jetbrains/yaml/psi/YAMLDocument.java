// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

public interface YAMLDocument extends YAMLPsiElement {
  /** The document's value, or null for an empty document. */
  YAMLValue getTopLevelValue();
}
