// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/** A blank placeholder of the busy spinner. */
public class AnimatedIcon implements Icon {
  public static final com.intellij.openapi.util.Key<Boolean> ANIMATION_IN_RENDERER_ALLOWED = com.intellij.openapi.util.Key.create("ANIMATION_IN_RENDERER_ALLOWED");

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) { }

  @Override
  public int getIconWidth() { return 16; }

  @Override
  public int getIconHeight() { return 16; }

  public static class Default extends AnimatedIcon {
    public static final AnimatedIcon INSTANCE = new Default();
  }
}
