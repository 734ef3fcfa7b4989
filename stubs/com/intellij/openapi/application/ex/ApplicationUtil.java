// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.application.ex;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ApplicationUtil {
  /** Waits for the future; a cancelled indicator stops the wait. */
  public static <T> T runWithCheckCanceled(CompletableFuture<T> future, ProgressIndicator indicator) throws ExecutionException {
    while (true) {
      if (indicator != null && indicator.isCanceled()) throw new ProcessCanceledException();
      try {
        return future.get(10, TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException ignored) {
      }
      catch (InterruptedException e) {
        throw new ProcessCanceledException();
      }
    }
  }
}
