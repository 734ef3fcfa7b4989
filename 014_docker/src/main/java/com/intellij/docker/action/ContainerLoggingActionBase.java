/*
 * Shared flow for container actions whose output goes to a named log. It resolves the node's
 * Docker application runtime, then hands the subclass that runtime, the project and a runnable
 * that selects the log named at construction.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.util.ApplicationActionBase;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class ContainerLoggingActionBase extends ContainerActionBase {
  /**
   * Name of the log the completion runnable selects, for example "Processes" for the process list
   * action.
   */
  private final String myLogName;

  protected ContainerLoggingActionBase(String text, String description, Icon icon, String logName) {
    super(text, description, icon);
    myLogName = logName;
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, DeploymentNode node) {
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    // A node without an application runtime is ignored and nothing is shown.
    if (applicationRuntime == null) {
      return;
    }
    doActionPerformed(applicationRuntime, e.getProject(), new ApplicationActionBase.SelectLogRunnable(this, content, node, myLogName));
  }

  /**
   * Subclasses start their runtime operation and get onDone to run when their output is ready to
   * show.
   */
  protected abstract void doActionPerformed(DockerApplicationRuntime applicationRuntime, Project project, Runnable onDone);
}
