// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import java.util.concurrent.ThreadFactory;

public final class ConcurrencyUtil {
  /** Daemon threads of that name. */
  public static ThreadFactory newNamedThreadFactory(String name) {
    return runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    };
  }
}
