// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.Executor;

public interface ServerTaskExecutor extends Executor {
  void submit(Runnable command);

  void submit(ThrowableRunnable<?> command, RemoteOperationCallback callback);
}
