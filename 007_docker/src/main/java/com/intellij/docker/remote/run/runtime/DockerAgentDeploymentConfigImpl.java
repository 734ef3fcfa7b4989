/*
 * Carries the settings of a container to create from an image: the image name and the settings
 * JSON path are fixed at construction, the rest are set by chained with-calls that each return
 * this same object, and the adapter's getters report the values.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container of an image, with the settings JSON file given (or none), the env, name and command set on it.
 */
public class DockerAgentDeploymentConfigImpl extends DockerAgentDeploymentConfig.Adapter {
  private final String myImageName;
  private final String myJsonPath;
  /**
   * These stay null until their with-call runs, and their getters then return null.
   */
  private DockerEnvVar[] myEnvVars;
  private String myContainerName;
  private String[] myCommand;

  public DockerAgentDeploymentConfigImpl(@NotNull String imageName, @Nullable String jsonPath) {
    myImageName = imageName;
    myJsonPath = jsonPath;
  }

  public DockerAgentDeploymentConfigImpl withEnvs(@NotNull Map<String, String> envs) {
    // Each map entry becomes one variable, in the map's iteration order; a later call replaces the
    // whole array rather than adding to it.
    myEnvVars = envs.entrySet().stream().map(e -> new DockerEnvVarImpl(e.getKey(), e.getValue())).toArray(DockerEnvVar[]::new);
    return this;
  }

  public DockerAgentDeploymentConfigImpl withContainerName(@Nullable String containerName) {
    myContainerName = containerName;
    return this;
  }

  /**
   * Null leaves the command unset; the array is kept as passed.
   */
  public DockerAgentDeploymentConfigImpl withCommand(@Nullable String[] command) {
    myCommand = command;
    return this;
  }

  @Override
  public String getImageName() {
    return myImageName;
  }

  @Override
  public String getJSON() {
    return myJsonPath;
  }

  @Override
  public DockerEnvVar[] getEnvVars() {
    return myEnvVars;
  }

  @Override
  public String getContainerName() {
    return myContainerName;
  }

  @Override
  public String[] getCommand() {
    return myCommand;
  }
}
