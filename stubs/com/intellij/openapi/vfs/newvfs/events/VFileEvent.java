// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/** A change of the file system, told after it happened: the file is where it is now. */
public abstract class VFileEvent {
  private final VirtualFile myFile;

  protected VFileEvent(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public String getPath() {
    return myFile.getPath();
  }
}
