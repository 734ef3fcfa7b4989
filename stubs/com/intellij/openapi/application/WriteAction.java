// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
  /** The host's write actions run in place. */
  public static <E extends Throwable> void runAndWait(ThrowableRunnable<E> action) throws E {
    action.run();
  }
}
