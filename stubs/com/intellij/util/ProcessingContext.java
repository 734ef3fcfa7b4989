// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import java.util.HashMap;
import java.util.Map;

/** What the patterns and providers of one match share. */
public class ProcessingContext {
  private final Map<Object, Object> myMap = new HashMap<>();

  public Object get(Object key) {
    return myMap.get(key);
  }

  public void put(Object key, Object value) {
    myMap.put(key, value);
  }
}
