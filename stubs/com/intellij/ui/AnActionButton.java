// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

public abstract class AnActionButton extends AnAction {
  public AnActionButton(String text, Icon icon) {
    super(text, null, icon);
  }
}
