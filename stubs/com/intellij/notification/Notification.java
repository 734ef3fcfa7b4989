// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import javax.swing.event.HyperlinkEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A balloon: printed to standard error as "[notification TYPE] title: text", its links as "[text]" and its actions
 * as "(text)", unless its group is set to show none. The host's command "notification TEXT" clicks the link or action
 * of that text in the newest balloon that shows it.
 */
public class Notification {
  private static final Pattern LINK = Pattern.compile("<a href=\"?([^\">]*)\"?>(.*?)</a>");
  private static final List<Notification> ourShown = new CopyOnWriteArrayList<>();

  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;
  private final NotificationListener myListener;
  private final List<NotificationAction> myActions = new ArrayList<>();
  private volatile boolean myExpired;

  Notification(String groupId, String title, String content, NotificationType type, NotificationListener listener) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
    myListener = listener;
  }

  public String getGroupId() {
    return myGroupId;
  }

  public Notification addAction(NotificationAction action) {
    myActions.add(action);
    return this;
  }

  public void notify(Project project) {
    if (NotificationsConfiguration.getNotificationsConfiguration().getDisplayType(myGroupId) == NotificationDisplayType.NONE) return;
    StringBuilder text = new StringBuilder("[notification " + myType + "] " + myTitle + ": ");
    text.append(LINK.matcher(myContent).replaceAll(" [$2]").replace("<br/>", ""));
    for (NotificationAction action : myActions) text.append(" (").append(action.getText()).append(")");
    System.err.println(text);
    ourShown.add(this);
  }

  public void expire() {
    myExpired = true;
    ourShown.remove(this);
  }

  public boolean isExpired() {
    return myExpired;
  }

  /** Clicks the link or action of that text in the newest balloon showing it, as the user would; false when none shows it. */
  public static boolean click(String text) {
    for (int i = ourShown.size() - 1; i >= 0; i--) {
      Notification notification = ourShown.get(i);
      Matcher link = LINK.matcher(notification.myContent);
      while (link.find()) {
        if (link.group(2).equals(text) && notification.myListener != null) {
          notification.myListener.hyperlinkUpdate(notification, new HyperlinkEvent(notification, HyperlinkEvent.EventType.ACTIVATED, null, link.group(1)));
          return true;
        }
      }
      for (NotificationAction action : notification.myActions) {
        if (action.getText().equals(text)) {
          action.actionPerformed(new AnActionEvent(null, DataContext.EMPTY_CONTEXT, "Notification", new Presentation()), notification);
          return true;
        }
      }
    }
    return false;
  }
}
