// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public void setResult(T result) {
    myFuture.complete(result);
  }

  @Override
  public T blockingGet(int timeout) throws TimeoutException, ExecutionException {
    if (timeout == 0 && !myFuture.isDone()) throw new TimeoutException();
    try {
      return myFuture.get(timeout, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }

  @Override
  public boolean isSucceeded() {
    // Done equals succeeded here, as only setResult completes it; the IDE's promise can also be
    // rejected.
    return myFuture.isDone();
  }
}
