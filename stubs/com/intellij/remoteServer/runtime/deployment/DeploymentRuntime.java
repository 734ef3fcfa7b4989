// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.deployment;

public abstract class DeploymentRuntime {
  public boolean isUndeploySupported() {
    return true;
  }

  public abstract void undeploy(UndeploymentTaskCallback callback);

  public DeploymentRuntime getParent() {
    return null;
  }

  public interface UndeploymentTaskCallback {
    void succeeded();

    void errorOccurred(String errorMessage);
  }
}
