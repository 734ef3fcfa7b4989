package com.intellij.docker.agent.settings;

/**
 * The settings of an existing container together with its labels and run state.
 */
public interface DockerAgentContainerInspection extends DockerAgentContainerConfig {
  DockerLabel[] getLabels();

  boolean isRunning();
}
