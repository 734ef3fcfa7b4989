// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface Promise<T> {
  /** Waits up to the timeout (milliseconds) for the value; 0 waits not at all. */
  T blockingGet(int timeout) throws TimeoutException, ExecutionException;

  boolean isSucceeded();
}
