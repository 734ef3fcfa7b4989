// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.NewVirtualFile;

import java.io.File;

public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByPath(file.getAbsolutePath());
  }

  /** Marks the files (with recursive, and what was read below them) to be read again at the next refresh, children included. */
  public static void markDirty(boolean recursive, boolean reloadChildren, VirtualFile... files) {
    for (VirtualFile file : files) {
      if (file instanceof NewVirtualFile newFile) {
        if (recursive) newFile.markDirtyRecursively();
        else newFile.markDirty();
      }
    }
  }
}
