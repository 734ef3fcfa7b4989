// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  /** The host shows no progress: the task runs in place. */
  public <T, E extends Exception> T runProcessWithProgressSynchronously(com.intellij.openapi.util.ThrowableComputable<T, E> process, String title,
                                                                       boolean canBeCanceled, com.intellij.openapi.project.Project project) throws E {
    return process.compute();
  }

  /** The host runs commands with no progress shown, so none is. */
  public ProgressIndicator getProgressIndicator() {
    return null;
  }
}
