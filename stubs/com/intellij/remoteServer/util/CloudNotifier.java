// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.openapi.ui.MessageType;

/**
 * Prints each notification to standard error.
 */
public class CloudNotifier {
  private final String myNotificationDisplayId;

  public CloudNotifier(String notificationDisplayId) {
    myNotificationDisplayId = notificationDisplayId;
  }

  public void showMessage(String message, MessageType messageType) {
    System.err.println(myNotificationDisplayId + " [" + messageType + "]: " + message);
  }
}
