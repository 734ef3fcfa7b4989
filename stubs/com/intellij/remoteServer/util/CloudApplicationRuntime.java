// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

public abstract class CloudApplicationRuntime extends DeploymentRuntime {
  private final String myApplicationName;
  private Deployment myDeploymentModel;

  protected CloudApplicationRuntime(String applicationName) {
    myApplicationName = applicationName;
  }

  protected abstract ServerType<?> getCloudType();

  protected abstract ServerTaskExecutor getTaskExecutor();

  protected abstract AgentTaskExecutor getAgentTaskExecutor();

  protected CloudNotifier getCloudNotifier() {
    return new CloudNotifier(getCloudType().getPresentableName());
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  public DeploymentStatus getStatus() {
    return DeploymentStatus.DEPLOYED;
  }

  public String getStatusText() {
    return null;
  }

  public Deployment getDeploymentModel() {
    return myDeploymentModel;
  }

  public void setDeploymentModel(Deployment deploymentModel) {
    myDeploymentModel = deploymentModel;
  }
}
