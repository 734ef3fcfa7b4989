/*
 * A link to another container, as that container's name and the alias it is reached by.
 */
package com.intellij.docker.agent.settings;

public interface DockerLink {
  String getName();

  String getAlias();
}
