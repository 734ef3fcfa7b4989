// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

/** Lays the components out top to bottom, each as wide as the container, with a gap between them. */
public class VerticalLayout implements LayoutManager2 {
  public static final String TOP = "TOP";

  private final int myGap;

  public VerticalLayout(int gap) {
    myGap = gap;
  }

  /**
   * Constraints such as TOP are ignored in this stub. Every visible child is stacked from the top
   * in add order, while the host's layout sorts children by constraint.
   */
  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    int width = 0, height = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension size = c.getPreferredSize();
      width = Math.max(width, size.width);
      height += (height == 0 ? 0 : myGap) + size.height;
    }
    return new Dimension(width, height);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public void layoutContainer(Container parent) {
    int y = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      int height = c.getPreferredSize().height;
      c.setBounds(0, y, parent.getWidth(), height);
      y += height + myGap;
    }
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0;
  }

  @Override
  public void invalidateLayout(Container target) {
  }
}
