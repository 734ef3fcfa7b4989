/*
 * Stops the container behind a selected deployment node, and is enabled only while that
 * deployment's status is DEPLOYED.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.icons.AllIcons;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

public class StopContainerAction extends ContainerActionBase {
  public StopContainerAction() {
    super(
      "Stop container",
      "Stop the selected container",
      AllIcons.Actions.Suspend);
  }

  @Override
  protected void doActionPerformed(DeploymentNode node) {
    // When getApplicationRuntime returns null, the cast passes null through and the stop is
    // skipped.
    DockerApplicationRuntime deployment = (DockerApplicationRuntime)getApplicationRuntime(node);
    if (deployment != null) {
      deployment.stopContainer();
    }
  }

  @Override
  protected boolean isEnabled4(DeploymentNode node) {
    Deployment deployment = getDeployment(node);
    // Stopped or otherwise inactive deployments disable the action, so stop is never requested
    // twice from the tree.
    return deployment.getStatus() == DeploymentStatus.DEPLOYED;
  }
}
