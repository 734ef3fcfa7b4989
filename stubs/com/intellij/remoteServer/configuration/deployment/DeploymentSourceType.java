// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration.deployment;

public abstract class DeploymentSourceType<S extends DeploymentSource> {
  private final String myId;

  protected DeploymentSourceType(String id) {
    myId = id;
  }

  public final String getId() {
    return myId;
  }
}
