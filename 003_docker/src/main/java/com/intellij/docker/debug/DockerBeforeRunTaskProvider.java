package com.intellij.docker.debug;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the Docker before-run tasks of the project's run configurations.
 */
@Service(Service.Level.PROJECT)
public final class DockerBeforeRunTaskProvider {
  public static @NotNull DockerBeforeRunTaskProvider getInstance(@NotNull Project project) {
    return project.getService(DockerBeforeRunTaskProvider.class);
  }

  /**
   * A new task for the run configuration, with no target yet.
   */
  public @NotNull DockerBeforeRunTask createTask(@NotNull RunConfiguration runConfiguration) {
    return new DockerBeforeRunTask();
  }
}
