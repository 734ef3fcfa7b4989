package com.intellij.docker.agent.settings;

/**
 * A folder of this machine and the path under which the machine that runs the Docker engine sees it
 * (e.g. a Docker Machine VM's shared folder).
 */
public class DockerPathMappingImpl {
  private String myLocalPath;
  private String myVirtualMachinePath;

  public String getLocalPath() {
    return myLocalPath;
  }

  public void setLocalPath(String localPath) {
    myLocalPath = localPath;
  }

  public String getVirtualMachinePath() {
    return myVirtualMachinePath;
  }

  public void setVirtualMachinePath(String virtualMachinePath) {
    myVirtualMachinePath = virtualMachinePath;
  }
}
