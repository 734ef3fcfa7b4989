package com.intellij.docker;

import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.openapi.project.Project;

/**
 * Host paths of a project as the engine on this machine sees them: the same paths.
 */
public class DockerAgentPathMapperImpl implements DockerAgentPathMapper {
  public DockerAgentPathMapperImpl(Project project) {
  }

  @Override
  public String expandPath(String path) {
    return path;
  }

  @Override
  public String collapsePath(String path) {
    return path;
  }
}
