// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.notification;

public enum NotificationType { INFORMATION, WARNING, ERROR }
