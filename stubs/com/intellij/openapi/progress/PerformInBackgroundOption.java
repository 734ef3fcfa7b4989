// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
  PerformInBackgroundOption DEAF = new PerformInBackgroundOption() {
  };
}
