// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.ide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PooledThreadExecutor {
  public static final ExecutorService INSTANCE = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Pooled thread");
    thread.setDaemon(true);
    return thread;
  });
}
