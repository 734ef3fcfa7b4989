// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.components;

import javax.swing.JPanel;
import javax.swing.border.Border;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.LayoutManager;

/** A panel that shows a line of text while it has no children. */
public class JBPanelWithEmptyText extends JPanel {
  private final com.intellij.util.ui.StatusText myEmptyText = new com.intellij.util.ui.StatusText();

  public JBPanelWithEmptyText(LayoutManager layout) {
    super(layout);
  }

  public JBPanelWithEmptyText withEmptyText(String text) {
    myEmptyText.setText(text);
    return this;
  }

  public com.intellij.util.ui.StatusText getEmptyText() {
    return myEmptyText;
  }

  public JBPanelWithEmptyText withBorder(Border border) {
    setBorder(border);
    return this;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    String text = myEmptyText.getText();
    if (getComponentCount() == 0 && !text.isEmpty()) {
      FontMetrics metrics = g.getFontMetrics();
      g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2, getHeight() / 2);
    }
  }
}
