// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.services;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeActions;

public final class ServiceViewActionUtils {
  /** The one selected service of the Services view, if it is of that class (a deployment node stands for its runtime). */
  public static <T> T getTarget(AnActionEvent e, Class<T> clazz) {
    Object[] items = e.getData(ServersTreeActions.SELECTED_ITEMS);
    if (items == null || items.length != 1) return null;
    Object item = items[0] instanceof DeploymentNode node && node.getDeployment() != null ? node.getDeployment().getRuntime() : items[0];
    return clazz.isInstance(item) ? clazz.cast(item) : null;
  }
}
