/*
 * Rewrites the host path of each bind through the path mapper, in either direction, and keeps
 * every other bind setting. Both directions share one loop and differ only in the mapping they
 * pass to it.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.Bind;

import java.util.function.UnaryOperator;

/**
 * Rewrites the host paths of binds through the path mapper.
 */
public class VolumeMapper {
  private final DockerAgentPathMapper myPathMapper;

  public VolumeMapper(DockerAgentPathMapper pathMapper) {
    myPathMapper = pathMapper;
  }

  public Bind[] expandPath(Bind[] binds) {
    return mapPaths(binds, myPathMapper::expandPath);
  }

  public Bind[] collapsePath(Bind[] binds) {
    return mapPaths(binds, myPathMapper::collapsePath);
  }

  /**
   * A null array gives null. Otherwise a new array of the same length is returned, holding new
   * Bind objects, so the array passed in is left unchanged.
   */
  private static Bind[] mapPaths(Bind[] binds, UnaryOperator<String> mapping) {
    if (binds == null) {
      return null;
    }
    Bind[] result = new Bind[binds.length];
    for (int i = 0; i < binds.length; i++) {
      Bind bind = binds[i];
      // Only the path goes through the mapping. Volume, access mode, SELinux mode, no-copy and
      // propagation are copied as they are.
      result[i] = new Bind(mapping.apply(bind.getPath()), bind.getVolume(), bind.getAccessMode(), bind.getSecMode(),
                           bind.getNoCopy(), bind.getPropagationMode());
    }
    return result;
  }
}
