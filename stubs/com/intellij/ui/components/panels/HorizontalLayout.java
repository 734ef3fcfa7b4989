// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.components.panels;

import java.awt.FlowLayout;

/** Lays the components out in a row, the given gap apart (the side constraints are taken as the order of adding). */
public class HorizontalLayout extends FlowLayout {
  public static final String LEFT = "LEFT";
  public static final String RIGHT = "RIGHT";

  public HorizontalLayout(int gap) {
    super(FlowLayout.LEFT, gap, 0);
  }
}
