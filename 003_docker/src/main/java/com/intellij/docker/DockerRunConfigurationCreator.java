package com.intellij.docker;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.RunDialog;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a Docker deployment run configuration of the project for a source and its settings on a server.
 */
public class DockerRunConfigurationCreator {
  private final Project myProject;
  private final Executor myExecutor;

  public DockerRunConfigurationCreator(@NotNull Project project) {
    this(project, null);
  }

  /**
   * The executor runs the configurations made here; with none, the default one does.
   */
  public DockerRunConfigurationCreator(@NotNull Project project, @Nullable Executor executor) {
    myProject = project;
    myExecutor = executor;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /**
   * Makes a configuration for the source and its settings on the server (none named when null), lets the user edit
   * it, then adds, selects and runs it.
   */
  public void setupAndFireDeployment(@NotNull DeploymentSource source,
                                     @NotNull DockerDeploymentConfiguration configuration,
                                     @Nullable RemoteServer<?> server) {
    createRunConfiguration(source, configuration, server, myExecutor != null ? myExecutor : DefaultRunExecutor.getRunExecutorInstance());
  }

  /**
   * The user edits the new configuration in the run configuration dialog; on OK it is added and selected, and run
   * with the executor when one is given. Cancelling discards it.
   */
  @SuppressWarnings("unchecked")
  public void createRunConfiguration(@NotNull DeploymentSource source,
                                     @NotNull DockerDeploymentConfiguration configuration,
                                     @Nullable RemoteServer<?> server,
                                     @Nullable Executor executor) {
    DeployToServerConfigurationType configurationType = DockerCloudType.getRunConfigurationType();
    RunManager runManager = RunManager.getInstance(myProject);
    RunnerAndConfigurationSettings settings = runManager.createConfiguration(configurationType.getDisplayName(), configurationType.getFactory());
    DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> runConfiguration =
      (DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>)settings.getConfiguration();
    if (server != null) {
      runConfiguration.setServerName(server.getName());
    }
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
