// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.ui.tree;

import com.intellij.remoteServer.runtime.Deployment;

public interface DeploymentNode {
  Deployment getDeployment();

  /** The node's value: its deployment. */
  Object getValue();

  String getDeploymentName();

  boolean isDeployed();

  ServersTreeStructure.RemoteServerNode getServerNode();
}
