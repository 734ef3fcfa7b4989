/*
 * Asks the container's runtime to write its inspection into a log; the base class's completion
 * runnable then selects the "Inspection" log.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.project.Project;

public class InspectContainerAction extends ContainerLoggingActionBase {
  public InspectContainerAction() {
    super("Inspect", "Inspect the selected container", null, "Inspection");
  }

  @Override
  protected void doActionPerformed(DockerApplicationRuntime applicationRuntime, Project project, Runnable onDone) {
    applicationRuntime.inspect2Log(project, onDone);
  }
}
