package com.intellij.docker.agent.settings;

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


}
