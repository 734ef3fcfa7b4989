/*
 * A runtime for a deployment that is still in progress. Its status is DEPLOYING from construction
 * on, it has no agent application, and setting one throws. Subclasses supply the log pipe and the
 * stop action, as DockerDeployer does with an anonymous subclass.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stands for a deployment while it is being made: shows its log and can stop it.
 */
public abstract class DockerDeployingDeploymentRuntime extends DockerRuntimeBase {
  protected DockerDeployingDeploymentRuntime(@NotNull String applicationName, @NotNull DockerRuntimeContext context) {
    super(context, applicationName);
    // Set in the constructor, so the status is DEPLOYING before any caller sees the object.
    silentlySetStatus(DockerDeploymentStatus.DEPLOYING);
  }

  public abstract @NotNull DockerTerminalPipe getDeployLogPipe();

  public abstract void stopDeploy();

  @Override
  public @Nullable DockerAgentApplication getAgentApplication() {
    return null;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    throw new IllegalStateException("A deployment in progress has no agent application: " + getApplicationName());
  }
}
