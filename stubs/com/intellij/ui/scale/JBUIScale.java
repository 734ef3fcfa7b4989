// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.scale;

/** The host draws at scale 1. */
public final class JBUIScale {
  public static int scale(int value) {
    return value;
  }
}
