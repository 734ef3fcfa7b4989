// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.deployment;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;

public class DeploymentImpl implements Deployment {
  private final String myName;
  private final ServerConnection<?> myConnection;
  private final DeploymentTask<?> myTask;
  private volatile DeploymentRuntime myRuntime;
  private volatile DeploymentStatus myStatus = DeploymentStatus.DEPLOYING;
  private volatile String myStatusText;

  public DeploymentImpl(String name, ServerConnection<?> connection, DeploymentTask<?> task) {
    myName = name;
    myConnection = connection;
    myTask = task;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public DeploymentStatus getStatus() {
    return myStatus;
  }

  @Override
  public String getStatusText() {
    return myStatusText != null ? myStatusText : myStatus.getPresentableText();
  }

  @Override
  public void setStatus(DeploymentStatus status, String statusText) {
    myStatus = status;
    myStatusText = statusText;
  }

  @Override
  public DeploymentRuntime getRuntime() {
    return myRuntime;
  }

  public void setRuntime(DeploymentRuntime runtime) {
    myRuntime = runtime;
  }

  @Override
  public DeploymentTask<?> getDeploymentTask() {
    return myTask;
  }

  @Override
  public ServerConnection<?> getConnection() {
    return myConnection;
  }

  @Override
  public DeploymentLogManager getOrCreateLogManager(Project project) {
    return myConnection.getLogManager(project, this);
  }

  @Override
  public String toString() {
    return myName;
  }
}
