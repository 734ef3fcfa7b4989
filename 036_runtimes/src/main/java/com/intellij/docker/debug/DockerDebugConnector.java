package com.intellij.docker.debug;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.debug.DebugConnector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The debug connector of a Docker deployment; it tells how the deployment must be changed for the
 * debugger.
 */
public abstract class DockerDebugConnector<D, R> extends DebugConnector<D, R> {
  public abstract @Nullable DebugDeploymentTransformer<?> getDeploymentTransformer(@NotNull DeploymentTask<DockerDeploymentConfiguration> task);
}
