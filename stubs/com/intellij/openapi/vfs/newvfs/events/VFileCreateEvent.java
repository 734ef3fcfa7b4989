// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCreateEvent extends VFileEvent {
  public VFileCreateEvent(VirtualFile file) {
    super(file);
  }
}
