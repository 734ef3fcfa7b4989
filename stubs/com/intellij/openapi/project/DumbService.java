// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.project;

/** The host never indexes, so the project is always smart. */
public class DumbService {
  private static final DumbService INSTANCE = new DumbService();

  public static DumbService getInstance(Project project) {
    return INSTANCE;
  }

  public void runWhenSmart(Runnable runnable) {
    runnable.run();
  }
}
