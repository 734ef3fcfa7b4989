// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

/** A file as the editor has it: the file and its text. */
public class FileViewProvider {
  private final VirtualFile myFile;
  private final CharSequence myText;

  public FileViewProvider(VirtualFile file, CharSequence text) {
    myFile = file;
    myText = text;
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public CharSequence getContents() {
    return myText;
  }
}
