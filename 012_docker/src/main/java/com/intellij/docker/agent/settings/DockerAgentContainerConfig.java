package com.intellij.docker.agent.settings;

import com.intellij.docker.view.EmptyDockerAgentContainerConfig;

import org.jetbrains.annotations.Nullable;

public interface DockerAgentContainerConfig {
  @Nullable
  DockerPortBinding[] getPortBindings();

  /**
   * Nullable wrapper form of the flag; isPublishAllPorts below returns a primitive and cannot
   * report null.
   */
  @Nullable
  Boolean getPublishAllPorts();

  boolean isPublishAllPorts();

  @Nullable
  DockerLink[] getLinks();

  @Nullable
  DockerVolumeBinding[] getVolumeBindings();

  @Nullable
  DockerEnvVar[] getEnvVars();

  @Nullable
  String[] getEntrypoint();

  @Nullable
  String[] getCommand();

  @Nullable
  String getContainerName();

  /**
   * Has no settings of its own (the empty config of the view package); subclasses override only
   * the part they carry.
   */
  class Adapter extends EmptyDockerAgentContainerConfig {
  }
}
