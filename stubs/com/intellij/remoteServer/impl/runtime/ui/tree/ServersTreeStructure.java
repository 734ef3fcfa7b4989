// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.ui.tree;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersViewContribution;
import com.intellij.remoteServer.runtime.ConnectionStatus;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The host's tree of servers and their deployments: a deployment whose runtime has no parent lies under the server node. */
public class ServersTreeStructure {
  private final Project myProject;
  private final ServersTreeNodeSelector myNodeSelector;

  public ServersTreeStructure(Project project, RemoteServersViewContribution contribution, ServersTreeNodeSelector nodeSelector) {
    myProject = project;
    myNodeSelector = nodeSelector;
  }

  protected Project doGetProject() {
    return myProject;
  }

  public ServersTreeNodeSelector getNodeSelector() {
    return myNodeSelector;
  }

  @FunctionalInterface
  public interface DeploymentNodeProducer {
    AbstractTreeNode createDeploymentNode(ServerConnection<?> connection, RemoteServerNode serverNode, Deployment deployment);
  }

  public interface LogProvidingNode {
    JComponent getComponent();
  }

  private static List<AbstractTreeNode> childrenOf(ServerConnection<?> connection, RemoteServerNode serverNode, DeploymentRuntime parent,
                                                   DeploymentNodeProducer producer) {
    List<AbstractTreeNode> result = new ArrayList<>();
    if (connection == null) return result;
    for (Deployment deployment : connection.getDeployments()) {
      DeploymentRuntime runtime = deployment.getRuntime();
      DeploymentRuntime runtimeParent = runtime == null ? null : runtime.getParent();
      if (parent == null ? runtimeParent == null : runtimeParent == parent) {
        result.add(producer.createDeploymentNode(connection, serverNode, deployment));
      }
    }
    return result;
  }

  public static class RemoteServerNode extends AbstractTreeNode<RemoteServer<?>> {
    private final DeploymentNodeProducer myProducer;

    public RemoteServerNode(Project project, RemoteServer<?> server, DeploymentNodeProducer producer) {
      super(project, server);
      myProducer = producer;
    }

    public RemoteServer<?> getServer() {
      return getValue();
    }

    public boolean isConnected() {
      ServerConnection<?> connection = ServerConnectionManager.getInstance().getConnection(getServer());
      return connection != null && connection.getStatus() == ConnectionStatus.CONNECTED;
    }

    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
      ServerConnection<?> connection = ServerConnectionManager.getInstance().getConnection(getServer());
      if (connection == null || connection.getStatus() != ConnectionStatus.CONNECTED) return List.of();
      return childrenOf(connection, this, null, myProducer);
    }

    @Override
    protected void update(PresentationData presentation) {
      presentation.setPresentableText(getServer().getName());
      presentation.setIcon(getServer().getType().getIcon());
      ServerConnection<?> connection = ServerConnectionManager.getInstance().getConnection(getServer());
      presentation.setLocationString(connection == null ? ConnectionStatus.DISCONNECTED.getPresentableText() : connection.getStatusText());
    }
  }

  public static class DeploymentNodeImpl extends AbstractTreeNode<Deployment> implements DeploymentNode, LogProvidingNode {
    private final ServerConnection<?> myConnection;
    private final RemoteServerNode myServerNode;
    private final DeploymentNodeProducer myProducer;

    public DeploymentNodeImpl(Project project, ServerConnection<?> connection, RemoteServerNode serverNode, Deployment value,
                              DeploymentNodeProducer nodeProducer) {
      super(project, value);
      myConnection = connection;
      myServerNode = serverNode;
      myProducer = nodeProducer;
    }

    @Override
    public Deployment getDeployment() {
      return getValue();
    }

    @Override
    public String getDeploymentName() {
      return getDeployment().getName();
    }

    @Override
    public boolean isDeployed() {
      return getDeployment().getStatus() == com.intellij.remoteServer.runtime.deployment.DeploymentStatus.DEPLOYED;
    }

    public ServerConnection<?> getConnection() {
      return myConnection;
    }

    @Override
    public RemoteServerNode getServerNode() {
      return myServerNode;
    }

    @Override
    public JComponent getComponent() {
      return null;
    }

    protected void collectDeploymentChildren(List<AbstractTreeNode> children) {
      DeploymentRuntime runtime = getDeployment().getRuntime();
      if (runtime != null) children.addAll(childrenOf(myConnection, myServerNode, runtime, myProducer));
    }

    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
      List<AbstractTreeNode> children = new ArrayList<>();
      collectDeploymentChildren(children);
      return children;
    }

    @Override
    protected void update(PresentationData presentation) {
      Deployment deployment = getDeployment();
      presentation.setPresentableText(deployment.getName());
      presentation.setIcon(deployment.getStatus().getIcon());
      presentation.setLocationString(deployment.getStatusText());
    }
  }
}
