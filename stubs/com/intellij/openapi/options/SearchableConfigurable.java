// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
  String getId();

  default Runnable enableSearch(String option) {
    return null;
  }
}
