// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote;

/** An error that the IDE can offer to fix from its notification. */
public interface ExceptionFix {
  void apply();

  String getNotificationMessage(String errorMessage);
}
