// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SequentialTaskExecutor {
  /** One task at a time, in order, on a background thread. */
  public static ExecutorService createSequentialApplicationPoolExecutor(String name) {
    return Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }
}
