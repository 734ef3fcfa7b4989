// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;

public interface Deployment {
  String getName();

  default String getPresentableName() {
    return getName();
  }

  DeploymentStatus getStatus();

  String getStatusText();

  DeploymentRuntime getRuntime();

  DeploymentTask<?> getDeploymentTask();

  ServerConnection<?> getConnection();

  DeploymentLogManager getOrCreateLogManager(Project project);

  void setStatus(DeploymentStatus status, String statusText);
}
