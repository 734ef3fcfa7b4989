// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.containers;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/** A key's values, kept in a linked set each. */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap = new LinkedHashMap<>();

  public static <K, V> MultiMap<K, V> createLinkedSet() {
    return new MultiMap<>();
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
  }

  public Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public void clear() {
    myMap.clear();
  }

  /** All values of all keys; removing one here removes it from its key. */
  public Collection<V> values() {
    return new AbstractCollection<>() {
      @Override
      public Iterator<V> iterator() {
        Iterator<Collection<V>> keys = myMap.values().iterator();
        return new Iterator<>() {
          private Iterator<V> myCurrent;

          @Override
          public boolean hasNext() {
            while ((myCurrent == null || !myCurrent.hasNext()) && keys.hasNext()) myCurrent = keys.next().iterator();
            return myCurrent != null && myCurrent.hasNext();
          }

          @Override
          public V next() {
            if (!hasNext()) throw new java.util.NoSuchElementException();
            return myCurrent.next();
          }

          @Override
          public void remove() {
            myCurrent.remove();
          }
        };
      }

      @Override
      public int size() {
        int size = 0;
        for (Collection<V> values : myMap.values()) size += values.size();
        return size;
      }
    };
  }
}
