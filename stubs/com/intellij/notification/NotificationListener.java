// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

@FunctionalInterface
public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
