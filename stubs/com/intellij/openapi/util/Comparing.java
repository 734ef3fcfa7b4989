// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

import java.util.Objects;

public class Comparing {
  public static <T> boolean equal(T a, T b) {
    return Objects.equals(a, b);
  }
}
