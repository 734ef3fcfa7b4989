// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

public interface Project extends UserDataHolder, Disposable {
  String getName();

  String getBasePath();

  String getLocationHash();

  MessageBus getMessageBus();

  <T> T getService(Class<T> serviceClass);

  boolean isDisposed();

  boolean isDefault();

  default VirtualFile getBaseDir() {
    return LocalFileSystem.getInstance().findFileByPath(getBasePath());
  }

  /** Holds once the project is closed. */
  default Condition<?> getDisposed() {
    return o -> isDisposed();
  }
}
