package com.intellij.docker.agent.tty;

import com.github.dockerjava.api.command.SyncDockerCmd;

/**
 * Resizes the TTY of a container or an exec.
 */
public interface ResizeDockerCmd<T extends ResizeDockerCmd<T>> extends SyncDockerCmd<Void> {
  T withTtySize(int width, int height);
}
