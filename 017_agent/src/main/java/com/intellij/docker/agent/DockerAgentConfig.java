package com.intellij.docker.agent;

/**
 * Where the agent connects: the engine URL (unix://, tcp://, http:// or https://) and the TLS
 * certificates folder, or null.
 */
public interface DockerAgentConfig {
  String getApiUrl();

  String getCertificatesPath();
}
