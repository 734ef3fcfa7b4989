// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.containers;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps the entries used last, as many as both queues hold. */
public class SLRUMap<K, V> {
  private final Map<K, V> myMap;

  public SLRUMap(int protectedQueueSize, int probationalQueueSize) {
    int capacity = protectedQueueSize + probationalQueueSize;
    myMap = new LinkedHashMap<>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
      }
    };
  }

  public synchronized V get(K key) {
    return myMap.get(key);
  }

  public synchronized void put(K key, V value) {
    myMap.put(key, value);
  }
}
