package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.annotation.ImmediateCall;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;

/**
 * One application on the Docker server, offering both container and image operations. The
 * constants are fixed names for the logging outputs that the methods below feed.
 */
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
  String getContainerName();

  @ImmediateCall
  String getImageId();

  @ImmediateCall
  String[] getImageRepoTags();

  @ImmediateCall
  String[] getContainerNames();

  String getImageParentId();

  void startContainer();
  
  void stopContainer();

  void deleteContainer();

  void deleteImage();

  String createContainer();
  
  void showLog(CloudAgentLoggingHandler loggingHandler);

  void inspect2log(CloudAgentLoggingHandler loggingHandler);

  void showProcesses(CloudAgentLoggingHandler loggingHandler);

  void attach(CloudAgentLoggingHandler loggingHandler);

  void attachWebsocket(CloudAgentLoggingHandler loggingHandler);

  void exec(CloudAgentLoggingHandler loggingHandler, String[] cmd, String dataPath);

  void pushImage(DockerAgentRepositoryConfig config, DockerAgentProgressCallback progressCallback);

  void updateContainer(DockerAgentContainerConfig newConfig);

  DockerAgentContainerConfig inspect();
}
