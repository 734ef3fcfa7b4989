/*
 * Declares the agent side of a Docker connection, which connect sets up with a configuration,
 * logger and error handler, and which disconnect ends. The agent also hands out deployment and
 * application objects, turns CLI options into a container config through a path mapper, pulls
 * images while reporting progress, and takes registry credentials. The annotations classify calls
 * for the remote-agent framework, with disconnect marked as the final call.
 */
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.agent.annotation.ChildCall;
import com.intellij.remoteServer.agent.annotation.FinalCall;
import com.intellij.remoteServer.agent.annotation.ImmediateCall;
import com.intellij.remoteServer.agent.util.CloudAgent;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

public interface DockerAgent extends CloudAgent {

  void connect(DockerAgentConfig agentConfiguration,
               CloudAgentLogger agentLogger,
               CloudAgentErrorHandler errorHandler);

  @FinalCall
  void disconnect();

  @ChildCall
  DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig agentDeploymentConfig,
                                         CloudAgentLoggingHandler agentLoggingHandler,
                                         DockerAgentPathMapper pathMapper);

  @ChildCall
  DockerAgentApplication[] getApplications();

  @ImmediateCall
  DockerAgentContainerConfig parseCliOptions(DockerParseCliConfig parseCliConfig, DockerAgentPathMapper pathMapper);

  void pullImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback);

  void imageRegistryAuth(DockerAuthConfig authConfig);
}
