package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerAgentConnector;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerRepoTag;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.docker.agent.progress.PromisingSerializedItemsCallback;
import com.intellij.docker.runtimes.DockerGroupRuntime;
import com.intellij.docker.utils.ExternalToolException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaches a Docker server from outside its connection's tree, for a project: what the Docker
 * tools run for that project talk to. Its agent connects to the server's engine on the first task.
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
    return executeAgentTask(() -> myAgent.getImages(label));
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  /**
   * The agent, connected by the first {@link #executeAgentTask}.
   */
  public DockerAgent getAgent() {
    return myAgent;
  }

  public AgentTaskExecutor getAgentExecutor() {
    return myAgentTaskExecutor;
  }

  /**
   * Runs the task on the connected agent; an error it reports is thrown, a missing image or container
   * as {@link WrappedNotFoundException}.
   */
  public <T> T executeAgentTask(Computable<T> task) throws ServerRuntimeException {
    connect();
    try {
      return myAgentTaskExecutor.execute(task);
    }
    catch (ServerRuntimeException e) {
      if (String.valueOf(e.getMessage()).contains("NotFoundException")) throw new WrappedNotFoundException(e);
      throw e;
    }
  }

  /**
   * Connects the agent to the engine, once; the first task does it too.
   */
  public synchronized void connect() throws ServerRuntimeException {
    if (myAgent != null) return;
    DockerAgent agent = DockerAgent.createInstance();
    String[] error = {null};
    try {
      new DockerAgentConnector(myConfiguration, agent, myAgentTaskExecutor).connect(() -> { }, message -> error[0] = message);
    }
    catch (ExternalToolException e) {
      throw new ServerRuntimeException(e.getMessage());
    }
    if (error[0] != null) throw new ServerRuntimeException(error[0]);
    myAgent = agent;
  }

  /**
   * The image whose id, or one of whose tags, is the name (a name without a tag means its "latest").
   */
  public @Nullable DockerAgentApplication findImageByName(@NotNull String name) throws ServerRuntimeException {
    String tagged = new DockerRepoTag(name).getTag() == null ? name + ":latest" : name;
    return executeAgentTask(() -> Arrays.stream(myAgent.getImages(null))
      .filter(image -> name.equals(image.getImageId()) || image.getImageRepoTags() != null &&
                                                          Arrays.asList(image.getImageRepoTags()).contains(tagged))
      .findFirst().orElse(null));
  }

  public @Nullable RemoteDockerApplicationRuntime findContainerByName(@NotNull String name) throws ServerRuntimeException {
    DockerAgentApplication container = executeAgentTask(() -> Arrays.stream(myAgent.getContainers())
      .filter(c -> name.equals(c.getContainerName()))
      .findFirst().orElse(null));
    return container == null ? null : RemoteDockerApplicationRuntime.create(this, container);
  }

  /**
   * Builds the config's Dockerfile in its context folder (else the Dockerfile's folder) with its tags: the build's
   * messages as they come, see {@code PromisingSerializedItemsCallback}.
   */
  public @NotNull CompletableFuture<BlockingQueue<byte[]>> asyncBuildImage(@NotNull DockerAgentDeploymentConfig.Adapter config) {
    CompletableFuture<BlockingQueue<byte[]>> result = new CompletableFuture<>();
    try {
      File contextFolder = config.getCustomContextFolder() != null ? config.getCustomContextFolder() : config.getFile().getParentFile();
      executeAgentTask(() -> myAgent.getDockerClient().buildImageCmd()
        .withBaseDirectory(contextFolder)
        .withDockerfile(config.getFile())
        .withTags(new java.util.HashSet<>(Arrays.asList(config.getImageTags())))
        .exec(new PromisingSerializedItemsCallback<>(result)));
    }
    catch (Exception e) {
      result.completeExceptionally(e);
    }
    return result;
  }

  public @NotNull CompletableFuture<BlockingQueue<byte[]>> asyncPullImage(@NotNull String imageTag) {
    try {
      return executeAgentTask(() -> myAgent.asyncPullImage(DockerGroupRuntime.ImagesGroup.repositoryConfig(new DockerRepoTag(imageTag))));
    }
    catch (ServerRuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  /**
   * Pulls the image and waits for the pull's end; its failure is thrown.
   */
  public void pullImage(@NotNull String imageTag) throws ServerRuntimeException {
    String[] failure = {null};
    executeAgentTask(() -> {
      OngoingProcess pull = myAgent.pullImage(DockerGroupRuntime.ImagesGroup.repositoryConfig(new DockerRepoTag(imageTag)), new DockerAgentProgressCallback() {
        @Override
        public void step(String message, int current, int total) {
        }

        @Override
        public void succeeded(String message) {
        }

        @Override
        public void failed(String message) {
          failure[0] = message;
        }
      });
      if (pull != null) pull.await();
      return null;
    });
    if (failure[0] != null) throw new ServerRuntimeException(failure[0]);
  }
}
