// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultDebugExecutor extends Executor {
  private static final DefaultDebugExecutor ourInstance = new DefaultDebugExecutor();

  public static Executor getDebugExecutorInstance() {
    return ourInstance;
  }
}
