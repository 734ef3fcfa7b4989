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
   * Has no settings of its own: every getter returns null, and isPublishAllPorts follows
   * getPublishAllPorts. Subclasses override only the part they carry.
   */
  class Adapter implements DockerAgentContainerConfig {
    @Override
    public DockerPortBinding[] getPortBindings() {
      return null;
    }

    @Override
    public Boolean getPublishAllPorts() {
      return null;
    }

    @Override
    public boolean isPublishAllPorts() {
      return Boolean.TRUE.equals(getPublishAllPorts());
    }

    @Override
    public DockerLink[] getLinks() {
      return null;
    }

    @Override
    public DockerVolumeBinding[] getVolumeBindings() {
      return null;
    }

    @Override
    public DockerEnvVar[] getEnvVars() {
      return null;
    }

    @Override
    public String[] getEntrypoint() {
      return null;
    }

    @Override
    public String[] getCommand() {
      return null;
    }

    @Override
    public String getContainerName() {
      return null;
    }
  }
}
