// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

import java.io.File;

/** A file chosen to be saved, which may not exist yet. */
public class VirtualFileWrapper {
  private final File myFile;

  public VirtualFileWrapper(File file) {
    myFile = file;
  }

  public File getFile() {
    return myFile;
  }
}
