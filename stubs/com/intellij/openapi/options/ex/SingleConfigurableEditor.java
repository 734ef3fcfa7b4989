// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;

import java.awt.Component;

/**
 * Ignores dimensionKey and showApplyButton, which the IDE's dialog uses.
 */
public class SingleConfigurableEditor {
  private final Component myParent;
  private final Configurable myConfigurable;

  public SingleConfigurableEditor(Component parent, Configurable configurable, String dimensionKey, boolean showApplyButton) {
    myParent = parent;
    myConfigurable = configurable;
  }

  public boolean showAndGet() {
    return ShowSettingsUtil.edit(myParent, myConfigurable);
  }
}
