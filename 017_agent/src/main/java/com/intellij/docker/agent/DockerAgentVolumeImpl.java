package com.intellij.docker.agent;

import com.github.dockerjava.api.command.InspectVolumeResponse;

/**
 * A volume as listed by the engine; it has no container and no image.
 */
public class DockerAgentVolumeImpl extends DockerAgentApplicationBase implements DockerAgentVolume {
  private final InspectVolumeResponse myVolume;

  public DockerAgentVolumeImpl(DockerAgentContext context, InspectVolumeResponse volume) {
    super(context);
    myVolume = volume;
  }

  @Override
  public InspectVolumeResponse getVolume() {
    return myVolume;
  }

  @Override
  public String getUniqueName() {
    return getName();
  }

  @Override
  public String getName() {
    return myVolume.getName();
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
