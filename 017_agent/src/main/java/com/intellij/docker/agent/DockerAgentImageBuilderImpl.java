/*
 * Keeps the given client; the DockerImageBuilder interface it implements declares no methods.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.DockerClient;

public class DockerAgentImageBuilderImpl implements DockerImageBuilder {
  private final DockerClient myClient;

  public DockerAgentImageBuilderImpl(DockerClient client) {
    myClient = client;
  }
}
