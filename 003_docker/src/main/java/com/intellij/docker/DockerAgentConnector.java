/*
 * Connects a Docker agent to the engine named by one connection's settings, running the connect as
 * a task on the given agent task executor. A missing API URL fails at once with an
 * ExternalToolException. Otherwise the outcome is reported by running onConnected or by passing
 * the ServerRuntimeException message to onError. The agent is handed a logger that forwards only
 * to this class's debug log.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.utils.ExternalToolException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Connects the agent to the engine of a configuration. Agent failures reach the executor as
 * errors and come back through onError.
 */
public class DockerAgentConnector {
  private static final Logger LOG = Logger.getInstance(DockerAgentConnector.class);

  private final @NotNull DockerCloudConfiguration myConfiguration;
  private final @NotNull DockerAgent myAgent;
  private final @NotNull AgentTaskExecutor myAgentTaskExecutor;

  public DockerAgentConnector(@NotNull DockerCloudConfiguration configuration, @NotNull DockerAgent agent, @NotNull AgentTaskExecutor agentTaskExecutor) {
    myConfiguration = configuration;
    myAgent = agent;
    myAgentTaskExecutor = agentTaskExecutor;
  }

  public void connect(@NotNull Runnable onConnected, @NotNull Consumer<String> onError) throws ExternalToolException {
    // Checked before anything runs on the executor, so this case reaches the caller as a thrown
    // exception instead of going to onError.
    if (myConfiguration.getApiUrl() == null) {
      throw new ExternalToolException("No Docker engine is set for this connection");
    }
    try {
      // The task has no result to give back, hence the null; the same executor is also handed to
      // the agent for its own later tasks.
      myAgentTaskExecutor.execute(() -> {
        myAgent.connect(myConfiguration, new CloudAgentLogger() {
          @Override
          public void debugEx(Exception exception) {
            LOG.debug(exception);
          }

          @Override
          public void debug(String message) {
            LOG.debug(message);
          }
        }, myAgentTaskExecutor);
        return null;
      });
      // Reached only when execute returned without throwing.
      onConnected.run();
    }
    catch (ServerRuntimeException e) {
      onError.accept(e.getMessage());
    }
  }
}
