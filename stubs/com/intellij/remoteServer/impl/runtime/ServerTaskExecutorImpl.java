// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime;

import com.intellij.remoteServer.runtime.RemoteOperationCallback;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks one after another on a background thread; a task's failure goes to its callback. */
public class ServerTaskExecutorImpl implements ServerTaskExecutor {
  private final ExecutorService myExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "server task executor");
    thread.setDaemon(true);
    return thread;
  });

  @Override
  public void submit(Runnable command) {
    myExecutor.execute(command);
  }

  @Override
  public void submit(ThrowableRunnable<?> command, RemoteOperationCallback callback) {
    myExecutor.execute(() -> {
      try {
        command.run();
      }
      catch (Throwable e) {
        callback.errorOccurred(e.getMessage());
      }
    });
  }

  @Override
  public void execute(Runnable command) {
    submit(command);
  }
}
