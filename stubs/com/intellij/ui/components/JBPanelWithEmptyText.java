// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.components;

import javax.swing.JPanel;
import javax.swing.border.Border;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.LayoutManager;

/** A panel that shows a line of text while it has no children. */
public class JBPanelWithEmptyText extends JPanel {
  private String myEmptyText = "";

  public JBPanelWithEmptyText(LayoutManager layout) {
    super(layout);
  }

  public JBPanelWithEmptyText withEmptyText(String text) {
    myEmptyText = text;
    return this;
  }

  public JBPanelWithEmptyText withBorder(Border border) {
    setBorder(border);
    return this;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getComponentCount() == 0 && !myEmptyText.isEmpty()) {
      FontMetrics metrics = g.getFontMetrics();
      g.drawString(myEmptyText, (getWidth() - metrics.stringWidth(myEmptyText)) / 2, getHeight() / 2);
    }
  }
}
