// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultRunExecutor extends Executor {
  private static final DefaultRunExecutor ourInstance = new DefaultRunExecutor();

  public static Executor getRunExecutorInstance() {
    return ourInstance;
  }
}
