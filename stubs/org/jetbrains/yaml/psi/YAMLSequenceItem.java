// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

public interface YAMLSequenceItem extends YAMLPsiElement {
  YAMLValue getValue();
}
