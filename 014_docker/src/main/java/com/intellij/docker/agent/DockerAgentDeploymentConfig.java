/*
 * Docker-specific deployment settings: image tag, container name, JSON text, and whether the
 * source is an image rather than a file.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.util.CloudAgentDeploymentConfig;

public interface DockerAgentDeploymentConfig extends CloudAgentDeploymentConfig {
  String getImageTag();

  String getContainerName();

  String getJSON();

  boolean isImageNotFileSource();
}
