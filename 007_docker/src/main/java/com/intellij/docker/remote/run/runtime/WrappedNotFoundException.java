package com.intellij.docker.remote.run.runtime;

import com.intellij.remoteServer.util.ServerRuntimeException;

/**
 * The engine found no such image (or container) for an agent task.
 */
public class WrappedNotFoundException extends ServerRuntimeException {
  public WrappedNotFoundException(ServerRuntimeException cause) {
    super(cause.getMessage());
  }
}
