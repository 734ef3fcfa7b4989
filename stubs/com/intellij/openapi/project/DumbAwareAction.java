// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
  protected DumbAwareAction(String text) {
    super(text);
  }
}
