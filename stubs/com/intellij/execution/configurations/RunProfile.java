// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.configurations;

public interface RunProfile {
  String getName();
}
