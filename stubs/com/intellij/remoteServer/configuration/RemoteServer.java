// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;

import java.util.UUID;

public interface RemoteServer<C extends ServerConfiguration> {
  String getName();

  void setName(String name);

  ServerType<C> getType();

  C getConfiguration();

  /** Names the server for the session, whatever its name. */
  UUID getUniqueId();
}
