package com.intellij.docker.remote.run.runtime;

import org.jetbrains.annotations.NotNull;

/**
 * Paths as a Linux engine reads them.
 */
public final class UnixPathUtil {
  private UnixPathUtil() { }

  /**
   * Forward slashes, and a drive path as the engine's folder of that drive: "C:\dir\file" becomes
   * "/c/dir/file".
   */
  public static @NotNull String toUnixPath(@NotNull String path) {
    String unixPath = path.replace('\\', '/');
    if (unixPath.length() > 1 && unixPath.charAt(1) == ':' && Character.isLetter(unixPath.charAt(0))) {
      unixPath = "/" + Character.toLowerCase(unixPath.charAt(0)) + unixPath.substring(2);
    }
    return unixPath;
  }
}
