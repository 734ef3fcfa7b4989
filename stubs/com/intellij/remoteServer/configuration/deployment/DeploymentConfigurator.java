// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration.deployment;

public abstract class DeploymentConfigurator<D> {
  public abstract D createDefaultConfiguration(DeploymentSource source);
}
