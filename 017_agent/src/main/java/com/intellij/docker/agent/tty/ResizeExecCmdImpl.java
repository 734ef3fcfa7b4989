/*
 * Holds an exec id and TTY size, and sends the resize through the executor given at construction;
 * each builder method changes and returns this instance.
 */
package com.intellij.docker.agent.tty;

import com.github.dockerjava.core.command.AbstrDockerCmd;

public class ResizeExecCmdImpl extends AbstrDockerCmd<com.github.dockerjava.api.command.ResizeExecCmd, Void> implements ResizeExecCmd {
  private String myExecId;
  private Integer myHeight;
  private Integer myWidth;

  public ResizeExecCmdImpl(ResizeExecCmd.Exec exec) {
    super(exec);
  }

  @Override
  public String getExecId() {
    return myExecId;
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
  public ResizeExecCmd withExecId(String execId) {
    myExecId = execId;
    return this;
  }

  @Override
  public ResizeExecCmd withSize(int height, int width) {
    myHeight = height;
    myWidth = width;
    return this;
  }

  /**
   * Width comes first here and height first in withSize, so withTtySize(120, 40) stores height 40
   * and width 120.
   */
  @Override
  public ResizeExecCmd withTtySize(int width, int height) {
    return withSize(height, width);
  }

  @Override
  public Void exec() {
    return super.exec();
  }
}
