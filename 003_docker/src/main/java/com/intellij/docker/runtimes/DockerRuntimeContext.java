/*
 * Bundles one connected server runtime, so every runtime of the tree reaches the same
 * configuration, agent and executors through it. Each getter forwards to the server runtime on
 * every call, so nothing is cached here.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;

import org.jetbrains.annotations.NotNull;

/**
 * What every runtime of one connection shares: the server runtime with its agent and executors.
 */
public class DockerRuntimeContext {
  /**
   * Fixed for the context's life; each new connection gets a new context, built in the runtimes
   * manager's serverConnected.
   */
  private final @NotNull DockerServerRuntimeInstance myServerRuntime;

  public DockerRuntimeContext(@NotNull DockerServerRuntimeInstance serverRuntime) {
    myServerRuntime = serverRuntime;
  }

  public @NotNull DockerServerRuntimeInstance getServerRuntime() {
    return myServerRuntime;
  }

  public @NotNull DockerCloudConfiguration getServerConfiguration() {
    return myServerRuntime.getConfiguration();
  }

  public @NotNull DockerAgent getAgent() {
    return myServerRuntime.getAgent();
  }

  public @NotNull ServerTaskExecutor getTaskExecutor() {
    return myServerRuntime.getTaskExecutor();
  }

  public @NotNull AgentTaskExecutor getAgentTaskExecutor() {
    return myServerRuntime.getAgentTaskExecutor();
  }
}
