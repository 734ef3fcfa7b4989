// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The files of a type, found by walking the scope's folder as it is now (folders starting with '.' left out). */
public class FileTypeIndex {
  public static Collection<VirtualFile> getFiles(FileType fileType, GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    VirtualFile base = scope.getProject().getBaseDir();
    if (base != null) collect(base, fileType, result);
    return result;
  }

  private static void collect(VirtualFile folder, FileType fileType, List<VirtualFile> result) {
    for (VirtualFile child : folder.getChildren()) {
      if (child.isDirectory()) {
        if (!child.getName().startsWith(".")) collect(child, fileType, result);
      }
      else if (fileType.equals(FileTypeManager.getInstance().getFileTypeByFileName(child.getName()))) {
        result.add(child);
      }
    }
  }
}
