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

  /**
   * A config with nothing set; subclasses answer what they set.
   */
  class Adapter implements DockerAgentContainerConfig {
    @Override
    public @Nullable DockerPortBinding[] getPortBindings() {
      return null;
    }

    @Override
    public @Nullable Boolean getPublishAllPorts() {
      return null;
    }

    @Override
    public boolean isPublishAllPorts() {
      return false;
    }

    @Override
    public @Nullable DockerLink[] getLinks() {
      return null;
    }

    @Override
    public @Nullable DockerVolumeBinding[] getVolumeBindings() {
      return null;
    }

    @Override
    public @Nullable DockerEnvVar[] getEnvVars() {
      return null;
    }

    @Override
    public @Nullable String[] getEntrypoint() {
      return null;
    }

    @Override
    public @Nullable String[] getCommand() {
      return null;
    }

    @Override
    public @Nullable String getContainerName() {
      return null;
    }
  }
}
