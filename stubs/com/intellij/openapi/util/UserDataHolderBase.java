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
  public <T> T putUserDataIfAbsent(Key<T> key, T value) {
    Object previous = myData.putIfAbsent(key, value);
    return previous != null ? (T)previous : value;
  }
}
