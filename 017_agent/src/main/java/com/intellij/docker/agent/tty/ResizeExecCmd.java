/*
 * Narrows docker-java's exec resize command the same way, for resizing the TTY of an exec instance
 * by its exec id.
 */
package com.intellij.docker.agent.tty;

public interface ResizeExecCmd extends com.github.dockerjava.api.command.ResizeExecCmd, ResizeDockerCmd<ResizeExecCmd> {
  @Override
  ResizeExecCmd withExecId(String execId);

  @Override
  ResizeExecCmd withSize(int height, int width);

  interface Exec extends com.github.dockerjava.api.command.ResizeExecCmd.Exec {
  }
}
