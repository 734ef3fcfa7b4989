/*
 * Holds a container id and TTY size and runs through the executor given at construction, via
 * AbstrDockerCmd.exec; each builder method mutates and returns the same instance.
 */
package com.intellij.docker.agent.tty;

import com.github.dockerjava.core.command.AbstrDockerCmd;

public class ResizeContainerCmdImpl extends AbstrDockerCmd<com.github.dockerjava.api.command.ResizeContainerCmd, Void> implements ResizeContainerCmd {
  private String myContainerId;
  /**
   * Boxed, so height and width stay null until withSize or withTtySize sets them.
   */
  private Integer myHeight;
  private Integer myWidth;

  public ResizeContainerCmdImpl(ResizeContainerCmd.Exec exec) {
    super(exec);
  }

  @Override
  public String getContainerId() {
    return myContainerId;
  }

  @Override
  public Integer getHeight() {
    return myHeight;
  }

  @Override
  public Integer getWidth() {
    return myWidth;
  }

  @Override
  public ResizeContainerCmd withContainerId(String containerId) {
    myContainerId = containerId;
    return this;
  }

  @Override
  public ResizeContainerCmd withSize(int height, int width) {
    myHeight = height;
    myWidth = width;
    return this;
  }

  /**
   * Swaps the arguments, since withTtySize takes width first and withSize takes height first:
   * withTtySize(80, 24) sets width 80 and height 24.
   */
  @Override
  public ResizeContainerCmd withTtySize(int width, int height) {
    return withSize(height, width);
  }

  @Override
  public Void exec() {
    return super.exec();
  }
}
