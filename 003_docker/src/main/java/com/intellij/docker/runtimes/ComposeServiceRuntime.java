package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * One service of a compose project; the service's containers lie under it.
 */
public class ComposeServiceRuntime extends DockerApplicationRuntime implements DockerParentRuntime {
  private final @NotNull String myServiceName;
  private final List<DockerRuntimeBase> myContainers = new CopyOnWriteArrayList<>();

  ComposeServiceRuntime(@NotNull DockerRuntimeContext context, @NotNull ComposeApplicationRuntime application, @NotNull String serviceName) {
    super(context, application.getComposeProjectName() + "/" + serviceName, application);
    myServiceName = serviceName;
    silentlySetStatus(DockerDeploymentStatus.DEPLOYED);
  }

  public @NotNull String getServiceName() {
    return myServiceName;
  }

  public void addContainer(@NotNull DockerApplicationRuntime container) {
    container.setParent(this);
  }

  @Override
  public @NotNull List<DockerRuntimeBase> getChildRuntimes() {
    return myContainers;
  }

  @Override
  public @NotNull DockerRuntimeBase asDockerRuntime() {
    return this;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    throw new IllegalStateException("A compose service has no agent application: " + getApplicationName());
  }

  @Override
  public String toString() {
    return getApplicationName();
  }
}
