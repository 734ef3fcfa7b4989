// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;

/** An action shown under a notification's text. */
public abstract class NotificationAction {
  private final String myText;

  protected NotificationAction(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
