// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

public final class SystemInfo {
  private static final String OS = System.getProperty("os.name").toLowerCase();
  public static final boolean isWindows = OS.startsWith("windows");
  public static final boolean isMac = OS.startsWith("mac");
  public static final boolean isLinux = OS.startsWith("linux");
  public static final boolean isUnix = !isWindows;
}
