// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file system whose files the host keeps (ManagingFS, VfsImplUtil, RefreshQueue): it answers for a file by its path
 * (its root's path, from extractRootPath, then the names below it).
 */
public abstract class NewVirtualFileSystem {
  public abstract String getProtocol();

  protected abstract String extractRootPath(String path);

  public abstract int getRank();

  public abstract VirtualFile findFileByPath(String path);

  public abstract VirtualFile findFileByPathIfCached(String path);

  public abstract VirtualFile refreshAndFindFileByPath(String path);

  /**
   * Declared abstract in this stub, so each file system here has to supply it; in the IntelliJ
   * Platform, VirtualFileSystem already gives a default that turns each '/' of the path into the
   * system's file separator.
   */
  public abstract String extractPresentableUrl(String path);

  public abstract void refresh(boolean asynchronous);

  public abstract void refresh(boolean asynchronous, Runnable finishRunnable);

  public abstract FileAttributes getAttributes(VirtualFile file);

  public abstract boolean exists(VirtualFile file);

  public abstract String[] list(VirtualFile file);

  public abstract boolean isDirectory(VirtualFile file);

  public abstract boolean isSymLink(VirtualFile file);

  public abstract String resolveSymLink(VirtualFile file);

  public abstract long getTimeStamp(VirtualFile file);

  public abstract void setTimeStamp(VirtualFile file, long timeStamp) throws IOException;

  public abstract long getLength(VirtualFile file);

  public abstract boolean isWritable(VirtualFile file);

  public abstract void setWritable(VirtualFile file, boolean writableFlag) throws IOException;

  public abstract byte[] contentsToByteArray(VirtualFile file) throws IOException;

  public abstract InputStream getInputStream(VirtualFile file) throws IOException;

  public abstract OutputStream getOutputStream(VirtualFile file, Object requestor, long modStamp, long timeStamp) throws IOException;

  public abstract VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String dir) throws IOException;

  public abstract VirtualFile createChildFile(Object requestor, VirtualFile parent, String file) throws IOException;

  public abstract VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName) throws IOException;

  public abstract void deleteFile(Object requestor, VirtualFile file) throws IOException;

  public abstract void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException;

  public abstract void renameFile(Object requestor, VirtualFile file, String newName) throws IOException;
}
