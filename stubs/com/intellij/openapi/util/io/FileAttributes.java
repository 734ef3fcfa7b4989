// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util.io;

/** What a file system tells of one file: its kind, length and time of last change. */
public final class FileAttributes {
  public final long length;
  public final long lastModified;
  private final boolean myDirectory;
  private final boolean mySymLink;

  public FileAttributes(boolean directory, boolean special, boolean symlink, boolean hidden, long length, long lastModified, boolean writable) {
    myDirectory = directory;
    mySymLink = symlink;
    this.length = length;
    this.lastModified = lastModified;
  }

  public boolean isDirectory() {
    return myDirectory;
  }

  public boolean isSymLink() {
    return mySymLink;
  }
}
