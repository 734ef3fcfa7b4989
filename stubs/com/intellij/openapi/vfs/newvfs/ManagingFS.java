// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** The roots of the file systems the host keeps: one file per file system and root path, once the file system has it. */
public class ManagingFS {
  private static final ManagingFS ourInstance = new ManagingFS();
  private final Map<NewVirtualFileSystem, Map<String, NewVirtualFile>> myRoots = new WeakHashMap<>();

  public static ManagingFS getInstance() {
    return ourInstance;
  }

  /** The root of that path, or null when the file system has no such file. */
  public synchronized NewVirtualFile findRoot(String path, NewVirtualFileSystem fileSystem) {
    Map<String, NewVirtualFile> roots = myRoots.computeIfAbsent(fileSystem, fs -> new LinkedHashMap<>());
    NewVirtualFile root = roots.get(path);
    if (root == null) {
      root = new NewVirtualFile(fileSystem, path, null);
      if (root.attributes() == null) return null;
      roots.put(path, root);
    }
    return root;
  }

  public synchronized VirtualFile[] getRoots(NewVirtualFileSystem fileSystem) {
    Map<String, NewVirtualFile> roots = myRoots.get(fileSystem);
    return roots == null ? new VirtualFile[0] : roots.values().toArray(new VirtualFile[0]);
  }
}
