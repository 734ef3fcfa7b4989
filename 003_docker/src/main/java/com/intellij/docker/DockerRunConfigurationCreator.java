package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.RunDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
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
    createRunConfiguration(source, configuration, server, getExecutor());
  }

  /**
   * The user edits the new configuration in the run configuration dialog; on OK it is added and selected, and run
   * with the executor when one is given. Cancelling discards it.
   */
  public void createRunConfiguration(@NotNull DeploymentSource source,
                                     @NotNull DockerDeploymentConfiguration configuration,
                                     @Nullable RemoteServer<?> server,
                                     @Nullable Executor executor) {
    String name = DockerCloudType.getRunConfigurationType().getDisplayName();
    openForEditing(createConfiguration(name, source, configuration, server), "Create Deployment Configuration", executor);
  }

  /**
   * A configuration of the file as a source of that type for the server (none named when null), with the default
   * settings, named after its deployment; not yet added to the project.
   */
  public @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull DockerSingletonDeploymentSourceType sourceType,
                                                                     @NotNull VirtualFile file,
                                                                     @Nullable RemoteServer<?> server) {
    DeploymentSource source = sourceType.getSingletonSource();
    DockerDeploymentConfiguration configuration = DockerCloudType.getInstance().createDeploymentConfigurator(myProject).createDefaultConfiguration(source);
    DockerDeploymentConfiguration.ProjectAwareHelper.setSourceFile(myProject, configuration, file);
    return createConfiguration(sourceType.getPresentableDeploymentName(configuration, null), source, configuration, server);
  }

  @SuppressWarnings("unchecked")
  private @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull String name,
                                                                      @NotNull DeploymentSource source,
                                                                      @NotNull DockerDeploymentConfiguration configuration,
                                                                      @Nullable RemoteServer<?> server) {
    RunnerAndConfigurationSettings settings = RunManager.getInstance(myProject).createConfiguration(name, DockerCloudType.getRunConfigurationType().getFactory());
    DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> runConfiguration =
      (DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>)settings.getConfiguration();
    if (server != null) {
      runConfiguration.setServerName(server.getName());
    }
    runConfiguration.setDeploymentSource(source);
    runConfiguration.setDeploymentConfiguration(configuration);
    return settings;
  }

  /**
   * The user edits the configuration in the run configuration dialog; on OK it is added (when new) and selected, then
   * run with this helper's executor.
   */
  public void openForEditingAndExecute(@NotNull RunnerAndConfigurationSettings settings, @NotNull String title) {
    openForEditing(settings, title, getExecutor());
  }

  private void openForEditing(@NotNull RunnerAndConfigurationSettings settings, @NotNull String title, @Nullable Executor executor) {
    if (!RunDialog.editConfiguration(myProject, settings, title, executor)) {
      return;
    }
    rememberConfiguration(settings);
    if (executor != null) {
      ProgramRunnerUtil.executeConfiguration(myProject, settings, executor);
    }
  }

  /**
   * Adds the configuration to the project (when new) and selects it.
   */
  public void rememberConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
    RunManager runManager = RunManager.getInstance(myProject);
    runManager.addConfiguration(settings);
    runManager.setSelectedConfiguration(settings);
  }

  /**
   * Runs the configuration with this helper's executor.
   */
  public void executeConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
    ProgramRunnerUtil.executeConfiguration(myProject, settings, getExecutor());
  }

  private @NotNull Executor getExecutor() {
    return myExecutor != null ? myExecutor : DefaultRunExecutor.getRunExecutorInstance();
  }
}
