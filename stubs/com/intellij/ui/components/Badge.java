// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.components;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class Badge {
  public static final Icon beta = IconLoader.getIcon("/general/beta.svg", Badge.class);
}
