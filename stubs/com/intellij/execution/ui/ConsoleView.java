// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.ui;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.JComponent;

public interface ConsoleView {
  JComponent getComponent();

  AnAction[] createConsoleActions();
}
