// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class DialogPanel extends JPanel {
  public DialogPanel() {
  }

  public DialogPanel(LayoutManager layout) {
    super(layout);
  }
}
