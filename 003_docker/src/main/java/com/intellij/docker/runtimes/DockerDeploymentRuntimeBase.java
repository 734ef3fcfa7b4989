/*
 * Forms the base for the runtimes of a Docker connection's tree as the remote-server framework
 * sees them. Each one keeps the shared context it was built with and passes the framework's
 * requests for executors on to it, and it reports the Docker cloud type. Subclasses supply the
 * backing agent application and decide how it is replaced. Undeploying through the framework is
 * refused, and the callback is told of the error instead.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudApplicationRuntime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a Docker connection's tree, backed by at most one agent application.
 */
public abstract class DockerDeploymentRuntimeBase extends CloudApplicationRuntime {
  private final @NotNull DockerRuntimeContext myContext;

  protected DockerDeploymentRuntimeBase(@NotNull String applicationName, @NotNull DockerRuntimeContext context) {
    super(applicationName);
    myContext = context;
  }

  public @NotNull DockerRuntimeContext getContext() {
    return myContext;
  }

  @Override
  public ServerType<?> getCloudType() {
    return DockerCloudType.getInstance();
  }

  @Override
  public @NotNull ServerTaskExecutor getTaskExecutor() {
    return myContext.getTaskExecutor();
  }

  @Override
  public @NotNull AgentTaskExecutor getAgentTaskExecutor() {
    return myContext.getAgentTaskExecutor();
  }

  public abstract @Nullable DockerAgentApplication getAgentApplication();

  /**
   * Replaces the backing object when the tree is refreshed; the volume runtime calls
   * onSetAgentApplication right after, so its status follows the new object.
   */
  protected abstract void internalSetAgentApplication(@NotNull DockerAgentApplication application);

  protected void onSetAgentApplication() {
  }

  @Override
  public boolean isUndeploySupported() {
    return false;
  }

  @Override
  public void undeploy(@NotNull UndeploymentTaskCallback callback) {
    // Fails through the callback instead of throwing, so the framework gets a message naming the
    // application.
    callback.errorOccurred("Undeploy is not supported for " + getApplicationName());
  }
}
