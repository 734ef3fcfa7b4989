/*
 * Read-only view of a volume mount: container path, host path and read-only flag.
 */
package com.intellij.docker.agent.settings;

public interface DockerVolumeBinding {
  String getContainerPath();

  String getHostPath();

  boolean isReadOnly();
}
