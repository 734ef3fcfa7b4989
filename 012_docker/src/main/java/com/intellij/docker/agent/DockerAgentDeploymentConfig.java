package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.util.CloudAgentDeploymentConfig;

/**
 * Agent deployment settings that also carry the full container settings of
 * DockerAgentContainerConfig.
 */
public interface DockerAgentDeploymentConfig extends CloudAgentDeploymentConfig, DockerAgentContainerConfig {
  String getImageTag();

  String getJSON();

  String sourceType();
}
