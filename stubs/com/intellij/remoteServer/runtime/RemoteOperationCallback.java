// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

public interface RemoteOperationCallback {
  void errorOccurred(String errorMessage);
}
