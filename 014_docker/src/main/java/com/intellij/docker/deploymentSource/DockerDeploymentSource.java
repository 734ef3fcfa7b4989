/*
 * Abstract base for Docker deployment sources that adds one required method, which builds a
 * deployment's display name from its configuration.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

import org.jetbrains.annotations.NotNull;

public abstract class DockerDeploymentSource implements DeploymentSource {
  @NotNull
  public abstract String getPresentableDeploymentName(DockerDeploymentConfiguration deploymentConfiguration);
}
