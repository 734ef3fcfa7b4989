// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration.deployment;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.ServerConfiguration;

public abstract class DeploymentConfigurator<D, S extends ServerConfiguration> {
  public abstract D createDefaultConfiguration(DeploymentSource source);

  /** The editor of a deployment's settings in its run configuration. */
  public abstract SettingsEditor<D> createEditor(DeploymentSource source, RemoteServer<S> server);
}
