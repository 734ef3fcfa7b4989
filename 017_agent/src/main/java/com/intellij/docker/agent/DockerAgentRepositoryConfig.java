/*
 * Repository names, tag and credentials for reaching one image repository.
 */
package com.intellij.docker.agent;

public interface DockerAgentRepositoryConfig {
  String getQualifiedRepository();

  String getTag();

  String getQualifiedTag();

  DockerAuthConfig getAuthConfig();
}
