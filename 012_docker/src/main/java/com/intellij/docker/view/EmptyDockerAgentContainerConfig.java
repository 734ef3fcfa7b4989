/*
 * Container config that reports no settings: each array, object and string getter returns null,
 * and isPublishAllPorts returns false. Readers must treat null as absent, as the volume bindings
 * editor does.
 */
package com.intellij.docker.view;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;

public class EmptyDockerAgentContainerConfig implements DockerAgentContainerConfig {
  @Override
  public DockerPortBinding[] getPortBindings() {
    return null;
  }

  @Override
  public Boolean getPublishAllPorts() {
    // Null here means unset, while the primitive isPublishAllPorts reports false for the same
    // state.
    return null;
  }

  @Override
  public boolean isPublishAllPorts() {
    return false;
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
