// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

public final class PathUtil {
  /** The path up to its last '/', or "" when it has none. */
  public static String getParentPath(String path) {
    int slash = path.lastIndexOf('/');
    return slash < 0 ? "" : path.substring(0, slash);
  }
}
