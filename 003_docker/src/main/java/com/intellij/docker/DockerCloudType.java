package com.intellij.docker;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;

import icons.DockerIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The Docker kind of remote server: a connection to one Docker engine.
 */
public class DockerCloudType extends ServerType<DockerCloudConfiguration> {
  /**
   * The engine a new connection points at: the one DOCKER_HOST names, else the local socket.
   */
  private static final String DEFAULT_API_URL = "unix:///var/run/docker.sock";

  public DockerCloudType() {
    super("docker");
  }

  public static @NotNull DockerCloudType getInstance() {
    return EP_NAME.findExtension(DockerCloudType.class);
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Docker";
  }

  @Override
  public @NotNull Icon getIcon() {
    return DockerIcons.Docker;
  }

  @Override
  public @NotNull DockerCloudConfiguration createDefaultConfiguration() {
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    String dockerHost = System.getenv("DOCKER_HOST");
    configuration.setApiUrl(dockerHost != null && !dockerHost.isEmpty() ? dockerHost : DEFAULT_API_URL);
    return configuration;
  }

  @Override
  public @NotNull ServerConnector<DockerDeploymentConfiguration> createConnector(@NotNull DockerCloudConfiguration configuration,
                                                                               @NotNull ServerTaskExecutor asyncTasksExecutor) {
    return new ServerConnector<>() {
      @Override
      public void connect(@NotNull ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> callback) {
        asyncTasksExecutor.submit(() -> new DockerServerRuntimeInstance(configuration, asyncTasksExecutor).connect(callback));
      }
    };
  }

  /**
   * Makes the settings a new Docker run configuration starts from: empty, whatever the source.
   */
  public @NotNull DeploymentConfigurator<DockerDeploymentConfiguration> createDeploymentConfigurator(@NotNull Project project) {
    return new DeploymentConfigurator<>() {
      @Override
      public DockerDeploymentConfiguration createDefaultConfiguration(DeploymentSource source) {
        return new DockerDeploymentConfiguration();
      }
    };
  }
}
