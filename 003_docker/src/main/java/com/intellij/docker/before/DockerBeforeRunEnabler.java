package com.intellij.docker.before;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.util.Key;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Docker run configuration run as a before-run step of another one: its environment carries the
 * promise through which the step waits for the deployment.
 */
public final class DockerBeforeRunEnabler {
  private static final Key<CompletableFuture<DeploymentRuntime>> DEPLOYMENT_PROMISE = Key.create("DockerBeforeRunEnabler.deploymentPromise");

  private DockerBeforeRunEnabler() {
  }

  public static boolean isDockerBeforeRun(@Nullable ExecutionEnvironment environment) {
    return getDeploymentPromise(environment) != null;
  }

  public static @Nullable CompletableFuture<DeploymentRuntime> getDeploymentPromise(@Nullable ExecutionEnvironment environment) {
    return environment == null ? null : environment.getUserData(DEPLOYMENT_PROMISE);
  }
}
