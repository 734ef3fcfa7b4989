// Stand-in of the host IDE's API (not the IDE itself): a servers-tree action on the runtime of a deployment node.
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;

import javax.swing.Icon;

public abstract class ApplicationActionBase<T extends CloudApplicationRuntime> extends ServersTreeAction<DeploymentNode> {
  protected ApplicationActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected Class<DeploymentNode> getTargetNodeClass() {
    return DeploymentNode.class;
  }

  protected abstract Class<T> getApplicationRuntimeClass();

  /** The node's runtime when it is of this action's runtime class, else null. */
  protected T getApplicationRuntime(DeploymentNode node) {
    Deployment deployment = node.getDeployment();
    DeploymentRuntime runtime = deployment == null ? null : deployment.getRuntime();
    return getApplicationRuntimeClass().isInstance(runtime) ? getApplicationRuntimeClass().cast(runtime) : null;
  }

  @Override
  protected boolean isVisible4(DeploymentNode node) {
    return getApplicationRuntime(node) != null;
  }

  /** Selects the node's log of the given name once the task is over. */
  public static class SelectLogRunnable implements Runnable {
    private final ServersToolWindowContent myContent;
    private final DeploymentNode myNode;
    private final String myLogName;

    public SelectLogRunnable(ServersTreeAction<?> action, ServersToolWindowContent content, DeploymentNode node, String logName) {
      myContent = content;
      myNode = node;
      myLogName = logName;
    }

    @Override
    public void run() {
      if (myContent != null) myContent.select(myNode, myLogName);
    }
  }
}
