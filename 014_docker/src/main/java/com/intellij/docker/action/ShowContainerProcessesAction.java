/*
 * Asks the container's runtime for its process list; the base class's completion runnable then
 * selects the "Processes" log.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.project.Project;

public class ShowContainerProcessesAction extends ContainerLoggingActionBase {
  public ShowContainerProcessesAction() {
    super("Show processes", "Show processes list of the selected container", null, "Processes");
  }

  @Override
  protected void doActionPerformed(DockerApplicationRuntime applicationRuntime, Project project, Runnable onDone) {
    applicationRuntime.showProcesses(project, onDone);
  }
}
