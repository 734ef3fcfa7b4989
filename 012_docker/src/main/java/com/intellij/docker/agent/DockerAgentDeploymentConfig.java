package com.intellij.docker.agent;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.remoteServer.agent.util.CloudAgentDeploymentConfig;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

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
   * True: the deployment builds the image and creates no container.
   */
  default boolean isBuildImageOnly() {
    return false;
  }

  /**
   * The tags of the built image; the first is also the image of an image source.
   */
  default String[] getImageTags() {
    return new String[0];
  }

  /**
   * The build's context folder; null: the Dockerfile's folder.
   */
  default File getCustomContextFolder() {
    return null;
  }

  /**
   * The build's {@code --build-arg}s; null for none.
   */
  default DockerEnvVar[] getBuildArgs() {
    return null;
  }

  /**
   * {@code docker build} options, split; the deployment takes {@code --target}.
   */
  default String[] getCustomBuildOptions() {
    return null;
  }

  default DockerLabel[] getLabels() {
    return null;
  }

  /**
   * The user of the container's command; null keeps the image's.
   */
  default String getUser() {
    return null;
  }

  /**
   * The settings the container is created from, before the run options: the labels and the user.
   */
  default CreateContainerCmd getContainerCmdConfig() {
    CreateContainerCmdConfig cmdConfig = new CreateContainerCmdConfig();
    DockerLabel[] labels = getLabels();
    if (labels != null) {
      Map<String, String> map = new LinkedHashMap<>();
      for (DockerLabel label : labels) {
        map.put(label.getKey(), label.getValue());
      }
      cmdConfig.withLabels(map);
    }
    if (getUser() != null) {
      cmdConfig.withUser(getUser());
    }
    return cmdConfig;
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
