// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;

import java.util.Collection;

public interface ServerConnection<D> {
  RemoteServer<?> getServer();

  ConnectionStatus getStatus();

  String getStatusText();

  void connect(Runnable onFinished);

  void connectIfNeeded(ServerConnector.ConnectionCallback<D> callback);

  void disconnect();

  void deploy(DeploymentTask<D> task, java.util.function.Consumer<String> onDeploymentStarted);

  void computeDeployments(Runnable onFinished);

  Collection<Deployment> getDeployments();

  void undeploy(Deployment deployment, ServerRuntimeInstance.DeploymentOperationCallback callback);

  DeploymentLogManager getLogManager(Project project, Deployment deployment);
}
