// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.ServerType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's list of remote servers, kept for the life of the host process. */
public class RemoteServersManager {
  /**
   * This stub keeps its single instance in a static field, while the IDE gets this manager as an
   * application service.
   */
  private static final RemoteServersManager INSTANCE = new RemoteServersManager();
  /**
   * This list lives only in memory here, while the IDE saves its remote servers with its settings
   * and loads them back at startup.
   */
  private final List<RemoteServer<?>> myServers = new CopyOnWriteArrayList<>();

  public static RemoteServersManager getInstance() {
    return INSTANCE;
  }

  public List<RemoteServer<?>> getServers() {
    return new ArrayList<>(myServers);
  }

  @SuppressWarnings("unchecked")
  public <C extends ServerConfiguration> List<RemoteServer<C>> getServers(ServerType<C> type) {
    List<RemoteServer<C>> result = new ArrayList<>();
    for (RemoteServer<?> server : myServers) {
      if (server.getType().equals(type)) result.add((RemoteServer<C>)server);
    }
    return result;
  }

  public <C extends ServerConfiguration> RemoteServer<C> findByName(String name, ServerType<C> type) {
    for (RemoteServer<C> server : getServers(type)) {
      if (server.getName().equals(name)) return server;
    }
    return null;
  }

  /** The server of that id, or null. */
  public RemoteServer<?> findById(java.util.UUID id) {
    for (RemoteServer<?> server : myServers) {
      if (server.getUniqueId().equals(id)) return server;
    }
    return null;
  }

  public <C extends ServerConfiguration> RemoteServer<C> createServer(ServerType<C> type) {
    String name = type.getPresentableName();
    for (int i = 2; findByName(name, type) != null; i++) name = type.getPresentableName() + " (" + i + ")";
    return createServer(type, name);
  }

  public <C extends ServerConfiguration> RemoteServer<C> createServer(ServerType<C> type, String name) {
    return new com.intellij.remoteServer.impl.configuration.RemoteServerImpl<>(name, type, type.createDefaultConfiguration());
  }

  public void addServer(RemoteServer<?> server) {
    myServers.add(server);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(RemoteServerListener.TOPIC).serverAdded(server);
  }

  public void removeServer(RemoteServer<?> server) {
    myServers.remove(server);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(RemoteServerListener.TOPIC).serverRemoved(server);
  }
}
