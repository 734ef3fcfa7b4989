/*
 * Attaches to the selected container's console; the base class resolves the node's Docker runtime
 * and supplies a runnable that selects the "Attached console" log.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;

import org.jetbrains.annotations.NotNull;

public class Attach2ContainerAction extends ContainerLoggingActionBase {

  public Attach2ContainerAction() {
    super("Attach", "Attach to the selected container", null, "Attached console");
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, DeploymentNode node) {
    // Delegates unchanged to the base flow.
    super.doActionPerformed(content, e, node);
  }

  @Override
  protected void doActionPerformed(DockerApplicationRuntime applicationRuntime, Project project, Runnable onDone) {
    // onDone is passed on so the runtime can run it once the attach is done.
    applicationRuntime.attach(project, onDone);
  }
}
