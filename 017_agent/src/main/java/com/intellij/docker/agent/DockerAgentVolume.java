package com.intellij.docker.agent;

import com.github.dockerjava.api.command.InspectVolumeResponse;

/**
 * A volume of the engine.
 */
public interface DockerAgentVolume extends DockerAgentApplication {
  InspectVolumeResponse getVolume();
}
