package com.intellij.docker.runtimes;

import org.jetbrains.annotations.NotNull;

/**
 * A runtime that other runtimes of the tree lie under.
 */
public interface DockerParentRuntime {
  void childAdded(@NotNull DockerRuntimeBase child);

  void childRemoved(@NotNull DockerRuntimeBase child);

  @NotNull DockerRuntimeBase asDockerRuntime();
}
