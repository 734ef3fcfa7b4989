// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

import java.io.File;

/** The files of this machine; a file is known by its path. */
public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByPath(String path) {
    File file = new File(path);
    return file.exists() ? new LocalFile(file) : null;
  }

  private static final class LocalFile extends VirtualFile {
    private final File myFile;

    LocalFile(File file) {
      myFile = file;
    }

    @Override
    public String getName() {
      return myFile.getName();
    }

    @Override
    public String getPath() {
      return myFile.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    @Override
    public long getTimeStamp() {
      return myFile.lastModified();
    }

    @Override
    public boolean isWritable() {
      return myFile.canWrite();
    }

    @Override
    public byte[] contentsToByteArray() throws java.io.IOException {
      return java.nio.file.Files.readAllBytes(myFile.toPath());
    }

    @Override
    public VirtualFile getParent() {
      File parent = myFile.getAbsoluteFile().getParentFile();
      return parent == null ? null : new LocalFile(parent);
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof LocalFile && ((LocalFile)other).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
      return getPath().hashCode();
    }

    @Override
    public String toString() {
      return getPath();
    }

    @Override
    public VirtualFile[] getChildren() {
      File[] files = myFile.listFiles();
      if (files == null) return new VirtualFile[0];
      VirtualFile[] result = new VirtualFile[files.length];
      for (int i = 0; i < files.length; i++) result[i] = new LocalFile(files[i]);
      return result;
    }
  }
}
