// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
