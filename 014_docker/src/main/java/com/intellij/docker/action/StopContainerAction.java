/*
 * Stops the container behind the selected deployment node through its DockerApplicationRuntime,
 * and enables the action for every status except NOT_DEPLOYED.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.icons.AllIcons;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

public class StopContainerAction extends ContainerActionBase {
  public StopContainerAction() {
    super("Stop container", "Stop the selected container", AllIcons.Actions.Suspend);
  }

  @Override
  protected void doActionPerformed(DeploymentNode node) {
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    // A null runtime turns the action into a no-op.
    if (applicationRuntime != null) {
      applicationRuntime.stopContainer();
    }
  }

  @Override
  protected boolean isEnabled4(DeploymentNode node) {
    // DEPLOYED and any other status that is not NOT_DEPLOYED enable Stop, so Start and Stop can
    // both be enabled at once.
    return ((DockerApplicationRuntime)getApplicationRuntime(node)).getStatus() != DeploymentStatus.NOT_DEPLOYED;
  }
}
