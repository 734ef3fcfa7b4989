package com.intellij.docker.compose.configuration.beans.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One service of a compose project; of its keys only the environment is held.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerComposeService {
  private DockerComposeEnvironment environment;

  public DockerComposeEnvironment getEnvironment() {
    return environment;
  }
}
