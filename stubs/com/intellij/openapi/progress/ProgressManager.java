// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  /** The host runs commands with no progress shown, so none is. */
  public ProgressIndicator getProgressIndicator() {
    return null;
  }
}
