package com.intellij.docker.agent;

import com.github.dockerjava.api.model.Container;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;

import org.jetbrains.annotations.Nullable;

/**
 * A container of the engine as it was listed.
 */
public interface DockerAgentContainer extends DockerAgentApplication {
  Container getContainer();

  /**
   * The container as last inspected, inspected on the first read and again after a start; null
   * when it could not be inspected.
   */
  @Nullable DockerAgentContainerInspection getInfo();

  default String getPresentableName() {
    return getContainerName();
  }
}
