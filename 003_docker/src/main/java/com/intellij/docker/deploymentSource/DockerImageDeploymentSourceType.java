/*
 * Describes deployments that start a container from an image; the type holds one
 * DockerImageDeploymentSource and hands deployment naming to it.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image already on the engine: a container is created from it and started.
 */
public class DockerImageDeploymentSourceType extends DockerSingletonDeploymentSourceType {
  /**
   * Created once per type instance and returned by getDeploymentSource, so every caller of that
   * getter on this instance gets this same object.
   */
  private final DockerImageDeploymentSource mySource = new DockerImageDeploymentSource();

  public DockerImageDeploymentSourceType() {
    super("DockerImage", "Docker Image");
  }

  public static @NotNull DockerImageDeploymentSourceType getInstance() {
    return DeploymentSourceType.EP_NAME.findExtension(DockerImageDeploymentSourceType.class);
  }

  public @NotNull DockerImageDeploymentSource getDeploymentSource() {
    return mySource;
  }

  @Override
  public @NotNull String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                                      @Nullable DockerRuntimeBase runtime) {
    // The runtime argument is ignored here; the name depends only on the configuration, as the
    // held source computes it.
    return mySource.getPresentableDeploymentName(configuration);
  }
}
