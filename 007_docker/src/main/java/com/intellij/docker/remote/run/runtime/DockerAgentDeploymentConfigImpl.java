package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * What the agent deploys: an image built from a Dockerfile (with a file) or an existing image (by
 * tag), run as a container of the given name and environment.
 */
public class DockerAgentDeploymentConfigImpl extends DockerAgentContainerConfig.Adapter implements DockerAgentDeploymentConfig {
  private final @Nullable String myImageTag;
  private final @Nullable File myFile;
  private @Nullable String myContainerName;
  private @Nullable DockerEnvVar[] myEnvVars;

  public DockerAgentDeploymentConfigImpl(@Nullable String imageTag, @Nullable File file) {
    myImageTag = imageTag;
    myFile = file;
  }

  public DockerAgentDeploymentConfigImpl withContainerName(@Nullable String containerName) {
    myContainerName = containerName;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withEnvs(@Nullable DockerEnvVar[] envVars) {
    myEnvVars = envVars;
    return this;
  }

  @Override
  public @Nullable String getImageTag() {
    return myImageTag;
  }

  @Override
  public @Nullable File getFile() {
    return myFile;
  }

  @Override
  public @Nullable String getJSON() {
    return null;
  }

  @Override
  public String sourceType() {
    return (myFile != null ? DockerAgentSourceType.FILE : DockerAgentSourceType.IMAGE).name();
  }

  @Override
  public @Nullable String getContainerName() {
    return myContainerName;
  }

  @Override
  public @Nullable DockerEnvVar[] getEnvVars() {
    return myEnvVars;
  }
}
