package com.intellij.docker;

import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.ide.browsers.StartBrowserSettings;
import com.intellij.openapi.util.io.FileUtil;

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
  private String myImageTag;
  private String myEntrypoint;
  private String myCommand;
  private List<DockerPortBindingImpl> myPortBindings = new ArrayList<>();
  private boolean myPublishAllPorts;
  private List<DockerLinkImpl> myLinks = new ArrayList<>();
  private List<DockerVolumeBindingImpl> myVolumeBindings = new ArrayList<>();
  private String myJSONFilePath;
  private StartBrowserSettings myStartBrowserSettings = new StartBrowserSettings();
  private Integer myDebugPort;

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

  public @Nullable String getImageTag() {
    return myImageTag;
  }

  public void setImageTag(String imageTag) {
    myImageTag = imageTag;
  }

  public @Nullable String getEntrypoint() {
    return myEntrypoint;
  }

  public void setEntrypoint(String entrypoint) {
    myEntrypoint = entrypoint;
  }

  public @Nullable String getCommand() {
    return myCommand;
  }

  public void setCommand(String command) {
    myCommand = command;
  }

  public @NotNull List<DockerPortBindingImpl> getPortBindings() {
    return myPortBindings;
  }

  public void setPortBindings(@NotNull List<DockerPortBindingImpl> portBindings) {
    myPortBindings = portBindings;
  }

  public boolean isPublishAllPorts() {
    return myPublishAllPorts;
  }

  public void setPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
  }

  public @NotNull List<DockerLinkImpl> getLinks() {
    return myLinks;
  }

  public void setLinks(@NotNull List<DockerLinkImpl> links) {
    myLinks = links;
  }

  public @NotNull List<DockerVolumeBindingImpl> getVolumeBindings() {
    return myVolumeBindings;
  }

  public void setVolumeBindings(@NotNull List<DockerVolumeBindingImpl> volumeBindings) {
    myVolumeBindings = volumeBindings;
  }

  public void setJSONFilePath(String JSONFilePath) {
    myJSONFilePath = JSONFilePath;
  }

  /**
   * The container settings file (docker-java's create-container JSON), in the form of this system.
   */
  public @Nullable String getSystemDependentJSONFilePath() {
    return myJSONFilePath == null ? null : FileUtil.toSystemDependentName(myJSONFilePath);
  }

  public @NotNull StartBrowserSettings getStartBrowserSettings() {
    return myStartBrowserSettings;
  }

  public @Nullable Integer getDebugPort() {
    return myDebugPort;
  }

  public void setDebugPort(Integer debugPort) {
    myDebugPort = debugPort;
  }
}
