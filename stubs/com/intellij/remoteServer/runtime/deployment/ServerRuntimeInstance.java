// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.RemoteOperationCallback;
import com.intellij.remoteServer.runtime.ServerConnector;

public abstract class ServerRuntimeInstance<D> {
  public void connect(ServerConnector.ConnectionCallback<D> callback) {
    callback.connected(this);
  }

  public abstract void deploy(DeploymentTask<D> task, DeploymentLogManager logManager, DeploymentOperationCallback callback);

  public abstract void computeDeployments(ComputeDeploymentsCallback callback);

  public abstract String getDeploymentName(DeploymentSource source, D configuration);

  public String getRuntimeDeploymentName(DeploymentRuntime deploymentRuntime, DeploymentSource source, D configuration) {
    return getDeploymentName(source, configuration);
  }

  public abstract void disconnect();

  public interface DeploymentOperationCallback extends RemoteOperationCallback {
    default void started(DeploymentRuntime deploymentRuntime) {
    }

    Deployment succeeded(DeploymentRuntime deploymentRuntime);

    default void errorOccurred(String errorMessage, DeploymentRuntime failedDeployment) {
      errorOccurred(errorMessage);
    }
  }

  public interface ComputeDeploymentsCallback extends RemoteOperationCallback {
    Deployment addDeployment(String deploymentName, DeploymentRuntime deploymentRuntime, DeploymentStatus deploymentStatus,
                             String deploymentStatusText);

    void succeeded();
  }
}
