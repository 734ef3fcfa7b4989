// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import javax.swing.JComponent;

/** A panel whose labels line up with an anchor component of the dialog around it. */
public interface PanelWithAnchor {
  JComponent getAnchor();

  void setAnchor(JComponent anchor);
}
