// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.impl.runtime.ServerConnectionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One connection per remote server, made on first request. */
public class ServerConnectionManager {
  /**
   * This stub keeps one instance in a static field, while the IDE gets the manager as an
   * application service.
   */
  private static final ServerConnectionManager INSTANCE = new ServerConnectionManager();
  private final Map<RemoteServer<?>, ServerConnection<?>> myConnections = new ConcurrentHashMap<>();

  public static ServerConnectionManager getInstance() {
    return INSTANCE;
  }

  @SuppressWarnings("unchecked")
  public <C extends ServerConfiguration> ServerConnection<?> getOrCreateConnection(RemoteServer<C> server) {
    ServerConnection<?> existing = myConnections.get(server);
    if (existing != null) return existing;
    ServerConnection<?> connection = myConnections.computeIfAbsent(server, s -> new ServerConnectionImpl<>((RemoteServer<C>)s));
    ApplicationManager.getApplication().getMessageBus().syncPublisher(ServerConnectionListener.TOPIC).onConnectionCreated(connection);
    return connection;
  }

  public ServerConnection<?> getConnection(RemoteServer<?> server) {
    return server == null ? null : myConnections.get(server);
  }

  public Collection<ServerConnection<?>> getConnections() {
    return new ArrayList<>(myConnections.values());
  }
}
