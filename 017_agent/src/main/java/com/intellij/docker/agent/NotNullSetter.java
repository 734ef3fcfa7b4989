package com.intellij.docker.agent;

/**
 * Passes the first non-null of the given values to doSet; with none, doSet is not called.
 */
public abstract class NotNullSetter<T> {
  @SafeVarargs
  public final void set(T... values) {
    for (T value : values) {
      if (value != null) {
        doSet(value);
        return;
      }
    }
  }

  protected abstract void doSet(T value);
}
