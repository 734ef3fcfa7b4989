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

  public static boolean filesEqual(File file1, File file2) {
    return file1 == null ? file2 == null : file2 != null && file1.getAbsoluteFile().toPath().normalize().equals(file2.getAbsoluteFile().toPath().normalize());
  }
}
