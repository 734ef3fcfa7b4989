/*
 * Read-only view of one port binding: host address, host port, container port and protocol.
 */
package com.intellij.docker.agent.settings;

public interface DockerPortBinding {
  String getHostIp();

  Integer getHostPort();

  int getContainerPort();

  String getProtocol();
}
