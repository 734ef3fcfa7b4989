// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

import com.intellij.util.messages.Topic;

public interface ServerConnectionListener {
  Topic<ServerConnectionListener> TOPIC = Topic.create("server connections", ServerConnectionListener.class);

  void onConnectionCreated(ServerConnection<?> connection);

  void onConnectionStatusChanged(ServerConnection<?> connection);

  void onDeploymentsChanged(ServerConnection<?> connection);
}
