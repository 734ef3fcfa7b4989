package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of the gutter markers that run Docker configurations of a file.
 */
public abstract class DockerRunLineMarkerProviderBase {
  /**
   * A Docker run configuration whose source is a Dockerfile, an image or compose files. Two wrappers of the same run
   * configuration are equal, whenever they were made.
   */
  public static class DockerRunConfig extends com.intellij.docker.deployment.DockerRunConfig {
    public DockerRunConfig(@NotNull DeployToServerRunConfiguration<?, ?> runConfiguration,
                           @NotNull DockerDeploymentConfiguration deployment,
                           @NotNull DockerSingletonDeploymentSourceType sourceType) {
      super(runConfiguration, deployment, sourceType);
    }

    /**
     * Null for settings of any other kind.
     */
    public static @Nullable DockerRunConfig wrapIfDocker(@NotNull RunnerAndConfigurationSettings settings) {
      return wrapImpl(settings, DockerRunConfig::new);
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof DockerRunConfig && ((DockerRunConfig)other).getRunConfiguration() == getRunConfiguration();
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(getRunConfiguration());
    }
  }
}
