// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.notification;

import com.intellij.host.PluginDescriptor;

/** Notifications of one kind; the registered ones are the descriptor's "notificationGroup" extensions. */
public class NotificationGroup {
  private final String myId;

  private NotificationGroup(String id) {
    myId = id;
  }

  public static NotificationGroup findRegisteredGroup(String id) {
    for (PluginDescriptor.Extension extension : PluginDescriptor.getInstance().getExtensions("com.intellij.notificationGroup")) {
      if (id.equals(extension.attributes.get("id"))) return new NotificationGroup(id);
    }
    return null;
  }

  public static NotificationGroup balloonGroup(String id) {
    return new NotificationGroup(id);
  }

  public String getDisplayId() {
    return myId;
  }

  public Notification createNotification(String title, String content, NotificationType type, NotificationListener listener) {
    return new Notification(myId, title, content, type, listener);
  }
}
