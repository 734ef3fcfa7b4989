/*
 * Names Dockerfile deployments for display: the singleton source type registered under the id
 * "DockerFile" builds a deployment's name from the Dockerfile's file name and, when one is known,
 * the container's name.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Dockerfile: the image built from it, and the container run from that image unless the
 * configuration only builds.
 */
public class DockerFileDeploymentSourceType extends DockerSingletonDeploymentSourceType {
  public DockerFileDeploymentSourceType() {
    super("DockerFile", "Dockerfile");
  }

  public static @NotNull DockerFileDeploymentSourceType getInstance() {
    return DeploymentSourceType.EP_NAME.findExtension(DockerFileDeploymentSourceType.class);
  }

  @Override
  public @NotNull String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                                      @Nullable DockerRuntimeBase runtime) {
    // Takes the deployed container's name when a runtime has one, else the configured name, with
    // any leading slash removed, so "/web" becomes "web"; it is empty when neither is set.
    String container = getPresentableContainerNamePiece(configuration, runtime);
    String file = configuration.getSourceFilePath() == null ? "" : new File(configuration.getSourceFilePath()).getName();
    // For a source path /app/Dockerfile and container "web" this gives "Dockerfile: Dockerfile
    // (web)"; with no container the bracketed part is dropped, and with no source path the file
    // piece is empty, giving "Dockerfile: ".
    return "Dockerfile: " + file + (container.isEmpty() ? "" : " (" + container + ")");
  }
}
