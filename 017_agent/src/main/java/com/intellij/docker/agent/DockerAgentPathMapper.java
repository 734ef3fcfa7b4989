package com.intellij.docker.agent;

/**
 * Maps host paths between the IDE's form and the engine's form.
 */
public interface DockerAgentPathMapper {
  String expandPath(String path);

  String collapsePath(String path);
}
