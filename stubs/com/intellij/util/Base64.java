// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

public final class Base64 {
  public static String encode(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
