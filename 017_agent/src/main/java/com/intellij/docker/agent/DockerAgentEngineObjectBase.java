package com.intellij.docker.agent;

/**
 * An object of the engine that is no container (an image, a network, a volume): it has no container
 * status or names; an image gives its own image members.
 */
public abstract class DockerAgentEngineObjectBase extends DockerAgentApplicationBase {
  protected DockerAgentEngineObjectBase(DockerAgentContext context) {
    super(context);
  }

  @Override
  public String getAgentApplicationStatus() {
    return null;
  }

  @Override
  public String getContainerStatus() {
    return null;
  }

  @Override
  public String getContainerName() {
    return null;
  }

  @Override
  public String[] getContainerNames() {
    return null;
  }

  @Override
  public String getImageId() {
    return null;
  }

  @Override
  public String[] getImageRepoTags() {
    return null;
  }

  @Override
  public String getImageParentId() {
    return null;
  }
}
