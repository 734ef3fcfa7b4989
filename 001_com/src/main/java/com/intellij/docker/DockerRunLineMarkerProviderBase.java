package com.intellij.docker;

import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of the gutter markers that run Docker configurations of a file.
 */
public abstract class DockerRunLineMarkerProviderBase implements LineMarkerProvider {
  /**
   * The project's Docker servers.
   */
  protected static @NotNull List<RemoteServer<DockerCloudConfiguration>> listAllDockerAccounts() {
    return RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance());
  }

  /**
   * The Docker servers that none of the configurations deploys to.
   */
  protected static @NotNull List<RemoteServer<DockerCloudConfiguration>> allServersExceptKnowns(@NotNull List<DockerRunConfig> knowns) {
    Set<String> knownServers = knowns.stream().map(config -> config.getRunConfiguration().getServerName()).collect(Collectors.toSet());
    return ContainerUtil.filter(listAllDockerAccounts(), server -> !knownServers.contains(server.getName()));
  }

  /**
   * The actions of the known configurations, then the others.
   */
  protected static @NotNull ActionGroup combineActions(@NotNull List<AnAction> knowns, @NotNull List<AnAction> unknowns) {
    DefaultActionGroup result = new DefaultActionGroup();
    knowns.forEach(result::add);
    unknowns.forEach(result::add);
    return result;
  }

  /**
   * A Docker run configuration whose source is a Dockerfile, an image or compose files. Two wrappers of the same run
   * configuration are equal, whenever they were made.
   */
  public static class DockerRunConfig extends com.intellij.docker.deployment.DockerRunConfig {
    private final RunnerAndConfigurationSettings mySettings;

    public DockerRunConfig(@NotNull RunnerAndConfigurationSettings settings,
                           @NotNull DeployToServerRunConfiguration<?, ?> runConfiguration,
                           @NotNull DockerDeploymentConfiguration deployment,
                           @NotNull DockerSingletonDeploymentSourceType sourceType) {
      super(runConfiguration, deployment, sourceType);
      mySettings = settings;
    }

    /**
     * Null for settings of any other kind.
     */
    public static @Nullable DockerRunConfig wrapIfDocker(@NotNull RunnerAndConfigurationSettings settings) {
      return wrapImpl(settings, (runConfiguration, deployment, sourceType) -> new DockerRunConfig(settings, runConfiguration, deployment, sourceType));
    }

    /**
     * The project's Docker run configurations of that source type whose source file is the file.
     */
    public static @NotNull List<DockerRunConfig> dockerConfigs(@NotNull Project project,
                                                               @NotNull VirtualFile file,
                                                               @NotNull DockerSingletonDeploymentSourceType type) {
      return RunManager.getInstance(project).getConfigurationSettingsList(DockerCloudType.getRunConfigurationType()).stream()
        .map(DockerRunConfig::wrapIfDocker)
        .filter(config -> config != null && isForSourceFileAndType(config.getRunConfiguration(), file, type))
        .collect(Collectors.toList());
    }

    /**
     * Whether the run configuration is a Docker one of that source type whose source file is the file.
     */
    public static boolean isForSourceFileAndType(@NotNull DeployToServerRunConfiguration<?, ?> runConfiguration,
                                                 @NotNull VirtualFile file,
                                                 @NotNull DockerSingletonDeploymentSourceType type) {
      return Boolean.TRUE.equals(wrapImpl(runConfiguration, (config, deployment, sourceType) -> sourceType == type && FileUtil.filesEqual(
        new File(file.getPath()), DockerDeploymentConfiguration.ProjectAwareHelper.getSourceFile(config.getProject(), deployment))));
    }

    public @NotNull RunnerAndConfigurationSettings getSettings() {
      return mySettings;
    }

    public @NotNull DeployToServerRunConfiguration<?, ?> getConfig() {
      return getRunConfiguration();
    }

    public @NotNull DockerDeploymentConfiguration getDeploymentConfiguration() {
      return getDeployment();
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof DockerRunConfig && ((DockerRunConfig)other).getRunConfiguration() == getRunConfiguration();
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(getRunConfiguration());
    }
  }

  /**
   * An action on run configurations, made and run through the helper.
   */
  protected abstract static class RunConfigActionBase extends AnAction {
    private final DockerRunConfigurationCreator myHelper;

    protected RunConfigActionBase(@NotNull DockerRunConfigurationCreator helper) {
      myHelper = helper;
    }

    protected @NotNull DockerRunConfigurationCreator getHelper() {
      return myHelper;
    }

    protected @NotNull Project getProject() {
      return myHelper.getProject();
    }
  }

  /**
   * Runs a configuration the project has.
   */
  protected static class RunExistingRunConfig extends RunConfigActionBase {
    private final DockerRunConfig myRunConfig;

    public RunExistingRunConfig(@NotNull DockerRunConfigurationCreator helper, @NotNull DockerRunConfig runConfig) {
      super(helper);
      myRunConfig = runConfig;
      getTemplatePresentation().setText("Run '" + runConfig.getSettings().getName() + "'");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      getHelper().executeConfiguration(myRunConfig.getSettings());
    }
  }

  /**
   * Opens a configuration the project has in its edit dialog; on OK it runs.
   */
  protected static class EditExistingRunConfig extends RunConfigActionBase {
    private final RunnerAndConfigurationSettings mySettings;

    public EditExistingRunConfig(@NotNull DockerRunConfigurationCreator helper, @NotNull RunnerAndConfigurationSettings settings) {
      super(helper);
      mySettings = settings;
      getTemplatePresentation().setText("Edit '" + settings.getName() + "'...");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      getHelper().openForEditingAndExecute(mySettings, "Edit Run Configuration");
    }
  }

  /**
   * Makes a configuration of the file for the server (none named when null) and opens it in the edit dialog; on OK
   * it is added, selected and run.
   */
  protected static class ConfigureNewRunConfig extends RunConfigActionBase {
    private final VirtualFile mySourceFile;
    private final DockerSingletonDeploymentSourceType mySourceType;
    private final RemoteServer<DockerCloudConfiguration> myServer;

    public ConfigureNewRunConfig(@NotNull DockerRunConfigurationCreator helper,
                                 @NotNull VirtualFile sourceFile,
                                 @NotNull DockerSingletonDeploymentSourceType sourceType,
                                 @Nullable RemoteServer<DockerCloudConfiguration> server) {
      super(helper);
      mySourceFile = sourceFile;
      mySourceType = sourceType;
      myServer = server;
      getTemplatePresentation().setText("Create Run Configuration...");
    }

    /**
     * Changes the new configuration before it is shown.
     */
    protected void customizeRunConfig(@NotNull RunnerAndConfigurationSettings settings) {
    }

    /**
     * A new configuration of the file for the server, customized.
     */
    protected @NotNull RunnerAndConfigurationSettings createRunConfig() {
      RunnerAndConfigurationSettings settings = getHelper().createConfiguration(mySourceType, mySourceFile, myServer);
      customizeRunConfig(settings);
      return settings;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      getHelper().openForEditingAndExecute(createRunConfig(), "Create Deployment Configuration");
    }
  }

  /**
   * Makes a configuration of the file for the server and runs it at once, as a temporary configuration.
   */
  protected static class FireAsTemporaryRunConfigAction extends ConfigureNewRunConfig {
    public FireAsTemporaryRunConfigAction(@NotNull DockerRunConfigurationCreator helper,
                                          @NotNull VirtualFile sourceFile,
                                          @NotNull DockerSingletonDeploymentSourceType sourceType,
                                          @NotNull RemoteServer<DockerCloudConfiguration> server) {
      super(helper, sourceFile, sourceType, server);
      getTemplatePresentation().setText("Run on '" + server.getName() + "'");
    }

    /**
     * Changes the new configuration before it runs.
     */
    protected void customize(DockerRunConfig runConfig) {
    }

    @Override
    protected void customizeRunConfig(@NotNull RunnerAndConfigurationSettings settings) {
      customize(DockerRunConfig.wrapIfDocker(settings));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      RunnerAndConfigurationSettings settings = createRunConfig();
      RunManager.getInstance(getProject()).setTemporaryConfiguration(settings);
      getHelper().executeConfiguration(settings);
    }
  }
}
