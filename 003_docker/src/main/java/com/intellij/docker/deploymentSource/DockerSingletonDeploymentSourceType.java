package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of Docker deployment source of which a run configuration has exactly one: a Dockerfile or
 * a set of compose files.
 */
public abstract class DockerSingletonDeploymentSourceType extends DeploymentSourceType<DeploymentSource> {
  private final DeploymentSource mySingletonSource;

  protected DockerSingletonDeploymentSourceType(@NotNull String id, @NotNull String presentableName) {
    super(id);
    mySingletonSource = new DeploymentSource() {
      @Override
      public String getPresentableName() {
        return presentableName;
      }

      @Override
      public DeploymentSourceType<?> getType() {
        return DockerSingletonDeploymentSourceType.this;
      }

      @Override
      public File getFile() {
        return null;
      }

      @Override
      public String getFilePath() {
        return null;
      }

      @Override
      public Icon getIcon() {
        return null;
      }

      @Override
      public boolean isValid() {
        return true;
      }

      @Override
      public boolean isArchive() {
        return false;
      }
    };
  }

  /**
   * The one source of this kind: the configuration names its files.
   */
  public @NotNull DeploymentSource getSingletonSource() {
    return mySingletonSource;
  }

  /**
   * The name of a deployment of this source in the Services view; the runtime is null before the
   * deployment is made.
   */
  public abstract @NotNull String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                                               @Nullable DockerRuntimeBase runtime);

  /**
   * The container's name: that of the deployed container when there is one, else the configured
   * one, without the engine's leading slash; empty when there is neither.
   */
  public static @NotNull String getPresentableContainerNamePiece(@NotNull DockerDeploymentConfiguration configuration,
                                                                 @Nullable DockerRuntimeBase runtime) {
    String name = runtime instanceof DockerApplicationRuntime ? ((DockerApplicationRuntime)runtime).getContainerName() : null;
    if (name == null) {
      name = configuration.getContainerName();
    }
    return name == null ? "" : StringUtil.trimStart(name, "/");
  }
}
