/*
 * Executor for ResizeContainerCmd. It reuses docker-java's container resize executor unchanged,
 * adding only the marker interface that ResizeContainerCmdImpl's constructor requires.
 */
package com.intellij.docker.agent.tty;

import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.WebTarget;

public class ResizeContainerCmdExec extends com.github.dockerjava.core.exec.ResizeContainerCmdExec implements ResizeContainerCmd.Exec {
  public ResizeContainerCmdExec(WebTarget baseResource, DockerClientConfig dockerClientConfig) {
    super(baseResource, dockerClientConfig);
  }
}
