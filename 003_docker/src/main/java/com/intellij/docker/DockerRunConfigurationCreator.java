package com.intellij.docker;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.impl.RunDialog;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a Docker deployment run configuration of the project for a source and its settings on a server.
 */
public class DockerRunConfigurationCreator {
  private final Project myProject;

  public DockerRunConfigurationCreator(@NotNull Project project) {
    myProject = project;
  }

  /**
   * The user edits the new configuration in the run configuration dialog; on OK it is added and selected, and run
   * with the executor when one is given. Cancelling discards it.
   */
  @SuppressWarnings("unchecked")
  public void createRunConfiguration(@NotNull DeploymentSource source,
                                     @NotNull DockerDeploymentConfiguration configuration,
                                     @NotNull RemoteServer<DockerCloudConfiguration> server,
                                     @Nullable Executor executor) {
    DeployToServerConfigurationType configurationType = DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(server.getType());
    RunManager runManager = RunManager.getInstance(myProject);
    RunnerAndConfigurationSettings settings = runManager.createConfiguration(configurationType.getDisplayName(), configurationType.getFactory());
    DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> runConfiguration =
      (DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>)settings.getConfiguration();
    runConfiguration.setServerName(server.getName());
    runConfiguration.setDeploymentSource(source);
    runConfiguration.setDeploymentConfiguration(configuration);
    if (!RunDialog.editConfiguration(myProject, settings, "Create Deployment Configuration", executor)) {
      return;
    }
    runManager.addConfiguration(settings);
    runManager.setSelectedConfiguration(settings);
    if (executor != null) {
      ProgramRunnerUtil.executeConfiguration(myProject, settings, executor);
    }
  }
}
