/*
 * Offers a popup for an image node that lists existing Docker run configurations for the same
 * server and image tag, followed by a trailing "Create..." entry. Picking a listed configuration
 * runs it with the default Run executor. Picking "Create..." builds a default image deployment
 * configuration tagged with the image id and passes it to DockerRunConfigurationCreator. The
 * action gathers the project, server and runtime from the event and node, and the nested Case
 * keeps them for the popup callbacks.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerRunConfigurationCreator;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSource;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.icons.AllIcons;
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

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class CreateContainerAction extends ImageActionBase {
  public CreateContainerAction() {
    super(
      "Create container",
      "Create and run container for the selected image",
      AllIcons.Actions.Execute);
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content,
                                   AnActionEvent e,
                                   DeploymentNode node) {
    Project project = e.getProject();
    // Without a project there is no configuration manager to search, so the action does nothing.
    if (project == null) return;

    // The cast relies on the server node's value being a RemoteServer configured with
    // DockerCloudConfiguration.
    @SuppressWarnings("unchecked") RemoteServer<DockerCloudConfiguration>
      server = (RemoteServer<DockerCloudConfiguration>)node.getServerNode().getValue();
    DockerApplicationRuntime runtime = (DockerApplicationRuntime)getApplicationRuntime(node);
    if (runtime == null) return;

    // The image id is both the filter key for existing configurations and the tag given to a newly
    // created one.
    String imageID = runtime.getImageId();

    Case aCase = new Case(project, server, imageID);
    ListPopup popup = aCase.createPopup();
    // A click on a toolbar button anchors the popup at the mouse point; keyboard or menu
    // invocations fall back to the best position for the data context.
    if (e.getInputEvent() instanceof MouseEvent &&
        e.getInputEvent().getComponent() instanceof ActionButton) {
      popup.show(new RelativePoint((MouseEvent)e.getInputEvent()));
    }
    else {
      popup.showInBestPositionFor(e.getDataContext());
    }
  }

  /**
   * Holds the project, server and image id captured when the action fired; the fields are final,
   * so the popup callbacks work on that selection even if the tree changes while the popup is
   * open.
   */
  private static class Case {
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
      var configurations = configurationManager.getDeploymentConfigurations(myCloudType);
      // Copied into an ArrayList because the filtered result must take the appended null entry.
      List<RunnerAndConfigurationSettings> allConfigurations = new ArrayList<>(
        ContainerUtil.filter(configurations,
                             createAccountAndImageCondition()));
      // the null entry stands for "Create..."
      allConfigurations.add(null);

      return JBPopupFactory.getInstance().createListPopup(new BaseListPopupStep<RunnerAndConfigurationSettings>(
        "Create container",
        allConfigurations) {

        @Override
        public Icon getIconFor(RunnerAndConfigurationSettings value) {
          return null;
        }

        @Override
        @NotNull
        public String getTextFor(RunnerAndConfigurationSettings value) {
          // The null entry becomes the "Create..." label; the assert catches a configuration whose
          // name is null.
          String text = value != null ? value.getName() : "Create...";
          assert text != null;
          return text;
        }

        @Override
        public PopupStep onChosen(final RunnerAndConfigurationSettings selectedValue, boolean finalChoice) {
          // doFinalStep closes the popup before the Runnable runs, so the configuration starts or
          // is created only after the list is gone.
          return doFinalStep(new Runnable() {
            @Override
            public void run() {
              if (selectedValue != null) {
                ProgramRunnerUtil.executeConfiguration(myProject, selectedValue, DefaultRunExecutor.getRunExecutorInstance());
              }
              else {
                createAndRunImageConfiguration();
              }
            }
          });
        }
      });
    }

    /**
     * Creates a default deployment configuration from the image deployment source and sets its
     * image tag to the selected image id. DockerRunConfigurationCreator then creates the run
     * configuration for this server with the default Run executor.
     */
    private void createAndRunImageConfiguration() {
      DockerImageDeploymentSourceType sourceType = DockerImageDeploymentSourceType.getInstance();
      DockerImageDeploymentSource deploymentSource = sourceType.getDeploymentSource();
      DockerDeploymentConfiguration deploymentConfiguration =
        (DockerDeploymentConfiguration)myCloudType.createDeploymentConfigurator(myProject).createDefaultConfiguration(deploymentSource);
      deploymentConfiguration.setImageTag(myImageId);
      DockerRunConfigurationCreator runConfigurationCreator = new DockerRunConfigurationCreator(myProject);
      runConfigurationCreator
        .createRunConfiguration(deploymentSource, deploymentConfiguration, myServer, DefaultRunExecutor.getRunExecutorInstance());
    }

    /**
     * A settings entry matches only when its server name equals this server's name, its source is
     * a DockerImageDeploymentSource, and its image tag equals the image id. For example, with
     * server "local" and image "abc", a configuration for "local" tagged "abc" matches, while one
     * for "remote" does not. StringUtil.equals also treats two nulls as equal.
     */
    private Condition<RunnerAndConfigurationSettings> createAccountAndImageCondition() {
      return new Condition<RunnerAndConfigurationSettings>() {
        @Override
        public boolean value(RunnerAndConfigurationSettings settings) {
          // The cast assumes each configuration returned for the Docker cloud type is a
          // DeployToServerRunConfiguration.
          DeployToServerRunConfiguration<?, ?> deployToServerConfiguration = (DeployToServerRunConfiguration<?, ?>)settings.getConfiguration();
          // Short-circuit order matters: the deployment configuration is cast to
          // DockerDeploymentConfiguration only after the source has been confirmed as an image
          // source.
          return StringUtil.equals(myServer.getName(), deployToServerConfiguration.getServerName()) &&
                 deployToServerConfiguration.getDeploymentSource() instanceof DockerImageDeploymentSource &&
                 StringUtil.equals(((DockerDeploymentConfiguration)deployToServerConfiguration.getDeploymentConfiguration()).getImageTag(),
                                   myImageId);
        }
      };
    }
  }
}
