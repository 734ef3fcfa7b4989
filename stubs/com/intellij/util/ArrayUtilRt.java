// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import java.util.Collection;

public final class ArrayUtilRt {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  public static String[] toStringArray(Collection<String> collection) {
    return collection == null ? new String[0] : collection.toArray(new String[0]);
  }
}
