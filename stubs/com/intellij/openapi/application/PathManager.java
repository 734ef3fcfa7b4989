// Stand-in of the host IDE's API (not the IDE itself): the host's folders lie under -Dhost.home (default ~/.docker-plugin-host).
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  private static Path home() {
    return Path.of(System.getProperty("host.home", System.getProperty("user.home") + "/.docker-plugin-host"));
  }

  public static String getLogPath() {
    return home().resolve("log").toString();
  }

  public static String getSystemPath() {
    return home().resolve("system").toString();
  }

  public static String getConfigPath() {
    return home().resolve("config").toString();
  }

  public static String getTempPath() {
    return home().resolve("tmp").toString();
  }
}
