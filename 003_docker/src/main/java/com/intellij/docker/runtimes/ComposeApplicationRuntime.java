package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A compose project: a root node of the connection's tree with one child per service.
 */
public abstract class ComposeApplicationRuntime extends DockerApplicationRuntime implements DockerParentRuntime {
  private final @NotNull String myComposeProjectName;
  private final Map<String, ComposeServiceRuntime> myServices = new ConcurrentHashMap<>();
  private final List<DockerRuntimeBase> myChildren = new CopyOnWriteArrayList<>();

  protected ComposeApplicationRuntime(@NotNull DockerRuntimeContext context, @NotNull String composeProjectName) {
    super(context, composeProjectName, null);
    myComposeProjectName = composeProjectName;
    silentlySetStatus(DockerDeploymentStatus.DEPLOYED);
  }

  public @NotNull String getComposeProjectName() {
    return myComposeProjectName;
  }

  public @NotNull ComposeServiceRuntime findOrCreateService(@NotNull String serviceName) {
    return myServices.computeIfAbsent(serviceName, name -> new ComposeServiceRuntime(getContext(), this, name));
  }

  public @NotNull List<DockerRuntimeBase> getServiceRuntimes() {
    return myChildren;
  }

  @Override
  public void childAdded(@NotNull DockerRuntimeBase child) {
    myChildren.add(child);
  }

  @Override
  public void childRemoved(@NotNull DockerRuntimeBase child) {
    myChildren.remove(child);
  }

  @Override
  public @NotNull DockerRuntimeBase asDockerRuntime() {
    return this;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    throw new IllegalStateException("A compose project has no agent application: " + getApplicationName());
  }

  @Override
  public String toString() {
    return getApplicationName();
  }
}
