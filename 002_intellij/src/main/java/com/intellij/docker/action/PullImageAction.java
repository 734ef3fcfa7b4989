/*
 * Adds a pull-image action to connected Docker server nodes. Once the connection is established,
 * the user fills a repository model in a settings dialog, and the server runtime pulls the image.
 * ImageSelectionCase is passed to pullImage as the callback that receives a repo tag. It then
 * recomputes the deployments and selects the first one whose runtime carries that tag.
 * ImageSelectionCase blocks its calling thread until computeDeployments has entered its callback.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.PullImageConfigurable;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.ui.UIUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class PullImageAction extends ServersTreeAction<ServersTreeStructure.RemoteServerNode> {
  public PullImageAction() {
    super("Pull image", "Pull image from repository",
          AllIcons.Actions.Download);
  }

  protected Class<ServersTreeStructure.RemoteServerNode> getTargetNodeClass() {
    return ServersTreeStructure.RemoteServerNode.class;
  }

  @Override
  protected boolean isEnabled4(ServersTreeStructure.RemoteServerNode node) {
    // Enablement only needs a connected server; isVisible4 separately limits the action to Docker
    // servers.
    return node.isConnected();
  }

  @Override
  protected void doActionPerformed(@NotNull final ServersToolWindowContent content, AnActionEvent e, ServersTreeStructure.RemoteServerNode node) {
    final ServerConnection<?> connection = ServerConnectionManager.getInstance().getConnection(node.getServer());
    // A server with no connection object gets no pull.
    if (connection == null) return;
    ServerConnector.ConnectionCallback callback =
        new ServerConnector.ConnectionCallback() {
          @Override
          public void connected(@NotNull ServerRuntimeInstance serverRuntimeInstance) {
          // The cast to DockerServerRuntimeInstance matches isVisible4, which shows the action
          // only on Docker-type servers.
          doPullImage(content.getProject(), (DockerServerRuntimeInstance)serverRuntimeInstance, new ImageSelectionCase(connection, content));
        }

        @Override
        public void errorOccurred(@NotNull String errorMessage) {

        }
      };
    // connectIfNeeded reuses an existing connection or opens one, then calls back with the runtime
    // instance.
    connection.connectIfNeeded(callback);
  }

  private static void doPullImage(Project project,
                                  DockerServerRuntimeInstance serverRuntime,
                                  ParameterizedRunnable<String> onSuccess) {
    final DockerRepositoryModel model = new DockerRepositoryModel();
    // The dialog edits the model in place; when the user cancels, editConfigurable returns false
    // and nothing is pulled.
    if (!ShowSettingsUtil.getInstance().editConfigurable(project, new PullImageConfigurable(model))) return;

    serverRuntime.pullImage(model, onSuccess);
  }

  @Override
  protected boolean isVisible4(ServersTreeStructure.RemoteServerNode node) {
    // Hides the action on servers of any other cloud type.
    return node.getServer().getType() == DockerCloudType.getInstance();
  }

  /**
   * Receives the pulled repo tag and moves the tool window selection to a deployment carrying that
   * tag.
   */
  private static class ImageSelectionCase implements ParameterizedRunnable<String> {
    private final ServerConnection<?> myConnection;
    private final ServersToolWindowContent myContent;

    public ImageSelectionCase(ServerConnection<?> connection, ServersToolWindowContent content) {
      myConnection = connection;
      myContent = content;
    }

    @Override
    public void run(final String imageRepoTag) {
      // we use semaphore to wait till computeDeployments returns into thread waiting for its completion
      final Semaphore semaphore = new Semaphore();
      semaphore.down();
      myConnection.computeDeployments(new Runnable() {
        @Override
        public void run() {
          // up is the first step of the callback, so the waiting thread resumes as soon as the
          // callback starts rather than after the scan; the search then continues on the
          // callback's thread.
          semaphore.up();
          for (final Deployment deployment : myConnection.getDeployments()) {
            // Deployments without an image or container runtime (groups, networks, volumes), or with no tag set,
            // cannot match.
            if (!(deployment.getRuntime() instanceof DockerApplicationRuntime runtime)) continue;
            String[] imageRepoTags = runtime.getImageRepoTags();
            // Matching is exact string equality. Pulling "app:1.0" selects a deployment whose tags
            // include "app:1.0", not one tagged only "app:latest"; deployments with null tags are
            // skipped.
            if (imageRepoTags != null && Arrays.asList(imageRepoTags).contains(imageRepoTag)) {
              // Selection touches the tool window, so it is moved onto the UI thread when the
              // callback runs elsewhere.
              UIUtil.invokeLaterIfNeeded(new Runnable() {
                @Override
                public void run() {
                  myContent.select(myConnection, deployment.getName());
                }
              });
              // Only the first match is selected.
              break;
            }
          }
        }
      });
      semaphore.waitFor();
    }
  }
}
