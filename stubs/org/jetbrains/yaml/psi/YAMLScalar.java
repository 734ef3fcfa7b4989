// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

public interface YAMLScalar extends YAMLValue {
  /** The value the scalar stands for: without quotes, escapes resolved. */
  String getTextValue();
}
