package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.util.ApplicationActionBase;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A servers-tree action on Docker deployment nodes whose runtime is a {@link DockerApplicationRuntime}: a container
 * or an image. Subclasses act on one node in {@link #doActionPerformed(DeploymentNode)}; the selection is walked by
 * the host, one node at a time.
 */
public abstract class DockerDeploymentActionBase extends ApplicationActionBase<DockerApplicationRuntime> {
  protected DockerDeploymentActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected Class<DockerApplicationRuntime> getApplicationRuntimeClass() {
    return DockerApplicationRuntime.class;
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, DeploymentNode node) {
    doActionPerformed(node);
  }

  /** The work on one node; does nothing unless overridden. */
  protected void doActionPerformed(DeploymentNode node) {
  }

  protected Deployment getDeployment(DeploymentNode node) {
    return node.getDeployment();
  }

  /** The connection of the node's server, or null for a node that is not of the servers tree. */
  @Nullable
  protected ServerConnection<?> getConnection(DeploymentNode node) {
    return node instanceof ServersTreeStructure.DeploymentNodeImpl ? ((ServersTreeStructure.DeploymentNodeImpl)node).getConnection() : null;
  }
}
