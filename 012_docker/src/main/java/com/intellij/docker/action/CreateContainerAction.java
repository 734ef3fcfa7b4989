/*
 * Offers, for an image selected in the servers tool window, a popup for creating and running a
 * container from that image. The popup lists the project's Docker deployment run configurations
 * that target the same server and image, followed by a "Create..." row. Picking a listed
 * configuration runs it with the default Run executor. Picking "Create..." builds a default image
 * deployment, tags it with the image id, and passes it to DockerRunConfigurationCreator. Case
 * carries the project, server and image id from doActionPerformed into the popup's callbacks.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerRunConfigurationCreator;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSource;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurationManager;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.containers.ContainerUtil;

import icons.DockerIcons;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class CreateContainerAction extends ImageActionBase {

  public CreateContainerAction() {
    super("Create container", "Create and run container for the selected image", DockerIcons.CreateContainer);
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, DeploymentNode node) {
    Project project = e.getProject();
    // The configuration manager and the runner both need a project, so without one the action does
    // nothing.
    if (project == null) return;

    //noinspection unchecked
    RemoteServer<DockerCloudConfiguration> server = (RemoteServer)node.getServerNode().getValue();
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    // A node whose runtime is missing gets no popup.
    if (applicationRuntime == null) return;

    // The image id has two uses: it filters the listed configurations and it becomes the tag of a
    // newly created one.
    String imageId = applicationRuntime.getImageId();
    ListPopup popup = new Case(project, server, imageId).createPopup();

    InputEvent inputEvent = e.getInputEvent();
    // A mouse click on a toolbar button opens the popup at the click point. Keyboard or menu
    // invocations let the popup factory choose the position from the data context.
    if (inputEvent instanceof MouseEvent && inputEvent.getComponent() instanceof ActionButton) {
      popup.show(new RelativePoint((MouseEvent)inputEvent));
    }
    else {
      popup.showInBestPositionFor(e.getDataContext());
    }
  }

  /**
   * Holds what the popup callbacks need after doActionPerformed has returned.
   */
  private static class Case {
    /**
     * Selects which deployment configurations are listed, and supplies the configurator for new
     * ones.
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
      List<RunnerAndConfigurationSettings> list = new ArrayList<>(ContainerUtil.filter(configurationManager.getDeploymentConfigurations(myCloudType),
                                                                                       createAccountAndImageCondition()));
      // The null sentinel is the last row, and getTextFor and onChosen both check for it. For
      // example, two matching configurations give three rows, the third being "Create...".
      list.add(null);

      final String title = "Create container";
      return JBPopupFactory.getInstance().createListPopup(new BaseListPopupStep<RunnerAndConfigurationSettings>(title, list) {
        @Override
        public Icon getIconFor(RunnerAndConfigurationSettings aValue) {
          return null;
        }

        @Override
        @NotNull
        public String getTextFor(RunnerAndConfigurationSettings value) {
          return value != null ? value.getName() : "Create...";
        }

        @Override
        public PopupStep onChosen(final RunnerAndConfigurationSettings selectedValue, boolean finalChoice) {
          // Chooses between the two paths only once the popup's final step runs: a real
          // configuration is executed, and the null row creates a new one.
          return doFinalStep(() -> {
            if (selectedValue != null) {
              ProgramRunnerUtil.executeConfiguration(myProject, selectedValue, DefaultRunExecutor.getRunExecutorInstance());
            } else {
              createAndRunImageConfiguration();
            }
          });
        }
      });
    }

    /**
     * Builds the deployment from the image source singleton and the cloud type's default
     * configuration. The cast assumes that configurator yields a DockerDeploymentConfiguration.
     * The creator then receives the server and the Run executor.
     */
    private void createAndRunImageConfiguration() {
      DockerImageDeploymentSource deploymentSource = DockerImageDeploymentSourceType.getInstance().getDeploymentSource();
      DockerDeploymentConfiguration deploymentConfiguration =
        (DockerDeploymentConfiguration)myCloudType.createDeploymentConfigurator(myProject).createDefaultConfiguration(deploymentSource);
      // Because this tag equals the image id, the condition below will list this configuration the
      // next time the popup opens for the same image.
      deploymentConfiguration.setImageTag(myImageId);

      new DockerRunConfigurationCreator(myProject)
        .createRunConfiguration(deploymentSource, deploymentConfiguration, myServer, DefaultRunExecutor.getRunExecutorInstance());
    }

    /**
     * A configuration matches when three things hold: its server name equals this server's, its
     * source is an image source, and its image tag equals the image id. StringUtil.equals treats
     * two nulls as equal. The && order makes sure the deployment configuration is cast only after
     * the source check passes.
     */
    private Condition<RunnerAndConfigurationSettings> createAccountAndImageCondition() {
      return settings -> {
        DeployToServerRunConfiguration configuration = (DeployToServerRunConfiguration)settings.getConfiguration();
        return StringUtil.equals(myServer.getName(), configuration.getServerName())
               && configuration.getDeploymentSource() instanceof DockerImageDeploymentSource
               && StringUtil
                 .equals(((DockerDeploymentConfiguration)configuration.getDeploymentConfiguration()).getImageTag(), myImageId);
      };
    }
  }
}
