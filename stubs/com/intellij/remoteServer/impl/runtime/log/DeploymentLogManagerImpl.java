// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;

public class DeploymentLogManagerImpl implements DeploymentLogManager {
  private final Project myProject;

  public DeploymentLogManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public Project getProject() {
    return myProject;
  }
}
