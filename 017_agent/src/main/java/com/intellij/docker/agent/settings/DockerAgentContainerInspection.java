package com.intellij.docker.agent.settings;

import com.github.dockerjava.api.model.HostConfig;

/**
 * The settings of an existing container together with its labels and run state.
 */
public interface DockerAgentContainerInspection extends DockerAgentContainerConfig {
  DockerLabel[] getLabels();

  boolean isRunning();

  HostConfig getHostConfig();
}
