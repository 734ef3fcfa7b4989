package com.intellij.docker.cli;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.runtime.RemoteOperationCallback;

import org.jetbrains.annotations.NotNull;

/**
 * Gets the container settings parsed from docker run options, or the parser's error.
 */
public interface DockerParseCliCallback extends RemoteOperationCallback {
  void succeeded(@NotNull DockerAgentContainerConfig containerConfig);
}
