// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface Project extends UserDataHolder, Disposable {
  String getName();

  String getBasePath();

  String getLocationHash();

  MessageBus getMessageBus();

  <T> T getService(Class<T> serviceClass);

  boolean isDisposed();

  boolean isDefault();
}
