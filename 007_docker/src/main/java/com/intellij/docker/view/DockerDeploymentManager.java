/*
 * Keeps the Docker part of the Services view in step with remote-server connections and supplies
 * the tree nodes and server-panel text it shows. Connection and server events from the project
 * message bus trigger a reset of DockerServiceViewContributor, and status changes also refresh the
 * one shared message panel. Once a connection reaches CONNECTED, its deployments are polled on a
 * timer. Deployment nodes come from createDeploymentNode, which holds one lazily built
 * DeploymentContent per Deployment. The nested selector lets remote-server code select Docker
 * servers, deployments and logs in the Services view.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerCloudType;
import com.intellij.execution.services.ServiceEventListener;
import com.intellij.execution.services.ServiceViewManager;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServerListener;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.ConnectionStatus;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionListener;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ui.RemoteServersView;
import com.intellij.util.Alarm;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.ui.UIUtil;

import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerDeploymentManager {

  /**
   * Delay in milliseconds between one finished deployment fetch and the next.
   */
  private static final int POLL_DEPLOYMENTS_DELAY = 2000;

  private final Project myProject;
  private final ServersTreeNodeSelector myNodeSelector;
  private final ServersToolWindowContent.MessagePanel myServerNodeContent;
  /**
   * Built with FactoryMap.create, so get builds a DeploymentContent the first time a deployment is
   * asked for. Each later get for that deployment returns the same instance.
   */
  private final Map<Deployment, DockerTreeStructure.DeploymentContent> myDeployment2Content;

  public static DockerDeploymentManager getInstance(Project project) {
    return ServiceManager.getService(project, DockerDeploymentManager.class);
  }

  /**
   * The fields are set before initListeners runs, because the listeners read myProject and the
   * message panel. The factory lambda reads myProject and the selector only when an entry is first
   * built, not during construction.
   */
  public DockerDeploymentManager(@NotNull Project project) {
    myServerNodeContent = ServersToolWindowContent.createMessagePanel();
    myProject = project;
    myNodeSelector = new DockerTreeNodeSelector(project, this::createDeploymentNode);
    myDeployment2Content = FactoryMap.create(deployment -> new DockerTreeStructure.DeploymentContent(myProject, deployment, getNodeSelector()));
    initListeners();

    // The selector is registered only for connections whose server type equals the Docker cloud
    // type. Servers of other types get no selector from this class.
    RemoteServersView.getInstance(project).registerCustomTreeNodeSelector(myNodeSelector, connection -> connection.getServer().getType().equals(DockerCloudType.getInstance()));
  }

  private void initListeners() {
    // Every handler publishes a reset event for DockerServiceViewContributor, so the view rebuilds
    // its Docker nodes after any connection or server change.
    myProject.getMessageBus().connect().subscribe(ServerConnectionListener.TOPIC, new ServerConnectionListener() {
      public void onConnectionCreated(@NotNull ServerConnection<?> connection) {
        myProject.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor.class));
      }

      public void onConnectionStatusChanged(@NotNull ServerConnection<?> connection) {
        myProject.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor.class));
        // The panel text is refreshed on each status change, so the server node shows the latest
        // connection status.
        updateServerNodeContent(connection);
        // Polling starts only on the change to CONNECTED. The loop in pollDeployments then keeps
        // itself going.
        if (connection.getStatus() == ConnectionStatus.CONNECTED) {
          pollDeployments(connection);
        }
      }

      public void onDeploymentsChanged(@NotNull ServerConnection<?> connection) {
        myProject.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor.class));
        updateServerNodeContent(connection);
      }
    });
    myProject.getMessageBus().connect().subscribe(RemoteServerListener.TOPIC, new RemoteServerListener() {
      public void serverAdded(@NotNull RemoteServer<?> server) {
        myProject.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor.class));
      }

      public void serverRemoved(@NotNull RemoteServer<?> server) {
        myProject.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerServiceViewContributor.class));
      }
    });
  }

  /**
   * Passed as the node producer, so every deployment node, including the children it creates,
   * comes back through here and shares myDeployment2Content.
   */
  public AbstractTreeNode createDeploymentNode(ServerConnection<?> connection,
                                               ServersTreeStructure.RemoteServerNode serverNode,
                                               Deployment deployment) {
    // Existing content is refreshed here: initContent and updateLogs run on the UI thread, right
    // away if already on it. The node's lookup function is myDeployment2Content::get, so it builds
    // the entry if it is missing.
    if (myDeployment2Content.containsKey(deployment)) {
      final DockerTreeStructure.DeploymentContent content = myDeployment2Content.get(deployment);
      UIUtil.invokeLaterIfNeeded(() -> {
        content.initContent();
        content.updateLogs();
      });
    }
    return new DockerTreeStructure.DockerDeploymentNode(
      myProject, connection, serverNode, deployment,
      this::createDeploymentNode,
      myDeployment2Content::get);
  }

  public ServersTreeNodeSelector getNodeSelector() {
    return myNodeSelector;
  }

  /**
   * Every server node gets the same panel component. Its text is rewritten first from the
   * connection currently registered for this node's server, or the connect prompt if there is
   * none.
   */
  public JComponent getServerNodeContent(final ServersTreeStructure.RemoteServerNode node) {
    updateServerNodeContent(ServerConnectionManager.getInstance().getConnection(node.getServer()));
    return myServerNodeContent.getComponent();
  }

  private void updateServerNodeContent(@Nullable ServerConnection<?> connection) {
    if (connection == null) {
      myServerNodeContent.setEmptyText("Double-click on the server node to connect");
    }
    else {
      String text = connection.getStatusText();
      // Status text containing line breaks is wrapped so the breaks render as HTML and the text is
      // centred. For example, "a<br/>b" becomes "<html><center>a<br/>b</center></html>". Text that
      // already starts with <html> is left as it is.
      if (text.contains("<br/>") && !text.startsWith("<html>")) {
        text = "<html><center>" + text + "</center></html>";
      }
      myServerNodeContent.setEmptyText(text);
    }
  }

  private static void pollDeployments(final ServerConnection connection) {
    // When the deployment fetch completes, a new Alarm schedules the next round after the delay.
    // ModalityState.any() lets it run even while a modal dialog is open.
    connection.computeDeployments(() -> new Alarm().addRequest(() -> {
      // The loop stops once this connection is no longer the one registered for its server, for
      // example after a reconnect or disconnect. This keeps a stale connection from polling
      // forever.
      if (connection == ServerConnectionManager.getInstance().getConnection(connection.getServer())) {
        pollDeployments(connection);
      }
    }, POLL_DEPLOYMENTS_DELAY, ModalityState.any()));
  }

  /**
   * Selects Docker nodes in the Services view. Each call builds a new RemoteServerNode instead of
   * looking up an existing tree node.
   */
  private static class DockerTreeNodeSelector implements ServersTreeNodeSelector {
    private final Project myProject;
    private final ServersTreeStructure.DeploymentNodeProducer myNodeProducer;

    private DockerTreeNodeSelector(Project project, ServersTreeStructure.DeploymentNodeProducer nodeProducer) {
      myProject = project;
      myNodeProducer = nodeProducer;
    }

    public void select(@NotNull ServerConnection<?> connection) {
      ServersTreeStructure.RemoteServerNode serverNode = new ServersTreeStructure.RemoteServerNode(
        myProject, connection.getServer(),
        myNodeProducer);
      ServiceViewManager.getInstance(myProject).select(serverNode, DockerServiceViewContributor.class, false, false);
    }

    @Override
    public void select(@NotNull ServerConnection<?> connection, @NotNull String deploymentName) {
      doSelect(connection, deploymentName);
    }

    @Override
    public void select(@NotNull ServerConnection<?> connection, @NotNull String deploymentName, @NotNull String logName) {
      // The log is selected only when a matching deployment node was found and it is a
      // DockerDeploymentNode.
      DockerTreeStructure.DockerDeploymentNode node = doSelect(connection, deploymentName);
      if (node != null) {
        node.selectLog(logName);
      }
    }

    @Nullable
    private DockerTreeStructure.DockerDeploymentNode doSelect(@NotNull ServerConnection<?> connection, @NotNull String deploymentName) {
      ServersTreeStructure.RemoteServerNode serverNode = new ServersTreeStructure.RemoteServerNode(
        myProject, connection.getServer(),
        myNodeProducer);
      DockerServiceViewContributor.DockerNodeServiceViewContributor serverContributor =
        new DockerServiceViewContributor.DockerNodeServiceViewContributor(serverNode);
      // A structure-changed event for the server's contributor is published before the search and
      // selection.
      myProject.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent
                                                                                   .createEvent(ServiceEventListener.EventType.SERVICE_STRUCTURE_CHANGED,
                                                                                                serverContributor,
                                                                                                DockerServiceViewContributor.class));
      Deployment toSelect = null;
      // Linear search by exact name; if several deployments share the name, the first one wins.
      for (final Deployment deployment : connection.getDeployments()) {
        if (deployment.getName().equals(deploymentName)) {
          toSelect = deployment;
          break;
        }
      }
      if (toSelect == null) {
        return null;
      }
      final AbstractTreeNode deploymentNode = myNodeProducer.createDeploymentNode(connection, serverNode, toSelect);
      ServiceViewManager.getInstance(myProject).select(deploymentNode, DockerServiceViewContributor.class, false, false);
      // Returns null if the producer returned a node that is not a DockerDeploymentNode, even
      // though that node has already been selected.
      return ObjectUtils.tryCast(deploymentNode, DockerTreeStructure.DockerDeploymentNode.class);
    }
  }
}
