package com.intellij.docker.agent;

import com.github.dockerjava.api.model.Bind;

/**
 * Rewrites the host paths of binds through the path mapper.
 */
public class VolumeMapper {
  private final DockerAgentPathMapper myPathMapper;

  public VolumeMapper(DockerAgentPathMapper pathMapper) {
    myPathMapper = pathMapper;
  }

  public Bind[] expandPath(Bind[] binds) {
    if (binds == null) {
      return null;
    }
    Bind[] result = new Bind[binds.length];
    for (int i = 0; i < binds.length; i++) {
      Bind bind = binds[i];
      result[i] = new Bind(myPathMapper.expandPath(bind.getPath()), bind.getVolume(), bind.getAccessMode(), bind.getSecMode(),
                           bind.getNoCopy(), bind.getPropagationMode());
    }
    return result;
  }
}
