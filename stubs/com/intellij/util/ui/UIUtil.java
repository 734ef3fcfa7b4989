// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.ui;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;

public final class UIUtil {
  public static void setEnabled(Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof Container container) {
      for (Component child : container.getComponents()) setEnabled(child, enabled, true);
    }
  }

  public static <T> void putClientProperty(javax.swing.JComponent component, com.intellij.openapi.util.Key<T> key, T value) {
    component.putClientProperty(key, value);
  }

  public static void invokeLaterIfNeeded(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  public static javax.swing.Icon getBalloonErrorIcon() {
    return com.intellij.openapi.util.IconLoader.getIcon("/general/balloonError.svg", UIUtil.class);
  }

  public static javax.swing.Icon getBalloonInformationIcon() {
    return com.intellij.openapi.util.IconLoader.getIcon("/general/balloonInformation.svg", UIUtil.class);
  }

  /**
   * A fixed black here; the IDE gives the current theme's color, which differs in dark themes.
   */
  public static java.awt.Color getActiveTextColor() {
    return java.awt.Color.BLACK;
  }
}
