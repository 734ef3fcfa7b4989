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

  public static boolean isAbsolute(String path) {
    return new File(path).isAbsolute();
  }

  /** Whether the path is the ancestor or the path itself. */
  public static boolean startsWith(String path, String ancestor) {
    String p = toSystemIndependentName(path), a = toSystemIndependentName(ancestor);
    if (a.endsWith("/") && a.length() > 1) a = a.substring(0, a.length() - 1);
    return p.equals(a) || p.startsWith(a.endsWith("/") ? a : a + "/");
  }

  /** The path of target from base, with that separator; null when there is none. */
  public static String getRelativePath(String base, String target, char separator) {
    try {
      String relative = new File(base).toPath().normalize().relativize(new File(target).toPath().normalize()).toString();
      return relative.replace(File.separatorChar, separator);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static String toCanonicalPath(String path) {
    return toCanonicalPath(path, File.separatorChar);
  }

  /** The path with "." and ".." segments folded and no doubled separators. */
  public static String toCanonicalPath(String path, char separator) {
    if (path == null) return null;
    java.util.Deque<String> parts = new java.util.ArrayDeque<>();
    String p = path.replace('\\', '/').replace(separator, '/');
    for (String part : p.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
      else parts.addLast(part);
    }
    return (p.startsWith("/") ? "/" : "") + String.join("/", parts).replace('/', separator);
  }
  public static byte[] loadBytes(InputStream stream) throws IOException {
    return stream.readAllBytes();
  }

  /** The name with each character a file name should not hold replaced by '_' (strict: all but letters, digits and '_'). */
  public static String sanitizeFileName(String name, boolean strict) {
    StringBuilder result = new StringBuilder(name.length());
    for (char c : name.toCharArray()) {
      boolean allowed = c > 0 && c < 255 &&
                        (strict ? Character.isLetterOrDigit(c) || c == '_' : Character.isJavaIdentifierPart(c) || c == ' ' || c == '@' || c == '-');
      result.append(allowed ? c : '_');
    }
    return result.toString();
  }
}
