// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

public class VirtualFileManager {
  public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("VFS changes", BulkFileListener.class);
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  /** The host reads the disk whenever it is asked, so there is nothing to refresh. */
  public void asyncRefresh(Runnable postAction) {
    if (postAction != null) postAction.run();
  }
}
