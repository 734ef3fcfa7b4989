/*
 * A runtime for a failed deployment. It shows the DELETED status with the text "Failed", holds no
 * agent application and throws if one is set. Subclasses supply the error message.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerDeploymentStatus;
import com.intellij.docker.agent.DockerAgentApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stands for a deployment that failed, with the reason.
 */
public abstract class DockerFailedDeploymentRuntime extends DockerRuntimeBase {
  protected DockerFailedDeploymentRuntime(@NotNull String applicationName, @NotNull DockerRuntimeContext context) {
    super(context, applicationName);
    // DELETED is reused with custom text, so code that checks for DELETED also matches a failed
    // deployment.
    silentlySetStatus(DockerDeploymentStatus.DELETED.withCustomText("Failed"));
  }

  public abstract @NotNull String getErrorMessage();

  @Override
  public @Nullable DockerAgentApplication getAgentApplication() {
    return null;
  }

  @Override
  protected void internalSetAgentApplication(@NotNull DockerAgentApplication application) {
    throw new IllegalStateException("A failed deployment has no agent application: " + getApplicationName());
  }
}
