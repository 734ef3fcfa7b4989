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
}
