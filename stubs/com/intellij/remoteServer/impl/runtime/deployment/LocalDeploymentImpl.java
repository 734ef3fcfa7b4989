// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.deployment;

import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;

/** A deployment run on this machine; its remote runtime is the one on the server. */
public class LocalDeploymentImpl extends DeploymentImpl {
  public LocalDeploymentImpl(String name, ServerConnection<?> connection, DeploymentTask<?> task) {
    super(name, connection, task);
  }

  public DeploymentRuntime getRemoteRuntime() {
    return getRuntime();
  }
}
