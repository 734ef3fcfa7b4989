// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.runtime.log.LoggingHandler;

public interface DeploymentLogManager {
  Project getProject();

  LoggingHandler getMainLoggingHandler();

  void removeAdditionalLog(String presentableName);
}
