// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;

public abstract class ServerConnector<D> {
  public abstract void connect(ConnectionCallback<D> callback);

  public interface ConnectionCallback<D> {
    void connected(ServerRuntimeInstance<D> serverRuntimeInstance);

    void errorOccurred(String errorMessage);
  }
}
