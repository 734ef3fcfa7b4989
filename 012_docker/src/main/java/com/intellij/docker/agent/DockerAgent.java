package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.annotation.ChildCall;
import com.intellij.remoteServer.agent.annotation.FinalCall;
import com.intellij.remoteServer.agent.annotation.ImmediateCall;
import com.intellij.remoteServer.agent.util.CloudAgent;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

import java.io.File;

public interface DockerAgent extends CloudAgent {
  void connect(DockerAgentConfig config,
               CloudAgentLogger agentLogger,
               CloudAgentErrorHandler agentErrorHandler);

  /**
   * Marked as the final call of the agent.
   */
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
  DockerAgentContainerConfig parseCliOptions(DockerParseCliConfig parseCliConfig, DockerAgentPathMapper pathMapper);

  void pullImage(DockerAgentRepositoryConfig config, DockerAgentProgressCallback progressCallback);

  void imageRegistryAuth(DockerAuthConfig config);

  String[] getComposeServices(File localComposeFile);
}
