/*
 * Attaches a console to a running container from the servers tool window. The tool-window entry
 * point defers to the logging base class. The runtime overload hands the attach to
 * DockerApplicationRuntime.attach. Enablement requires a DEPLOYED deployment and a live
 * connection, and rejects the action while an attached console handler is still open.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

import org.jetbrains.annotations.NotNull;

public class Attach2ContainerAction extends ContainerLoggingActionBase {

  public Attach2ContainerAction() {
    // The fourth argument repeats the "Attached Console" literal that isEnabled4 compares handler
    // names against, so keep the two equal.
    super("Attach",
          "Attach to the selected container",
          null,
          "Attached Console");
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content,
                                   AnActionEvent e,
                                   DeploymentNode node) {
    super.doActionPerformed(content, e, node);
  }

  @Override
  protected void doActionPerformed(DockerApplicationRuntime deployment, Project project, Runnable onFullyConnected) {
    // The completion callback is handed through unchanged; attach decides when it runs.
    deployment.attach(project, onFullyConnected);
  }

  @Override
  protected boolean isEnabled4(DeploymentNode node) {
    Deployment deployment = (Deployment)node.getValue();
    // Only DEPLOYED containers can be attached to; any other status disables the action before the
    // connection is consulted.
    if (deployment.getStatus() != DeploymentStatus.DEPLOYED) return false;
    ServerConnection<?> connection = getConnection(node);
    if (connection == null) return false;
    DeploymentLogManagerImpl logManager = (DeploymentLogManagerImpl)((ServerConnection)connection).getLogManager(((AbstractTreeNode<?>)node).getProject(), deployment);
    // With no log manager there can be no attached console handler, so attaching is allowed.
    if (logManager == null) return true;

    for (LoggingHandlerBase handler : logManager.getAdditionalLoggingHandlers()) {
      // an open attached console disables the attach action
      if (StringUtil.equals("Attached Console", handler.getPresentableName()) && !handler.isClosed()) return false;
    }

    return true;
  }
}
