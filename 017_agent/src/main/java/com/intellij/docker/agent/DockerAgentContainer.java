package com.intellij.docker.agent;

import com.github.dockerjava.api.model.Container;

/**
 * A container of the engine as it was listed.
 */
public interface DockerAgentContainer extends DockerAgentApplication {
  Container getContainer();
}
