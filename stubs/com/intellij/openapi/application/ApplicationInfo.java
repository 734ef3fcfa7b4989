// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.application;

/** The running IDE's build: the host's own number. */
public final class ApplicationInfo {
  private static final ApplicationInfo ourInstance = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return ourInstance;
  }

  public BuildNumber getBuild() {
    return new BuildNumber();
  }

  public static final class BuildNumber {
    public String asString() {
      return "HOST-1.0";
    }
  }
}
