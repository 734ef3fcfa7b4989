/*
 * Agent-side contract for one Docker connection. The caller invokes connect with the config,
 * logger and error handler, then uses createDeployment and getApplications, both marked ChildCall,
 * to obtain per-deployment and per-application objects, and finally calls disconnect, which is
 * marked FinalCall.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.annotation.ChildCall;
import com.intellij.remoteServer.agent.annotation.FinalCall;
import com.intellij.remoteServer.agent.util.CloudAgent;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler;

public interface DockerAgent extends CloudAgent {
  void connect(DockerAgentConfig agentConfig, CloudAgentLogger logger,
                       CloudAgentErrorHandler errorHandler);

  @FinalCall
  void disconnect();

  @ChildCall
  DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig deploymentConfig, CloudAgentLoggingHandler loggingHandler);

  @ChildCall
  DockerAgentApplication[] getApplications();
}
