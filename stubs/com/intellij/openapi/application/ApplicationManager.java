// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static volatile Application ourApplication;

  public static Application getApplication() {
    if (ourApplication == null) {
      synchronized (ApplicationManager.class) {
        if (ourApplication == null) ourApplication = new Application();
      }
    }
    return ourApplication;
  }
}
