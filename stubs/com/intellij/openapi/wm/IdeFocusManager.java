// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Component;

public final class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static IdeFocusManager getInstance(Project project) {
    return INSTANCE;
  }

  public void requestFocusInProject(Component component, Project project) {
    component.requestFocusInWindow();
  }
}
