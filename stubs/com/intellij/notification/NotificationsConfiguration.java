// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** How each notification group shows, as the user set it (for the session). */
public class NotificationsConfiguration {
  private static final NotificationsConfiguration INSTANCE = new NotificationsConfiguration();
  private final Map<String, NotificationDisplayType> myDisplayTypes = new ConcurrentHashMap<>();

  public static NotificationsConfiguration getNotificationsConfiguration() {
    return INSTANCE;
  }

  public void changeSettings(String groupId, NotificationDisplayType displayType, boolean shouldLog, boolean shouldReadAloud) {
    myDisplayTypes.put(groupId, displayType);
  }

  public NotificationDisplayType getDisplayType(String groupId) {
    return myDisplayTypes.get(groupId);
  }
}
