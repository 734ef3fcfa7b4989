/*
 * Builds a docker-java AuthConfig from the agent's auth config, copying username, password, email,
 * and the server address as registry address.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.AuthConfig;

public class AuthConfigEx extends AuthConfig {
  public AuthConfigEx(DockerAuthConfig agentAuthConfig) {
    withUsername(agentAuthConfig.getUsername());
    withPassword(agentAuthConfig.getPassword());
    withEmail(agentAuthConfig.getEmail());
    withRegistryAddress(agentAuthConfig.getServerAddress());
  }
}
