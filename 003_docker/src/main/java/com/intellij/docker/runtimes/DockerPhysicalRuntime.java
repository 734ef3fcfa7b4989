package com.intellij.docker.runtimes;

import com.intellij.docker.agent.DockerAgentApplication;

/**
 * A runtime that stands for a real object of the engine: a container, an image, a network.
 */
public interface DockerPhysicalRuntime<T extends DockerAgentApplication> {
  T getAgentApplication();
}
