// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

public interface CallbackWrapper<T> {
  void onSuccess(T result);

  void onError(String message);
}
