// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration;

import com.intellij.util.messages.Topic;

public interface RemoteServerListener {
  Topic<RemoteServerListener> TOPIC = Topic.create("remote servers", RemoteServerListener.class);

  void serverAdded(RemoteServer<?> server);

  void serverRemoved(RemoteServer<?> server);
}
