// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.configuration.deployment;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;

import java.util.ArrayList;
import java.util.List;

/** The project's deployment run configurations, by server type. */
public class DeploymentConfigurationManager {
  private final Project myProject;

  private DeploymentConfigurationManager(Project project) {
    myProject = project;
  }

  public static DeploymentConfigurationManager getInstance(Project project) {
    // Makes a new manager on every call, unlike the IDE, which keeps one per project as a project
    // service.
    return new DeploymentConfigurationManager(project);
  }

  public List<RunnerAndConfigurationSettings> getDeploymentConfigurations(ServerType<?> serverType) {
    List<RunnerAndConfigurationSettings> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : RunManager.getInstance(myProject).getAllSettings()) {
      if (settings.getConfiguration() instanceof DeployToServerRunConfiguration<?, ?> configuration &&
          configuration.getServerType() == serverType) {
        result.add(settings);
      }
    }
    return result;
  }
}
