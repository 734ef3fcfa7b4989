// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util.io;

import java.io.File;

public final class FileUtil {
  public static String toSystemDependentName(String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  /** Forward slashes, no doubled ones. */
  public static String normalize(String path) {
    return toSystemIndependentName(path).replaceAll("/{2,}", "/");
  }
}
