// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

public interface YAMLQuotedText extends YAMLScalar {
  boolean isSingleQuote();
}
