// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

/** A gutter icon: a click runs its click action; with none, its popup's actions are offered. */
public abstract class GutterIconRenderer {
  public enum Alignment {LEFT, RIGHT, CENTER}

  public abstract Icon getIcon();

  public String getTooltipText() {
    return null;
  }

  public AnAction getClickAction() {
    return null;
  }

  public boolean isNavigateAction() {
    return false;
  }

  public ActionGroup getPopupMenuActions() {
    return null;
  }
}
