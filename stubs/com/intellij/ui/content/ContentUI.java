// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface ContentUI {
  JComponent getComponent();
}
