/*
 * Restricts image actions to nodes that pass the base visibility check and whose Docker runtime
 * has no container id.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;

import javax.swing.Icon;

public abstract class ImageActionBase extends DockerDeploymentActionBase {
  protected ImageActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected boolean isVisible4(DeploymentNode node) {
    // && short-circuits, so the runtime's container id is read only after the base check passes.
    return super.isVisible4(node) && ((DockerApplicationRuntime)getApplicationRuntime(node)).getContainerId() == null;
  }
}
