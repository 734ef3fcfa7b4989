// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration.deployment;

public interface DeploymentSource {
  String getPresentableName();

  DeploymentSourceType<?> getType();
}
