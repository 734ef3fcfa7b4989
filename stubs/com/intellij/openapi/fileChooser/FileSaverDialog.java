// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

public interface FileSaverDialog {
  /** The file to save to, in the folder given or elsewhere; null when cancelled. */
  VirtualFileWrapper save(VirtualFile baseDir, String fileName);
}
