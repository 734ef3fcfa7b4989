// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.containers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** A map whose get() creates the value for a key on first request; containsKey() creates nothing. */
public final class FactoryMap {
  public static <K, V> Map<K, V> create(Function<? super K, ? extends V> computeValue) {
    return new ConcurrentHashMap<>() {
      @SuppressWarnings("unchecked")
      @Override
      public V get(Object key) {
        return computeIfAbsent((K)key, computeValue);
      }
    };
  }
}
