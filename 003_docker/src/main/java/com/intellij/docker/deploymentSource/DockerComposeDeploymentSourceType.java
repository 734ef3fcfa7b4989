package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compose files: the compose project run from them.
 */
public class DockerComposeDeploymentSourceType extends DockerSingletonDeploymentSourceType {
  public DockerComposeDeploymentSourceType() {
    super("DockerCompose", "Docker Compose");
  }

  public static @NotNull DockerComposeDeploymentSourceType getInstance() {
    return DeploymentSourceType.EP_NAME.findExtension(DockerComposeDeploymentSourceType.class);
  }

  /**
   * The deployment's name, with the services it brings up when it names some (else it brings up all).
   */
  public @NotNull String suggestConfigurationName(@NotNull DockerDeploymentConfiguration configuration) {
    String name = getPresentableDeploymentName(configuration, null);
    return configuration.getServices().isEmpty() ? name : name + ": " + String.join(", ", configuration.getServices());
  }

  /**
   * The configured compose project name, else the first compose file's name.
   */
  @Override
  public @NotNull String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                                      @Nullable DockerRuntimeBase runtime) {
    String name = configuration.getComposeProjectName();
    if (StringUtil.isEmpty(name)) {
      name = configuration.getSourceFilePath() == null ? "" : new File(configuration.getSourceFilePath()).getName();
    }
    return "Compose: " + name;
  }
}
