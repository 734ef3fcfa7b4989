/*
 * Lets the user create and run a container from the selected image through a popup. The popup
 * lists the project's Docker deployment run configurations that target the same server and image
 * tag, followed by a "Create..." entry. Picking a listed configuration runs it with the default
 * run executor. Picking "Create..." builds a temporary deployment configuration for the image and
 * opens it in the run dialog; only after the dialog is confirmed is it added, selected and run.
 * The nested Case class keeps the project, server and image id for as long as the popup lives.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSource;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configuration.ConfigurationFactoryEx;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.RunDialog;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurationManager;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.containers.ContainerUtil;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class CreateContainerAction extends ImageActionBase {
  public CreateContainerAction() {
    super("Create container", "Create and run container for the selected image", AllIcons.Actions.Execute);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, final DeploymentNode node) {
    Project project = e.getProject();
    // With no project there are no run configurations to list or create, so the action does
    // nothing.
    if (project == null) {
      return;
    }
    // The server node's value is taken to be a Docker remote server; this unchecked cast is what
    // the suppression annotation covers.
    RemoteServer<DockerCloudConfiguration> server = (RemoteServer<DockerCloudConfiguration>)node.getServerNode().getValue();
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    if (applicationRuntime == null) {
      return;
    }
    // The image id is used both to filter existing configurations and as the image tag of a new
    // one.
    String imageId = applicationRuntime.getImageId();

    Case caze = new Case(project, server, imageId);
    ListPopup popup = caze.createPopup();
    // An action started by the mouse opens the popup at the click point; any other input lets the
    // popup pick its position from the data context.
    if (e.getInputEvent() instanceof MouseEvent) {
      popup.show(new RelativePoint((MouseEvent)e.getInputEvent()));
    } else {
      popup.showInBestPositionFor(e.getDataContext());
    }
  }

  /**
   * Holds the action's context so the popup callbacks, which run after doActionPerformed returns,
   * still see the project, server and image.
   */
  private static class Case {
    /**
     * Used to list configurations, to get the default configurator and to find the deploy
     * configuration type.
     */
    private final DockerCloudType myCloudType = DockerCloudType.getInstance();
    private final Project myProject;
    private final RemoteServer<DockerCloudConfiguration> myServer;
    private final String myImageId;

    public Case(Project project, RemoteServer<DockerCloudConfiguration> server, String imageId) {
      myProject = project;
      myServer = server;
      myImageId = imageId;
    }

    public ListPopup createPopup() {
      DeploymentConfigurationManager configurationManager = DeploymentConfigurationManager.getInstance(myProject);
      // Copied into a new list so the null entry can be appended; for example, two matching
      // configurations give a popup of three items: both names, then "Create...".
      List<RunnerAndConfigurationSettings> list = new ArrayList<RunnerAndConfigurationSettings>(
        ContainerUtil.filter(configurationManager.getDeploymentConfigurations(myCloudType), createAccountAndImageCondition()));
      // null entry stands for "Create..."
      list.add(null);

      return JBPopupFactory.getInstance().createListPopup(new BaseListPopupStep<RunnerAndConfigurationSettings>("Create container", list) {

        @Override
        public Icon getIconFor(RunnerAndConfigurationSettings settings) {
          // No entry has an icon.
          return null;
        }

        @Override
        @NotNull
        public String getTextFor(RunnerAndConfigurationSettings configuration) {
          // Null is the sentinel for the create entry appended in createPopup.
          String text = configuration != null ? configuration.getName() : "Create...";
          return text;
        }

        @Override
        public PopupStep onChosen(final RunnerAndConfigurationSettings selectedValue, boolean finalChoice) {
          // doFinalStep ends the popup and runs the chosen work as its final step.
          return this.doFinalStep(new Runnable() {
            @Override
            public void run() {
              if (selectedValue != null) {
                ProgramRunnerUtil.executeConfiguration(myProject, selectedValue, DefaultRunExecutor.getRunExecutorInstance());
              } else {
                createAndRunImageConfiguration();
              }
            }
          });
        }
      });
    }

    private void createAndRunImageConfiguration() {
      // Takes the image deployment source and the Docker configurator's default configuration,
      // then sets the image tag so the new configuration matches this popup's filter next time.
      DockerImageDeploymentSource deploymentSource = DockerImageDeploymentSourceType.getInstance().getDeploymentSource();
      DockerDeploymentConfiguration deploymentConfiguration = (DockerDeploymentConfiguration)myCloudType.createDeploymentConfigurator(myProject)
        .createDefaultConfiguration(deploymentSource);
      deploymentConfiguration.setImageTag(myImageId);
      createAndRunConfiguration(deploymentSource, deploymentConfiguration);
    }

    private void createAndRunConfiguration(DeploymentSource deploymentSource,
                                           DockerDeploymentConfiguration deploymentConfiguration) {
      // Looks up the deploy-to-server run configuration type registered for Docker and creates
      // settings from its factory, named after the type's display name.
      DeployToServerConfigurationType configurationType = DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(myCloudType);
      RunManagerEx runManager = RunManagerEx.getInstanceEx(myProject);
      ConfigurationFactoryEx factory = (ConfigurationFactoryEx)configurationType.getFactory();
      RunnerAndConfigurationSettings runSettings =
        runManager.createRunConfiguration(configurationType.getDisplayName(), factory);
      // Marked temporary; nothing is added to the run manager unless the dialog below is
      // confirmed.
      runSettings.setTemporary(true);
      DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> runConfiguration =
        (DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>)runSettings.getConfiguration();
      // Binds the configuration to the selected server by name, the same name the popup filter
      // compares.
      runConfiguration.setServerName(myServer.getName());
      runConfiguration.setDeploymentSource(deploymentSource);
      runConfiguration.setDeploymentConfiguration(deploymentConfiguration);
      // editConfiguration returns false when the dialog is cancelled, in which case nothing is
      // added or run.
      if (RunDialog
        .editConfiguration(myProject, runSettings, "Create Deployment Configuration", DefaultRunExecutor.getRunExecutorInstance())) {
        // Registers the settings with the shared flag and before-run tasks the run manager reports
        // for them.
        runManager.addConfiguration(runSettings, runManager.isConfigurationShared(runSettings),
                                    runManager.getBeforeRunTasks(runConfiguration),
                                    false);
        // Becomes the selected run configuration before it is executed with the default run
        // executor.
        runManager.setSelectedConfiguration(runSettings);
        ProgramRunnerUtil.executeConfiguration(myProject, runSettings, DefaultRunExecutor.getRunExecutorInstance());
      }
    }

    /**
     * Keeps settings whose server name equals this server's, whose deployment source is a Docker
     * image source and whose image tag equals the image id; StringUtil.equals treats two nulls as
     * equal.
     */
    private Condition<RunnerAndConfigurationSettings> createAccountAndImageCondition() {
      return new Condition<RunnerAndConfigurationSettings>() {
        @Override
        public boolean value(RunnerAndConfigurationSettings settings) {
          DeployToServerRunConfiguration configuration = (DeployToServerRunConfiguration)settings.getConfiguration();
          // && short-circuits, so the deployment configuration is cast and its tag read only for
          // image sources on this server.
          return StringUtil.equals(myServer.getName(), configuration.getServerName()) &&
                 (configuration.getDeploymentSource() instanceof DockerImageDeploymentSource) && StringUtil.equals(
            ((DockerDeploymentConfiguration)configuration.getDeploymentConfiguration()).getImageTag(), myImageId);
        }
      };
    }
  }
}
