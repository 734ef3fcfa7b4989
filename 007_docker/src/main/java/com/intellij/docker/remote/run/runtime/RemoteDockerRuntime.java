package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerAgentConnector;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.utils.ExternalToolException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaches a Docker server from outside its connection's tree, for a project: what the Docker
 * tools run for that project talk to.
 */
public class RemoteDockerRuntime {
  private final @NotNull DockerCloudConfiguration myConfiguration;
  private final @Nullable Project myProject;
  private final AgentTaskExecutor myAgentTaskExecutor = new AgentTaskExecutor();
  private DockerAgent myAgent;

  private RemoteDockerRuntime(@NotNull DockerCloudConfiguration configuration, @Nullable Project project) {
    myConfiguration = configuration;
    myProject = project;
  }

  public static @NotNull RemoteDockerRuntime create(@NotNull DockerCloudConfiguration configuration, @Nullable Project project) {
    return new RemoteDockerRuntime(configuration, project);
  }

  public @NotNull DockerCloudConfiguration getConfiguration() {
    return myConfiguration;
  }

  /**
   * The engine's images; with a label, those that carry it.
   */
  public DockerAgentApplication @NotNull [] getImages() throws ServerRuntimeException {
    return getImages(null);
  }

  public DockerAgentApplication @NotNull [] getImages(@Nullable String label) throws ServerRuntimeException {
    DockerAgent agent = getAgent();
    return myAgentTaskExecutor.execute(() -> agent.getImages(label));
  }

  /**
   * The agent, connected to the configuration's engine at the first call.
   */
  private synchronized @NotNull DockerAgent getAgent() throws ServerRuntimeException {
    if (myAgent == null) {
      DockerAgent agent = DockerAgent.createInstance();
      Ref<String> error = new Ref<>();
      try {
        new DockerAgentConnector(myConfiguration, agent, myAgentTaskExecutor).connect(() -> myAgent = agent, error::set);
      }
      catch (ExternalToolException e) {
        throw new ServerRuntimeException(e.getMessage());
      }
      if (myAgent == null) throw new ServerRuntimeException(error.get());
    }
    return myAgent;
  }
}
