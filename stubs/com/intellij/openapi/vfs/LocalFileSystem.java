// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The files of this machine; a file is known by its path (read through java.nio, so the paths of environments too). */
public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByPath(String path) {
    Path file = Path.of(path);
    // Each call makes a new object for the path. The IDE's file system hands back one kept
    // instance per file. These objects compare equal by path, but code comparing them with == sees
    // two different files.
    return Files.exists(file) ? new LocalFile(file) : null;
  }

  private static final class LocalFile extends VirtualFile {
    private final Path myFile;

    LocalFile(Path file) {
      myFile = file;
    }

    @Override
    public String getName() {
      return myFile.getFileName() == null ? "" : myFile.getFileName().toString();
    }

    @Override
    public String getPath() {
      return myFile.toString().replace(File.separatorChar, '/');
    }

    @Override
    public boolean isDirectory() {
      return Files.isDirectory(myFile);
    }

    @Override
    public long getTimeStamp() {
      try {
        return Files.getLastModifiedTime(myFile).toMillis();
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public boolean isWritable() {
      return Files.isWritable(myFile);
    }

    @Override
    public byte[] contentsToByteArray() throws java.io.IOException {
      return Files.readAllBytes(myFile);
    }

    @Override
    public VirtualFile getParent() {
      Path parent = myFile.toAbsolutePath().getParent();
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
      try (Stream<Path> files = Files.list(myFile)) {
        return files.map(LocalFile::new).toArray(VirtualFile[]::new);
      }
      catch (IOException e) {
        return new VirtualFile[0];
      }
    }
  }
}
