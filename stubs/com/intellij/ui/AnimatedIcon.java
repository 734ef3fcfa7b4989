// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/** A blank placeholder of the busy spinner. */
public class AnimatedIcon implements Icon {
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
