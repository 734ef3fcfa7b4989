/*
 * Narrows docker-java's container resize command so its builder methods return this type, and adds
 * the width-first withTtySize from ResizeDockerCmd.
 */
package com.intellij.docker.agent.tty;

public interface ResizeContainerCmd extends com.github.dockerjava.api.command.ResizeContainerCmd, ResizeDockerCmd<ResizeContainerCmd> {
  @Override
  ResizeContainerCmd withContainerId(String containerId);

  @Override
  ResizeContainerCmd withSize(int height, int width);

  interface Exec extends com.github.dockerjava.api.command.ResizeContainerCmd.Exec {
  }
}
