package com.intellij.docker.exec;

/**
 * A command line remembered for the containers of one image (a bean, kept in the workspace state).
 */
public class ExecCommand {
  private String myImageId;
  private String myCommand;

  public String getImageId() {
    return myImageId;
  }

  public void setImageId(String imageId) {
    myImageId = imageId;
  }

  public String getCommand() {
    return myCommand;
  }

  public void setCommand(String command) {
    myCommand = command;
  }
}
