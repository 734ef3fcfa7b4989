// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.concurrency;

/**
 * A count of holders: down() adds one, up() releases one, waitFor() waits until none is left.
 */
public class Semaphore {
  private int myCount;

  public synchronized void down() {
    myCount++;
  }

  public synchronized void up() {
    myCount--;
    notifyAll();
  }

  public synchronized void waitFor() {
    while (myCount > 0) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Waits at most so many milliseconds; true when none is left. */
  public synchronized boolean waitFor(long timeout) {
    long end = System.currentTimeMillis() + timeout;
    for (long left = timeout; myCount > 0 && left > 0; left = end - System.currentTimeMillis()) {
      try {
        wait(left);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    return myCount <= 0;
  }
}
