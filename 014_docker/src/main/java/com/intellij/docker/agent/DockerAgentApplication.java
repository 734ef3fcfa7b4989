/*
 * Operations the agent offers on one Docker application, tied to a container id and an image id.
 * The constants name the log views used by showLog, inspect and showProcesses and the console used
 * by attach. The three getters are marked ImmediateCall, while the remaining methods act on the
 * container or image.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.annotation.ImmediateCall;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;

public interface DockerAgentApplication extends CloudRemoteApplication {

  String LOG_PIPE_NAME = "Log";
  String INSPECT_LOG_NAME = "Inspection";
  String PROCESSES_LIST_LOG_NAME = "Processes";
  String ATTACH_PIPE_NAME = "Attached console";

  @ImmediateCall
  String getContainerStatus();

  @ImmediateCall
  String getContainerId();

  @ImmediateCall
  String getImageId();

  void startContainer();

  void stopContainer();

  void deleteContainer();

  void deleteImage();

  /**
   * Returns the id of the new container; DockerAgentApplicationBase also starts the container
   * before returning.
   */
  String createContainer();

  void showLog(CloudAgentLoggingHandler loggingHandler);

  void inspect(CloudAgentLoggingHandler loggingHandler);

  void showProcesses(CloudAgentLoggingHandler loggingHandler);

  void attach(CloudAgentLoggingHandler loggingHandler);
}
