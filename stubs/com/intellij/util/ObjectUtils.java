// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

public final class ObjectUtils {
  public static <T> T tryCast(Object obj, Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }
}
