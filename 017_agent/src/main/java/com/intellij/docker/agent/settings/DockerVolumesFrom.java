package com.intellij.docker.agent.settings;

/**
 * A container whose volumes another container mounts.
 */
public interface DockerVolumesFrom {
  String getContainerId();

  boolean isReadOnly();
}
