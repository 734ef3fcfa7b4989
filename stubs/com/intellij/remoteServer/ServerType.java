// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;

import javax.swing.Icon;

public abstract class ServerType<C extends ServerConfiguration> {
  public static final ExtensionPointName<ServerType> EP_NAME = ExtensionPointName.create("com.intellij.remoteServer.type");

  private final String myId;

  protected ServerType(String id) {
    myId = id;
  }

  public final String getId() {
    return myId;
  }

  public abstract String getPresentableName();

  public abstract Icon getIcon();

  public abstract C createDefaultConfiguration();

  public abstract ServerConnector<?> createConnector(C configuration, ServerTaskExecutor asyncTasksExecutor);

  public abstract DeploymentConfigurator<?, C> createDeploymentConfigurator(Project project);

  /** The settings screen of a server of this type. */
  public abstract com.intellij.remoteServer.RemoteServerConfigurable createServerConfigurable(C configuration);

  public ServerConnector<?> createConnector(RemoteServer<C> server, ServerTaskExecutor asyncTasksExecutor) {
    return createConnector(server.getConfiguration(), asyncTasksExecutor);
  }
}
