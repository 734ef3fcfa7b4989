/*
 * An inspection result built from the container's create-command settings, its state and its host
 * config. The base config reads the settings, while labels and the running state are computed once
 * here.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.HostConfig;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerLabelImpl;

import java.util.Map;

public class DockerAgentContainerInspectionImpl extends DockerAgentContainerConfigImpl implements DockerAgentContainerInspection {
  private final DockerLabel[] myLabels;
  private final boolean myRunning;
  private final HostConfig myHostConfig;

  public DockerAgentContainerInspectionImpl(CreateContainerCmdConfig cmdConfig, InspectContainerResponse.ContainerState state, HostConfig hostConfig) {
    super(cmdConfig);
    Map<String, String> labels = cmdConfig.getLabels();
    // Each label entry becomes a DockerLabelImpl; a null label map yields an empty array, never
    // null.
    myLabels = labels == null
               ? new DockerLabel[0]
               : labels.entrySet().stream().map(e -> new DockerLabelImpl(e.getKey(), e.getValue())).toArray(DockerLabel[]::new);
    // A missing state or a null running flag counts as not running.
    myRunning = state != null && Boolean.TRUE.equals(state.getRunning());
    myHostConfig = hostConfig;
  }

  @Override
  public DockerLabel[] getLabels() {
    return myLabels;
  }

  @Override
  public boolean isRunning() {
    return myRunning;
  }

  @Override
  public HostConfig getHostConfig() {
    return myHostConfig;
  }
}
