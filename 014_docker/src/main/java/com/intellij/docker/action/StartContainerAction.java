/*
 * Starts the container behind the selected deployment node. It casts the node's application
 * runtime to DockerApplicationRuntime and calls startContainer, and it offers the action only
 * while that runtime's status is not DEPLOYED.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.icons.AllIcons;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

public class StartContainerAction extends ContainerActionBase {

  public StartContainerAction() {
    super("Start container", "Start the selected container", AllIcons.Actions.Execute);
  }

  @Override
  protected void doActionPerformed(DeploymentNode node) {
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    // When getApplicationRuntime yields null, the click does nothing.
    if (applicationRuntime != null) {
      applicationRuntime.startContainer();
    }
  }

  @Override
  protected boolean isEnabled4(DeploymentNode node) {
    // Any status other than DEPLOYED enables the action. StopContainerAction uses the opposite
    // test, NOT_DEPLOYED, so an in-between status can enable both actions.
    return ((DockerApplicationRuntime)getApplicationRuntime(node)).getStatus()
      != DeploymentStatus.DEPLOYED;
  }
}
