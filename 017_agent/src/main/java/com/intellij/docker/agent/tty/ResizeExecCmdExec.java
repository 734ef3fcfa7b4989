/*
 * Executor for ResizeExecCmd: docker-java's exec resize executor, marked with ResizeExecCmd.Exec
 * so that ResizeExecCmdImpl accepts it.
 */
package com.intellij.docker.agent.tty;

import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.WebTarget;

public class ResizeExecCmdExec extends com.github.dockerjava.core.exec.ResizeExecCmdExec implements ResizeExecCmd.Exec {
  public ResizeExecCmdExec(WebTarget baseResource, DockerClientConfig dockerClientConfig) {
    super(baseResource, dockerClientConfig);
  }
}
