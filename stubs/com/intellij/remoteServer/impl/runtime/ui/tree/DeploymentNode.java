// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.ui.tree;

import com.intellij.remoteServer.runtime.Deployment;

public interface DeploymentNode {
  Deployment getDeployment();

  String getDeploymentName();

  boolean isDeployed();
}
