// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtil {
  public static String toSystemDependentName(String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  public static java.io.File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws java.io.IOException {
    java.io.File file = java.io.File.createTempFile(prefix, suffix);
    if (deleteOnExit) file.deleteOnExit();
    return file;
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

  public static String loadTextAndClose(InputStream stream) throws IOException {
    try (stream) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Writes the text, making the folders it needs. */
  public static void writeToFile(File file, String text) throws IOException {
    if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
    Files.writeString(file.toPath(), text);
  }

  public static String join(String... parts) {
    return String.join(File.separator, parts);
  }
}
