// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

/** Finds a file of a NewVirtualFileSystem from its root down, a name at a time. */
public final class VfsImplUtil {
  private VfsImplUtil() {
  }

  public static VirtualFile findFileByPath(NewVirtualFileSystem fileSystem, String path) {
    String rootPath = fileSystem.extractRootPath(path);
    VirtualFile file = ManagingFS.getInstance().findRoot(rootPath, fileSystem);
    for (String name : names(rootPath, path)) {
      if (file == null) return null;
      file = file.findChild(name);
    }
    return file;
  }

  /** Only through what has been read already: null where a folder's children were not read yet. */
  public static VirtualFile findFileByPathIfCached(NewVirtualFileSystem fileSystem, String path) {
    String rootPath = fileSystem.extractRootPath(path);
    NewVirtualFile file = cachedRoot(fileSystem, rootPath);
    for (String name : names(rootPath, path)) {
      if (file == null || !file.childrenRead()) return null;
      file = (NewVirtualFile)file.findChild(name);
    }
    return file;
  }

  /** Reads the nearest file of the path that was read already again, then finds the file. */
  public static VirtualFile refreshAndFindFileByPath(NewVirtualFileSystem fileSystem, String path) {
    String rootPath = fileSystem.extractRootPath(path);
    NewVirtualFile nearest = cachedRoot(fileSystem, rootPath);
    if (nearest != null) {
      for (String name : names(rootPath, path)) {
        NewVirtualFile child = nearest.childrenRead() ? (NewVirtualFile)nearest.findChild(name) : null;
        if (child == null) break;
        nearest = child;
      }
      nearest.markDirty();
      RefreshQueue.getInstance().refresh(false, false, null, nearest);
    }
    return findFileByPath(fileSystem, path);
  }

  private static String[] names(String rootPath, String path) {
    return java.util.Arrays.stream(path.substring(Math.min(rootPath.length(), path.length())).split("/")).filter(name -> !name.isEmpty())
      .toArray(String[]::new);
  }

  private static NewVirtualFile cachedRoot(NewVirtualFileSystem fileSystem, String rootPath) {
    for (VirtualFile root : ManagingFS.getInstance().getRoots(fileSystem)) {
      if (root.getPath().equals(rootPath)) return (NewVirtualFile)root;
    }
    return null;
  }
}
