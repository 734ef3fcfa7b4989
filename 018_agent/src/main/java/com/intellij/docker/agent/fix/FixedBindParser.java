package com.intellij.docker.agent.fix;

import com.github.dockerjava.api.model.AccessMode;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.PropagationMode;
import com.github.dockerjava.api.model.SELContext;
import com.github.dockerjava.api.model.Volume;

/**
 * Reads a bind as the docker CLI does: host:container[:mode], the mode a comma-separated list of ro/rw, z/Z, nocopy,
 * a mount propagation and a consistency (which the engine ignores on Linux). docker-java's Bind.parse drops the
 * recursive propagations and any mode it does not know.
 */
public final class FixedBindParser {
  public static Bind parse(String spec) {
    String[] parts = spec.split(":(?!\\\\)");
    if (parts.length != 2 && parts.length != 3) {
      throw new IllegalArgumentException("invalid volume specification: '" + spec + "'");
    }
    AccessMode accessMode = AccessMode.DEFAULT;
    SELContext secMode = SELContext.DEFAULT;
    Boolean noCopy = null;
    PropagationMode propagationMode = PropagationMode.DEFAULT_MODE;
    for (String mode : parts.length == 3 ? parts[2].split(",") : new String[0]) {
      switch (mode) {
        case "ro", "rw" -> accessMode = AccessMode.valueOf(mode);
        case "z", "Z" -> secMode = SELContext.fromString(mode);
        case "nocopy" -> noCopy = true;
        case "shared", "rshared", "slave", "rslave", "private", "rprivate" -> propagationMode = PropagationMode.fromString(mode);
        case "consistent", "cached", "delegated" -> { }
        default -> throw new IllegalArgumentException("invalid mode: " + mode + " in volume specification '" + spec + "'");
      }
    }
    return new Bind(parts[0], new Volume(parts[1]), accessMode, secMode, noCopy, propagationMode);
  }
}
