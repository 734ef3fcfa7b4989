// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
  String getName();

  String getDescription();

  String getDefaultExtension();

  Icon getIcon();

  boolean isBinary();
}
