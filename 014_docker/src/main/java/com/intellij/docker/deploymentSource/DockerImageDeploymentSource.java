/*
 * Describes deploying an existing Docker image rather than a file, so it reports no file or path,
 * is always valid and is never an archive. Its deployment name comes from the configuration's
 * container name and image tag. Its type is looked up among the registered deployment source type
 * extensions.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.DockerIdUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerImageDeploymentSource extends DockerDeploymentSource {
  @Override
  public @Nullable File getFile() { return null; }

  @Override
  public @Nullable String getFilePath() { return null; }

  @Override
  public @NotNull String getPresentableName() { return "Docker Image"; }

  @Override
  public @NotNull String getPresentableDeploymentName(DockerDeploymentConfiguration deploymentConfiguration) {
    StringBuilder result = new StringBuilder();
    String containerName = deploymentConfiguration.getContainerName();
    // The container part is added only when a name is set. For example, container "web" gives
    // "Container: web Image ID: " followed by the short form of the tag, while an empty name gives
    // only the image part.
    if (StringUtil.isNotEmpty(containerName)) {
      result.append("Container: ");
      result.append(containerName);
      result.append(" ");
    }
    result.append("Image ID: ");
    result.append(DockerIdUtil.shortedId(deploymentConfiguration.getImageTag()));
    return result.toString();
  }

  @Override
  public @Nullable Icon getIcon() {
    return AllIcons.General.Balloon;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isArchive() {
    return false;
  }

  @Override
  public @NotNull DeploymentSourceType<?> getType() {
    // Looks up the registered extension of this class on each call instead of caching it.
    return DeploymentSourceType.EP_NAME.findExtension(DockerImageDeploymentSourceType.class);
  }
}
