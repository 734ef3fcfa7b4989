// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;

public final class ApplicationActionUtils {
  public static <T> T getApplicationRuntime(DeploymentNode node, Class<T> runtimeClass) {
    if (node == null) return null;
    DeploymentRuntime runtime = node.getDeployment().getRuntime();
    return runtimeClass.isInstance(runtime) ? runtimeClass.cast(runtime) : null;
  }
}
