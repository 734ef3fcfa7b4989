// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.navigation;

import javax.swing.Icon;

public interface ItemPresentation {
  String getPresentableText();

  default String getLocationString() {
    return null;
  }

  Icon getIcon(boolean unused);
}
