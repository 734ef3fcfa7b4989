package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;

import javax.swing.Icon;

/**
 * A servers-tree action on container nodes: Docker deployments whose runtime has a container id (image nodes
 * have none).
 */
public abstract class ContainerActionBase extends DockerDeploymentActionBase {
  protected ContainerActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected boolean isVisible4(DeploymentNode node) {
    if (!super.isVisible4(node)) return false;
    DockerApplicationRuntime runtime = getApplicationRuntime(node);
    return runtime.getContainerId() != null;
  }
}
