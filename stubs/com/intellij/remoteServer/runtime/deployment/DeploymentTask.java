// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

public interface DeploymentTask<D> {
  DeploymentSource getSource();

  D getConfiguration();

  Project getProject();

  boolean isDebugMode();

  ExecutionEnvironment getExecutionEnvironment();
}
