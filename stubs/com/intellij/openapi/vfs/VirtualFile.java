// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  public abstract String getName();

  public abstract String getPath();

  public abstract boolean isDirectory();

  public abstract VirtualFile[] getChildren();
}
