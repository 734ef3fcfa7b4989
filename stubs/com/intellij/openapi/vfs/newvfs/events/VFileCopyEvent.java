// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCopyEvent extends VFileEvent {
  private final VirtualFile myNewParent;
  private final String myNewChildName;

  /**
   * Takes no requestor, unlike the platform's constructor.
   */
  public VFileCopyEvent(VirtualFile file, VirtualFile newParent, String newChildName) {
    super(file);
    myNewParent = newParent;
    myNewChildName = newChildName;
  }

  public VirtualFile getNewParent() {
    return myNewParent;
  }

  public String getNewChildName() {
    return myNewChildName;
  }
}
