// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.containers;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** A map whose get() creates the value for a key on first request; containsKey() creates nothing. */
public final class FactoryMap {
  public static <K, V> Map<K, V> create(Function<? super K, ? extends V> computeValue) {
    Map<K, V> store = new ConcurrentHashMap<>();
    return new AbstractMap<>() {
      @SuppressWarnings("unchecked")
      @Override
      public V get(Object key) {
        return store.computeIfAbsent((K)key, computeValue);
      }

      @Override
      public boolean containsKey(Object key) {
        return store.containsKey(key);
      }

      @Override
      public V put(K key, V value) {
        return store.put(key, value);
      }

      @Override
      public V remove(Object key) {
        return store.remove(key);
      }

      @Override
      public Set<Entry<K, V>> entrySet() {
        return store.entrySet();
      }
    };
  }
}
