/*
 * Declares the view of one container or image that the agent exposes. Identity and status getters
 * are marked @ImmediateCall. Lifecycle operations cover create, start, stop, kill, delete and
 * wait. Output streams (log, attach, exec) go to a CloudAgentLoggingHandler, and further methods
 * inspect, copy archives, push the image and update container settings. The string constants are
 * the names given to the log, inspection, process-list and attach outputs.
 */
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.agent.settings.DockerSystemInfo;
import com.intellij.remoteServer.agent.annotation.ImmediateCall;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface DockerAgentApplication extends CloudRemoteApplication {
  /**
   * Shared zero-length array for returning no applications.
   */
  DockerAgentApplication[] EMPTY_ARRAY = new DockerAgentApplication[0];

  String LOG_PIPE_NAME = "Log";
  String INSPECT_LOG_NAME = "Inspection";
  String PROCESSES_LIST_LOG_NAME = "Processes";
  String ATTACH_PIPE_NAME = "Attached console";

  /**
   * The name runtimes are keyed by and shown under: a container's name, an image's tags (or short
   * id when it has none).
   */
  @ImmediateCall
  String getUniqueName();

  @ImmediateCall
  String getAgentApplicationStatus();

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

  @ImmediateCall
  Map<String, String> getContainerLabels();

  /**
   * Completes through the returned future rather than by blocking.
   */
  CompletableFuture<Void> startContainer();
  
  void stopContainer();

  /**
   * Unlike stopContainer, takes an explicit handler for reporting errors.
   */
  void stopContainerImmediate(CloudAgentErrorHandler errorHandler);

  void killContainer(CloudAgentErrorHandler errorHandler);

  void deleteContainer();

  void deleteContainerWithVolumes();

  void deleteImage();

  String createContainer();
  
  void showLog(CloudAgentLoggingHandler loggingHandler);

  String computeInspectJson();

  String computeProcessesJson();

  DockerSystemInfo getSystemInfo();

  void attach(CloudAgentLoggingHandler loggingHandler);

  /**
   * Runs cmd in the container, sending its output to the handler, and returns the running process.
   */
  OngoingProcess exec(CloudAgentLoggingHandler loggingHandler, String[] cmd, String dataPath);

  /**
   * includeErr selects whether error output is captured along with standard output.
   */
  CompletableFuture<byte[]> captureExecOutput(String[] command, boolean includeErr);

  OngoingProcess pushImage(DockerAgentRepositoryConfig config, DockerAgentProgressCallback progressCallback);

  ContainerUpdateResult updateContainer(DockerAgentContainerConfig newConfig);

  DockerAgentContainerInspection inspect();

  String getImageUser();

  InputStream copyArchiveFromContainer(String sourceDirPath);

  void copyArchiveToContainer(String remoteDirPath, String localDirPath);

  int waitForExit();

  /**
   * Variant of waitForExit that reports errors through the given handler.
   */
  int waitForExitImmediate(CloudAgentErrorHandler errorHandler);
}
