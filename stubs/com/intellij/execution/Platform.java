// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution;

public enum Platform {
  WINDOWS('\\'), UNIX('/');

  public final char fileSeparator;

  Platform(char fileSeparator) {
    this.fileSeparator = fileSeparator;
  }

  public static Platform current() {
    return java.io.File.separatorChar == '/' ? UNIX : WINDOWS;
  }
}
