/*
 * Declares the operations of a connection to a Docker engine. connect takes the connection
 * settings together with the logger and error handler the agent reports through. After that,
 * callers can list containers, images, networks and volumes, find a container, remove a volume,
 * pull, build and authenticate images, and parse docker CLI options. disconnect is marked
 * @FinalCall, methods returning deployment or application objects are marked @ChildCall, and
 * isConnected is marked @ImmediateCall.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.DockerClient;
import com.intellij.docker.agent.events.DockerEvent;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.annotation.ChildCall;
import com.intellij.remoteServer.agent.annotation.FinalCall;
import com.intellij.remoteServer.agent.annotation.ImmediateCall;
import com.intellij.remoteServer.agent.util.CloudAgent;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;

public interface DockerAgent extends CloudAgent, DockerAgentSuspendCalls {
  static DockerAgent createInstance() {
    // The only implementation this factory hands out is DockerAgentImpl.
    return new DockerAgentImpl();
  }

  void connect(DockerAgentConfig config,
               CloudAgentLogger agentLogger,
               CloudAgentErrorHandler agentErrorHandler);

  @FinalCall
  void disconnect();

  @ChildCall
  DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig deploymentConfig,
                                         CloudAgentLoggingHandler loggingHandler,
                                         DockerAgentPathMapper pathMapper);

  @Override
  @ChildCall
  DockerAgentApplication[] getApplications();

  @ImmediateCall
  boolean isConnected();

  void attachEventListener(DockerEvent.Listener listener);

  @Override
  DockerAgentApplication[] getContainers();

  DockerAgentApplication[] getImages(String label);

  DockerAgentNetwork[] getNetworks();

  DockerAgentVolume[] getVolumes();

  DockerAgentApplication findContainer(String containerId);

  void removeVolume(String volumeName);

  /**
   * Pull reporting progress through the callback, returned as an OngoingProcess.
   */
  OngoingProcess pullImage(DockerAgentRepositoryConfig config, DockerAgentProgressCallback progressCallback);

  /**
   * Pull without a callback; the future yields a queue of byte chunks instead.
   */
  CompletableFuture<BlockingQueue<byte[]>> asyncPullImage(DockerAgentRepositoryConfig config);

  DockerImageBuilder createImageBuilder();

  void imageRegistryAuth(DockerAuthConfig config);

  /**
   * Turns parsed docker CLI options into agent container settings, with paths going through the
   * given mapper.
   */
  DockerAgentContainerConfig parseCliOptions(DockerParseCliConfig parseCliConfig, DockerAgentPathMapper pathMapper);

  /**
   * The docker-java client of the connection, for the engine calls the agent has no method for.
   */
  DockerClient getDockerClient();
}
