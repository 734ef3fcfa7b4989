package com.intellij.docker.agent;

/**
 * Outcome of re-creating a container with changed settings.
 */
public interface ContainerUpdateResult {
  String getImageId();

  String getCreatedContainerId();

  DockerAgentApplication getCreatedAgentApplication();

  String getRemovedContainerId();
}
