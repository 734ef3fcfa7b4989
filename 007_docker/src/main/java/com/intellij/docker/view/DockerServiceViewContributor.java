/*
 * Supplies the Docker entries of the IDE Services view. getServices turns each Docker remote
 * server into a RemoteServerNode, whose deployment nodes come from the project's
 * DockerDeploymentManager, and wraps it in a DockerNodeServiceViewContributor. Each wrapper in
 * turn wraps its node's children the same way, so the tree is exposed one level at a time.
 * DockerNodeDescriptor uses the kind of node and runtime it wraps to decide the node's id, details
 * component, navigation target and delete action. The top-level Docker entry and every node use
 * the same toolbar and popup action groups, and the comparator orders server entries by server
 * name.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.action.DockerActionUtils;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.runtimes.DockerGroupRuntime;
import com.intellij.docker.runtimes.DockerNetworkRuntime;
import com.intellij.docker.runtimes.DockerVolumeRuntimeImpl;
import com.intellij.docker.view.details.DockerImagesGroupDetails;
import com.intellij.execution.services.ServiceViewContributor;
import com.intellij.execution.services.ServiceViewDescriptor;
import com.intellij.execution.services.ServiceViewProvidingContributor;
import com.intellij.execution.services.SimpleServiceViewDescriptor;
import com.intellij.ide.DataManager;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.pom.Navigatable;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.util.ApplicationActionUtils;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import icons.DockerIcons;

import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerServiceViewContributor implements ServiceViewContributor<DockerServiceViewContributor.DockerNodeServiceViewContributor>,
                                                     Comparator<DockerServiceViewContributor.DockerNodeServiceViewContributor> {

  /**
   * One descriptor returned by every call of getViewDescriptor; its toolbar and popup reuse the
   * same static groups as each node.
   */
  private static final ServiceViewDescriptor CONTRIBUTOR_DESCRIPTOR =
    new SimpleServiceViewDescriptor("Docker", DockerIcons.Docker) {
      @Override
      public ActionGroup getToolbarActions() {
        return DockerServiceViewContributor.getToolbarActions();
      }

      @Override
      public ActionGroup getPopupActions() {
        return DockerServiceViewContributor.getPopupActions();
      }
    };

  @NotNull
  @Override
  public ServiceViewDescriptor getViewDescriptor() {
    return CONTRIBUTOR_DESCRIPTOR;
  }

  @NotNull
  @Override
  public List<DockerNodeServiceViewContributor> getServices(@NotNull Project project) {
    List<RemoteServer<DockerCloudConfiguration>> servers =
      RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance());

    // Each server node gets the deployment manager's createDeploymentNode as the factory for its
    // child deployment nodes.
    List<DockerNodeServiceViewContributor> contributors = ContainerUtil.map(servers, s ->
      new DockerNodeServiceViewContributor(new ServersTreeStructure
                                             .RemoteServerNode(project, s, DockerDeploymentManager.getInstance(project)::createDeploymentNode)
      ));
    if (contributors.isEmpty()) {
      // The result is discarded; the project's manager is still fetched when no Docker server is
      // configured, as it is in the servers branch.
      DockerDeploymentManager.getInstance(project);
    }
    return contributors;
  }

  @NotNull
  @Override
  public ServiceViewDescriptor getServiceDescriptor(@NotNull DockerNodeServiceViewContributor service) {
    return service.getViewDescriptor();
  }

  @Override
  public int compare(DockerNodeServiceViewContributor node1, DockerNodeServiceViewContributor node2) {
    // A name exists only for a non-null wrapper around a RemoteServerNode whose server has a name;
    // any other node maps to null.
    Function<DockerNodeServiceViewContributor, String> getNodeName = (node) ->
      Optional.ofNullable(node)
        .map(DockerNodeServiceViewContributor::asService)
        .map(serviceNode -> ObjectUtils.tryCast(serviceNode, ServersTreeStructure.RemoteServerNode.class))
        .map(serverNode -> serverNode.getServer().getName())
        .orElse(null);

    String name1 = getNodeName.fun(node1);
    String name2 = getNodeName.fun(node2);

    if (name1 != null && name2 != null) {
      // String.compareTo compares UTF-16 values, so the order is case-sensitive and "Zeta" sorts
      // before "alpha".
      return name1.compareTo(name2);
    }

    if (name1 == null && name2 == null) {
      return 0;
    }

    // Nameless nodes sort before named ones: null against "web" gives -1, "web" against null gives
    // 1, and two nulls compare as equal.
    return name1 == null ? -1 : 1;
  }

  /**
   * @return list of actions to be placed on Services toolbar.
   */
  private static ActionGroup getToolbarActions() {
    DefaultActionGroup group = new DefaultActionGroup();
    // The toolbar gets only the main toolbar group.
    group.add(ActionManager.getInstance().getAction(DockerToolWindowFactory.DOCKER_ACTION_GROUPS.getMainToolbarID()));
    return group;
  }

  /**
   * @return list of actions to be placed on Services popup menu.
   */
  private static ActionGroup getPopupActions() {
    DefaultActionGroup group = new DefaultActionGroup();
    group.add(ActionManager.getInstance().getAction(DockerToolWindowFactory.DOCKER_ACTION_GROUPS.getMainToolbarID()));
    // The popup holds the main toolbar group followed by the popup group, so the context menu
    // repeats the toolbar actions.
    group.add(ActionManager.getInstance().getAction(DockerToolWindowFactory.DOCKER_ACTION_GROUPS.getPopupID()));
    return group;
  }

  /**
   * Wraps one tree node as a Services view item and offers its children as nested items, so the
   * view can expand the server tree recursively.
   */
  static class DockerNodeServiceViewContributor
    implements ServiceViewProvidingContributor<DockerNodeServiceViewContributor, AbstractTreeNode> {

    private final AbstractTreeNode<?> myNode;

    DockerNodeServiceViewContributor(@NotNull AbstractTreeNode node) {
      myNode = node;
    }

    @NotNull
    @Override
    public AbstractTreeNode asService() {
      return myNode;
    }

    @NotNull
    @Override
    public ServiceViewDescriptor getViewDescriptor() {
      // A new descriptor is built on each call; it holds only the node.
      return new DockerServiceViewContributor.DockerNodeDescriptor(myNode);
    }

    @NotNull
    @Override
    public List<DockerNodeServiceViewContributor> getServices(@NotNull Project project) {
      // Each child becomes a new wrapper; grandchildren are wrapped only when this is called on
      // that child's wrapper.
      return ContainerUtil.map(myNode.getChildren(), DockerNodeServiceViewContributor::new);
    }

    @NotNull
    @Override
    public ServiceViewDescriptor getServiceDescriptor(@NotNull DockerNodeServiceViewContributor service) {
      return service.getViewDescriptor();
    }
  }

  /**
   * Adapts one tree node to the Services view, choosing each answer by the node's class and, for
   * deployment nodes, by the runtime behind it.
   */
  public static class DockerNodeDescriptor implements ServiceViewDescriptor {

    private final AbstractTreeNode<?> myNode;

    DockerNodeDescriptor(AbstractTreeNode node) {
      myNode = node;
    }

    @Nullable
    @Override
    public String getId() {
      String id = null;
      if (myNode instanceof ServersTreeStructure.RemoteServerNode) {
        ServersTreeStructure.RemoteServerNode node = (ServersTreeStructure.RemoteServerNode)myNode;
        id = node.getServer().getName();
      }
      // Checked after the server case, so a node matching both would use the deployment name.
      if (myNode instanceof DeploymentNode) {
        DeploymentNode node = (DeploymentNode)myNode;
        id = node.getDeploymentName();
      }
      // Server and deployment nodes use their name; other nodes fall back to the presentable text.
      return id != null ? id : getPresentation().getPresentableText();
    }

    @Override
    public JComponent getContentComponent() {
      // Log-providing nodes show their own component. Server nodes get content from the deployment
      // manager, and any other node shows none. The images group and networks show their details.
      if (myNode instanceof DeploymentNode node && node.getDeployment().getRuntime() instanceof DockerGroupRuntime.ImagesGroup group) {
        // The supplier builds an images-group details panel for this project, deployment and
        // group; group.getDetails decides when to call it.
        return group.getDetails(() -> new DockerImagesGroupDetails(myNode.getProject(), node.getDeployment(), group).getComponent());
      }
      if (myNode instanceof DeploymentNode node && node.getDeployment().getRuntime() instanceof DockerNetworkRuntime network) {
        return network.getDetailsProvider().getComponent();
      }
      if (myNode instanceof ServersTreeStructure.LogProvidingNode) {
        ServersTreeStructure.LogProvidingNode node = (ServersTreeStructure.LogProvidingNode)myNode;
        return node.getComponent();
      }

      if (myNode instanceof ServersTreeStructure.RemoteServerNode) {
        DockerDeploymentManager deploymentManager = DockerDeploymentManager.getInstance(myNode.getProject());
        return deploymentManager.getServerNodeContent((ServersTreeStructure.RemoteServerNode)myNode);
      }

      return null;
    }

    @Override
    public ActionGroup getToolbarActions() {
      return DockerServiceViewContributor.getToolbarActions();
    }

    @Override
    public ActionGroup getPopupActions() {
      return DockerServiceViewContributor.getPopupActions();
    }

    @NotNull
    @Override
    public ItemPresentation getPresentation() {
      return myNode.getPresentation();
    }

    @Override
    public DataProvider getDataProvider() {
      return null;
    }

    @Override
    public void onNodeSelected() { }

    @Override
    public void onNodeUnselected() { }

    @Override
    public boolean handleDoubleClick(@NotNull MouseEvent event) {
      // Double-clicking any node runs the connect-server action with the data context of the
      // clicked component; returning true marks the click as handled.
      AnAction connectAction = ActionManager.getInstance().getAction("RemoteServers.ConnectServer");
      DataContext dataContext = DataManager.getInstance().getDataContext(event.getComponent());
      AnActionEvent anActionEvent = AnActionEvent.createFromAnAction(connectAction, event, "unknown", dataContext);
      connectAction.actionPerformed(anActionEvent);
      return true;
    }

    @Nullable
    @Override
    public Navigatable getNavigatable() {
      if (!(myNode instanceof DeploymentNode)) {
        return null;
      }

      DeploymentNode node = (DeploymentNode)myNode;

      // Navigation exists only for deployment nodes with a DockerApplicationRuntime; any other
      // node returns null.
      DockerApplicationRuntime runtime = ApplicationActionUtils.getApplicationRuntime(node, DockerApplicationRuntime.class);
      if (runtime == null) {
        return null;
      }

      return runtime.computeNavigatable(myNode.getProject());
    }

    /**
     * To show delete action
     */
    @Nullable
    @Override
    public Runnable getRemover() {
      // Only deployment nodes can be deleted: image runtimes delete the image, container runtimes
      // delete the container, networks and volumes delete themselves. Any other node gets null, so
      // no delete action is shown.
      if (!(myNode instanceof DeploymentNode)) {
        return null;
      }

      DeploymentNode node = (DeploymentNode)myNode;

      // A network or volume runtime deletes itself; a network that cannot be deleted says why.
      if (node.getDeployment().getRuntime() instanceof DockerNetworkRuntime network) {
        // A failed deletion shows its error message in a dialog; returning null from exceptionally
        // completes the recovered future.
        return () -> network.deleteNetwork().exceptionally(error -> {
          Messages.showErrorDialog(error.getMessage(), DockerBundle.message("DockerNodeDescriptor.delete.error.title"));
          return null;
        });
      }
      if (node.getDeployment().getRuntime() instanceof DockerVolumeRuntimeImpl volume) {
        return volume::deleteVolume;
      }

      // Reached only when the runtime is neither a network nor a volume; a runtime that is neither
      // an image nor a container gets no delete action.
      DockerApplicationRuntime runtime = ApplicationActionUtils.getApplicationRuntime(node, DockerApplicationRuntime.class);
      if (DockerActionUtils.isImageRuntime(runtime)) {
        return runtime::deleteImage;
      }
      else if (DockerActionUtils.isContainerRuntime(runtime)) {
        return runtime::deleteContainer;
      }
      else {
        return null;
      }
    }
  }
}
