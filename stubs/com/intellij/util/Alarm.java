// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util;

import com.intellij.openapi.application.ModalityState;

import javax.swing.Timer;

/** Runs each request once, after its delay, on the Swing thread. */
public class Alarm {
  public Alarm() {
  }

  public void addRequest(Runnable request, int delayMillis) {
    Timer timer = new Timer(delayMillis, e -> request.run());
    timer.setRepeats(false);
    timer.start();
  }

  public void addRequest(Runnable request, int delayMillis, ModalityState modalityState) {
    addRequest(request, delayMillis);
  }
}
