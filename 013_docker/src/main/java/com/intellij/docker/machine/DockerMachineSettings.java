/*
 * Holds the docker-machine executable path as an application-wide service;
 * DockerMachine.currentDockerMachine reads it on each call, so a path set here applies to commands
 * started afterwards.
 */
package com.intellij.docker.machine;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

/**
 * The docker-machine executable the IDE runs.
 */
@Service(Service.Level.APP)
public final class DockerMachineSettings {
  private String myDockerMachinePath = DockerMachineUtil.getDefaultDockerMachineExecutable();

  public static DockerMachineSettings getInstance() {
    return ApplicationManager.getApplication().getService(DockerMachineSettings.class);
  }

  public String getDockerMachinePath() {
    return myDockerMachinePath;
  }

  public void setDockerMachinePath(String dockerMachinePath) {
    myDockerMachinePath = dockerMachinePath;
  }
}
