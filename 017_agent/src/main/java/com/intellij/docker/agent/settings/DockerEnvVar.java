/*
 * An environment variable of a container, as a name and a value.
 */
package com.intellij.docker.agent.settings;

public interface DockerEnvVar {
  String getName();

  String getValue();
}
