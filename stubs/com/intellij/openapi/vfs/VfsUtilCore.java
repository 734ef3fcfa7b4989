// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

public class VfsUtilCore {
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    String path = file.getPath();
    String ancestorPath = ancestor.getPath();
    return path.equals(ancestorPath) ? !strict : path.startsWith(ancestorPath.endsWith("/") ? ancestorPath : ancestorPath + "/");
  }
}
