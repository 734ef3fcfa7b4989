// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

public interface UserActivityListener {
  void stateChanged();
}
