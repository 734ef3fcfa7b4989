// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.openapi.project.Project;

public interface DeploymentLogManager {
  Project getProject();

  void removeAdditionalLog(String presentableName);
}
