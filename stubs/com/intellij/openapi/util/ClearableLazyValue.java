// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

public abstract class ClearableLazyValue<T> {
  private T myValue;

  protected abstract T compute();

  public synchronized T getValue() {
    if (myValue == null) myValue = compute();
    return myValue;
  }

  public synchronized void drop() {
    myValue = null;
  }
}
