// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
  public static final String PROP_NAME = "name";

  public abstract String getName();

  public abstract String getPath();

  public abstract boolean isDirectory();

  public abstract VirtualFile[] getChildren();

  public abstract VirtualFile getParent();

  /** When the file was last changed, in milliseconds. */
  public long getTimeStamp() {
    return 0;
  }

  public String getUrl() {
    return "file://" + getPath();
  }

  public boolean is(VFileProperty property) {
    return false;
  }

  public abstract boolean isWritable();

  public abstract byte[] contentsToByteArray() throws java.io.IOException;

  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }
}
