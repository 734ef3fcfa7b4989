// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
  private final Map<Key<?>, Object> myData = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getUserData(Key<T> key) {
    return (T)myData.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) myData.remove(key); else myData.put(key, value);
  }

  /** The value stored under the key: the one given, unless another was there first. */
  @SuppressWarnings("unchecked")
  public @org.jetbrains.annotations.NotNull <T> T putUserDataIfAbsent(Key<T> key, @org.jetbrains.annotations.NotNull T value) {
    Object previous = myData.putIfAbsent(key, value);
    return previous != null ? (T)previous : value;
  }

  /** Sets the value only when the key holds the old one (null: none); whether it did. */
  public <T> boolean replace(Key<T> key, T oldValue, T newValue) {
    if (oldValue == null) return newValue == null ? !myData.containsKey(key) : myData.putIfAbsent(key, newValue) == null;
    return newValue == null ? myData.remove(key, oldValue) : myData.replace(key, oldValue, newValue);
  }
}
