// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.content;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/** Shows the contents as the tabs of a tabbed pane. */
public class TabbedPaneContentUI implements ContentUI {
  private final JTabbedPane myTabbedPane;

  public TabbedPaneContentUI(int tabPlacement) {
    myTabbedPane = new JTabbedPane(tabPlacement);
  }

  @Override
  public JComponent getComponent() {
    return myTabbedPane;
  }
}
