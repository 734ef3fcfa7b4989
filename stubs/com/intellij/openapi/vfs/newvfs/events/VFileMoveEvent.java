// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/** A file moved to another folder, keeping its name. */
public class VFileMoveEvent extends VFileEvent {
  private final String myOldPath;

  public VFileMoveEvent(VirtualFile file, String oldPath) {
    super(file);
    myOldPath = oldPath;
  }

  public String getOldPath() {
    return myOldPath;
  }

  public String getNewPath() {
    return getFile().getPath();
  }
}
