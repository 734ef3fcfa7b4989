package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.util.CloudAgentDeploymentConfig;

import java.io.File;

/**
 * Agent deployment settings that also carry the full container settings of
 * DockerAgentContainerConfig.
 */
public interface DockerAgentDeploymentConfig extends CloudAgentDeploymentConfig, DockerAgentContainerConfig {
  String getImageTag();

  String getJSON();

  String sourceType();

  /**
   * The working directory of the container's command; null keeps the image's.
   */
  default String getWorkingDir() {
    return null;
  }

  /**
   * {@code docker run} options, split, applied when the container is created; null for none.
   */
  default String[] getCustomRunOptions() {
    return null;
  }

  /**
   * True: the deployment creates the container and neither starts it nor shows its log.
   */
  default boolean isCreateContainerOnly() {
    return false;
  }

  /**
   * A config that sets only what it overrides: the image is {@link #getImageName()}, else the first of
   * {@link #getImageTags()}; no JSON settings file, no Dockerfile.
   */
  class Adapter extends DockerAgentContainerConfig.Adapter implements DockerAgentDeploymentConfig {
    public String getImageName() {
      return null;
    }

    public String[] getImageTags() {
      return new String[0];
    }

    public File getCustomContextFolder() {
      return null;
    }

    @Override
    public String getImageTag() {
      String[] tags = getImageTags();
      return getImageName() != null ? getImageName() : tags != null && tags.length > 0 ? tags[0] : null;
    }

    @Override
    public String getJSON() {
      return null;
    }

    @Override
    public String sourceType() {
      return DockerAgentSourceType.IMAGE.name();
    }

    @Override
    public File getFile() {
      return null;
    }
  }
}
