package com.intellij.docker.agent;

import com.github.dockerjava.api.model.ContainerNetwork;
import com.github.dockerjava.api.model.Network;

/**
 * A network of the engine. Failures go to the agent's error handler; the calls then answer null
 * or false.
 */
public interface DockerAgentNetwork extends DockerAgentApplication {
  Network getNetwork();

  Network reinspect();

  boolean connectContainer(String containerId, ContainerNetwork config);

  boolean disconnectContainer(String containerId);

  void deleteNetwork();
}
