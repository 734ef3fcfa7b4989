package com.intellij.docker.agent;

/**
 * Where the agent connects: the engine URL (unix://, tcp://, http:// or https://) and the TLS
 * certificates folder, or null. With isDoNotConnect the agent reaches no engine; it only parses
 * options.
 */
public interface DockerAgentConfig {
  String getApiUrl();

  String getCertificatesPath();

  default boolean isDoNotConnect() {
    return false;
  }
}
