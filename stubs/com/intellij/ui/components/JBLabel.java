// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.Dimension;

public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public JBLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }

  public JBLabel(Icon icon) {
    super(icon);
  }

  private JComponent myAnchor;

  /** Lines the label up with another: it takes the anchor's width. */
  public void setAnchor(JComponent anchor) {
    myAnchor = anchor;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    return myAnchor == null || myAnchor == this ? size : new Dimension(myAnchor.getPreferredSize().width, size.height);
  }
}
