// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.concurrency;

import javax.swing.SwingUtilities;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs its tasks on the Swing thread. */
public final class EdtExecutorService extends AbstractExecutorService {
  private static final EdtExecutorService INSTANCE = new EdtExecutorService();

  public static EdtExecutorService getInstance() {
    return INSTANCE;
  }

  @Override
  public void execute(Runnable command) {
    SwingUtilities.invokeLater(command);
  }

  /**
   * shutdown() does nothing here, so isShutdown() stays false and tasks keep running, unlike the
   * ExecutorService contract.
   */
  @Override
  public void shutdown() {
  }

  @Override
  public List<Runnable> shutdownNow() {
    return List.of();
  }

  @Override
  public boolean isShutdown() {
    return false;
  }

  @Override
  public boolean isTerminated() {
    return false;
  }

  /**
   * Returns false at once without waiting, whereas ExecutorService.awaitTermination blocks until
   * termination or the timeout.
   */
  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    return false;
  }
}
