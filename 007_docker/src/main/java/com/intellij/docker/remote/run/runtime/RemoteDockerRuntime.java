package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaches a Docker server from outside its connection's tree, for a project: what the Docker
 * tools run for that project talk to.
 */
public class RemoteDockerRuntime {
  private final @NotNull DockerCloudConfiguration myConfiguration;
  private final @Nullable Project myProject;

  private RemoteDockerRuntime(@NotNull DockerCloudConfiguration configuration, @Nullable Project project) {
    myConfiguration = configuration;
    myProject = project;
  }

  public static @NotNull RemoteDockerRuntime create(@NotNull DockerCloudConfiguration configuration, @Nullable Project project) {
    return new RemoteDockerRuntime(configuration, project);
  }

  public @NotNull DockerCloudConfiguration getConfiguration() {
    return myConfiguration;
  }
}
