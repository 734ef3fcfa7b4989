package com.intellij.docker;

import com.intellij.docker.agent.settings.DockerEnvVarImpl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of one Docker run configuration: what the deployment source (Dockerfile, image or
 * compose files) is turned into on the engine.
 */
public class DockerDeploymentConfiguration {
  private String mySourceFilePath;
  private List<String> mySecondarySourceFiles = new ArrayList<>();
  private String myComposeProjectName;
  private List<String> myServices = new ArrayList<>();
  private String myEnvFilePath;
  private List<DockerEnvVarImpl> myEnvVars = new ArrayList<>();
  private String myContainerName;
  private boolean myBuildOnly;
  private boolean myBuildKitEnabled;
  private boolean myBuildKitEnabledForCompose;
  private DockerComposeDownOptions myComposeDownOptions = new DockerComposeDownOptions();

  public @Nullable String getSourceFilePath() {
    return mySourceFilePath;
  }

  public void setSourceFilePath(String sourceFilePath) {
    mySourceFilePath = sourceFilePath;
  }

  public @NotNull List<String> getSecondarySourceFiles() {
    return mySecondarySourceFiles;
  }

  public void setSecondarySourceFiles(@NotNull List<String> secondarySourceFiles) {
    mySecondarySourceFiles = secondarySourceFiles;
  }

  public @Nullable String getComposeProjectName() {
    return myComposeProjectName;
  }

  public void setComposeProjectName(String composeProjectName) {
    myComposeProjectName = composeProjectName;
  }

  public @NotNull List<String> getServices() {
    return myServices;
  }

  public void setServices(@NotNull List<String> services) {
    myServices = services;
  }

  public @Nullable String getEnvFilePath() {
    return myEnvFilePath;
  }

  public void setEnvFilePath(String envFilePath) {
    myEnvFilePath = envFilePath;
  }

  public @NotNull List<DockerEnvVarImpl> getEnvVars() {
    return myEnvVars;
  }

  public void setEnvVars(@NotNull List<DockerEnvVarImpl> envVars) {
    myEnvVars = envVars;
  }

  public @Nullable String getContainerName() {
    return myContainerName;
  }

  public void setContainerName(String containerName) {
    myContainerName = containerName;
  }

  public boolean isBuildOnly() {
    return myBuildOnly;
  }

  public void setBuildOnly(boolean buildOnly) {
    myBuildOnly = buildOnly;
  }

  public boolean isBuildKitEnabled() {
    return myBuildKitEnabled;
  }

  public void setBuildKitEnabled(boolean buildKitEnabled) {
    myBuildKitEnabled = buildKitEnabled;
  }

  public boolean isBuildKitEnabledForCompose() {
    return myBuildKitEnabledForCompose;
  }

  public void setBuildKitEnabledForCompose(boolean buildKitEnabledForCompose) {
    myBuildKitEnabledForCompose = buildKitEnabledForCompose;
  }

  /**
   * A copy, so that later edits of this configuration do not change a deployment already made from it.
   */
  public @NotNull DockerComposeDownOptions copyComposeDownOptions() {
    return myComposeDownOptions.copy();
  }

  public void setComposeDownOptions(@NotNull DockerComposeDownOptions composeDownOptions) {
    myComposeDownOptions = composeDownOptions;
  }
}
