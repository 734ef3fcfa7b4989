// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.codeInsight.lookup;

/** An item completion offers. */
public abstract class LookupElement {
  public abstract String getLookupString();

  @Override
  public String toString() {
    return getLookupString();
  }
}
