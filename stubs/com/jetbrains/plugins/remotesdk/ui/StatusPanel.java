// Stand-in of the host IDE's API (not the IDE itself).
package com.jetbrains.plugins.remotesdk.ui;

/**
 * The new-interpreter dialog's status line: it prints what it shows as "[status] TEXT". The host
 * waits for the actions under way before it reads the dialog.
 */
public class StatusPanel {
  private int myRunning;

  public Action progress(String text) {
    return progress(text, true);
  }

  public synchronized Action progress(String text, boolean cancellable) {
    System.out.println("[status] " + text);
    myRunning++;
    return new Action();
  }

  public void resetState() {
  }

  /** Waits, at most the milliseconds given, until no action is under way; whether none is. */
  public synchronized boolean awaitIdle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (myRunning > 0 && System.currentTimeMillis() < end) {
      wait(Math.max(1, end - System.currentTimeMillis()));
    }
    return myRunning == 0;
  }

  private synchronized void ended(String text) {
    if (text != null) System.out.println("[status] " + text);
    myRunning--;
    notifyAll();
  }

  /** One action the line shows while it runs. */
  public class Action {
    private boolean myEnded;

    private boolean end() {
      synchronized (StatusPanel.this) {
        if (myEnded) return false;
        myEnded = true;
        return true;
      }
    }

    public void done() {
      if (end()) ended(null);
    }

    public void doneWithResult(String result) {
      if (end()) ended(result);
    }

    public void failed(String error) {
      if (end()) ended("error: " + error);
    }
  }
}
