// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import java.util.Collection;

public final class ArrayUtil {
  public static String[] toStringArray(Collection<String> collection) {
    return collection.toArray(new String[0]);
  }
}
