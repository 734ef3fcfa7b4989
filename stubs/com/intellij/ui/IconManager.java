// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class IconManager {
  private static final IconManager INSTANCE = new IconManager();

  public static IconManager getInstance() {
    return INSTANCE;
  }

  public Icon getIcon(String path, Class<?> aClass) {
    return IconLoader.getIcon(path, aClass);
  }
}
