// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.actions;

import com.intellij.openapi.options.Configurable;

public final class ShowSettingsUtilImpl {
  public static String createDimensionKey(Configurable configurable) {
    return "#" + configurable.getClass().getName();
  }
}
