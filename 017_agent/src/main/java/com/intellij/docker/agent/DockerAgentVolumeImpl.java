package com.intellij.docker.agent;

import com.github.dockerjava.api.command.InspectVolumeResponse;

/**
 * A volume as listed by the engine; it has no container and no image.
 */
public class DockerAgentVolumeImpl extends DockerAgentEngineObjectBase implements DockerAgentVolume {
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
}
