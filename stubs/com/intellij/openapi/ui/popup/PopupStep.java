// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  String getTitle();

  /** What runs after the popup closes on a final choice, or null. */
  Runnable getFinalRunnable();
}
