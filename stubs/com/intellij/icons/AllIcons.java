// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class AllIcons {
  public static final class Actions {
    public static final Icon Copy = IconLoader.getIcon("/actions/copy.svg", AllIcons.class);
  }
}
