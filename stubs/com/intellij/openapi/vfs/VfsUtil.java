// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

import java.io.File;

public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByPath(file.getAbsolutePath());
  }
}
