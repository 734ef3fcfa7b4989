package com.intellij.docker.runtimes;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A runtime that other runtimes of the tree lie under.
 */
public interface DockerParentRuntime {
  /**
   * The runtimes set under this one, in the order they came.
   */
  @NotNull List<DockerRuntimeBase> getChildRuntimes();

  default void childAdded(@NotNull DockerRuntimeBase child) {
    getChildRuntimes().add(child);
  }

  default void childRemoved(@NotNull DockerRuntimeBase child) {
    getChildRuntimes().remove(child);
  }

  @NotNull DockerRuntimeBase asDockerRuntime();
}
