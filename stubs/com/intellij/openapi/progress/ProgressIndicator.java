// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void setText(String text);

  void setIndeterminate(boolean indeterminate);

  void setFraction(double fraction);

  default boolean isCanceled() {
    return false;
  }
}
