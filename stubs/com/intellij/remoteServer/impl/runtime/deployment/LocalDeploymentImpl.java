// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.deployment;

import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;

/**
 * A deployment a run made on this machine: it keeps its task and log. Once deployed it is named as the server names the
 * deployment of its runtime, and the server's deployment of that name, when the connection lists one, is its remote one.
 */
public class LocalDeploymentImpl extends DeploymentImpl {
  private volatile String myName;
  private volatile Deployment myRemoteDeployment;

  public LocalDeploymentImpl(String name, ServerConnection<?> connection, DeploymentTask<?> task) {
    super(name, connection, task);
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public void setRemoteDeployment(Deployment remoteDeployment) {
    myRemoteDeployment = remoteDeployment;
  }

  /** The runtime of the server's deployment this one stands for; without one, its own. */
  public DeploymentRuntime getRemoteRuntime() {
    Deployment remote = myRemoteDeployment;
    return remote != null ? remote.getRuntime() : getRuntime();
  }

  @Override
  public String toString() {
    return myName;
  }
}
