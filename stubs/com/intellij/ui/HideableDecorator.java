// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import java.awt.BorderLayout;

/** A titled section that folds: its title is a toggle that shows or hides the content. */
public class HideableDecorator {
  private final JPanel myPanel;
  private final JToggleButton myTitle;
  private JComponent myContent;

  public HideableDecorator(JPanel panel, String title, boolean adjustWindow) {
    myPanel = panel;
    myTitle = new JToggleButton(title);
    myTitle.addActionListener(e -> {
      if (myTitle.isSelected()) on();
      else off();
    });
    panel.add(myTitle, BorderLayout.NORTH);
  }

  public void setContentComponent(JComponent content) {
    if (myContent != null) myPanel.remove(myContent);
    myContent = content;
    myPanel.add(content, BorderLayout.CENTER);
    content.setVisible(isExpanded());
  }

  public void setOn(boolean on) {
    if (on) on();
    else off();
  }

  public boolean isExpanded() {
    return myTitle.isSelected();
  }

  protected void on() {
    myTitle.setSelected(true);
    if (myContent != null) myContent.setVisible(true);
  }

  protected void off() {
    myTitle.setSelected(false);
    if (myContent != null) myContent.setVisible(false);
  }
}
