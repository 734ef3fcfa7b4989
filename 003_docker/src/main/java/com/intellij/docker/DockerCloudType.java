/*
 * Registers Docker as a kind of remote server: it gives the type's name and icon, the default
 * connection settings, the settings screen, the connector and the configurator for Docker
 * deployment run configurations. The connector only submits work to the server task executor,
 * where a new runtime instance connects and reports through the callback. The configurator's
 * editor stacks a deployment editor over a container settings editor, both bound to one deployment
 * configuration. Reset loads both from it. Apply runs them in a fixed order, then settles which
 * editor's value for the container settings file path is kept.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType;
import com.intellij.docker.settings.DockerContainerSettingsEditor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.RemoteServerConfigurable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;

import icons.DockerIcons;

import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Docker kind of remote server: a connection to one Docker engine.
 */
public class DockerCloudType extends ServerType<DockerCloudConfiguration> {
  /**
   * The engine a new connection points at: the one DOCKER_HOST names, else the local socket.
   */
  private static final String DEFAULT_API_URL = "unix:///var/run/docker.sock";

  public DockerCloudType() {
    // The type's id, passed to ServerType.
    super("docker");
  }

  public static @NotNull DockerCloudType getInstance() {
    // Finds the registered instance among the server type extensions by its class.
    return EP_NAME.findExtension(DockerCloudType.class);
  }

  /**
   * The run configurations that deploy to Docker servers.
   */
  public static @NotNull DeployToServerConfigurationType getRunConfigurationType() {
    return DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(getInstance());
  }

  /**
   * A deployment can be debugged remotely: the run configuration's editor asks for the debug port.
   */
  public boolean isDebugSupported() {
    return true;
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
    // A set, non-empty DOCKER_HOST is used as it is, with no check of its scheme; an unset or
    // empty variable gives the default socket URL.
    configuration.setApiUrl(dockerHost != null && !dockerHost.isEmpty() ? dockerHost : DEFAULT_API_URL);
    return configuration;
  }

  /**
   * The connection's settings screen.
   */
  @Override
  public @NotNull RemoteServerConfigurable createServerConfigurable(@NotNull DockerCloudConfiguration configuration) {
    return new DockerCloudConfigurable(configuration);
  }

  @Override
  public @NotNull ServerConnector<DockerDeploymentConfiguration> createConnector(@NotNull DockerCloudConfiguration configuration,
                                                                               @NotNull ServerTaskExecutor asyncTasksExecutor) {
    return new ServerConnector<>() {
      @Override
      public void connect(@NotNull ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> callback) {
        // connect only submits a task; the runtime instance is created and connected inside that
        // task, and it is the one that tells the callback.
        asyncTasksExecutor.submit(() -> new DockerServerRuntimeInstance(configuration, asyncTasksExecutor).connect(callback));
      }
    };
  }

  /**
   * Makes the settings a new Docker run configuration starts from: empty, whatever the source. Its editor shows
   * the deployment's settings (image, container name, browser, debug port) above the container's; both show the
   * container settings file, and the one changed there wins.
   */
  @Override
  public @NotNull DeploymentConfigurator<DockerDeploymentConfiguration, DockerCloudConfiguration> createDeploymentConfigurator(@NotNull Project project) {
    return new DeploymentConfigurator<>() {
      @Override
      public DockerDeploymentConfiguration createDefaultConfiguration(DeploymentSource source) {
        // The source is ignored, so every new deployment configuration starts from the same empty
        // settings.
        return new DockerDeploymentConfiguration();
      }

      @Override
      public @NotNull SettingsEditor<DockerDeploymentConfiguration> createEditor(@NotNull DeploymentSource source,
                                                                                @Nullable RemoteServer<DockerCloudConfiguration> server) {
        // Whether the source is an image is fixed once, when the editor is built, and not
        // rechecked on reset.
        DockerDeploymentEditor deploymentEditor = new DockerDeploymentEditor(project, source.getType() instanceof DockerImageDeploymentSourceType);
        // The server may be null when the run configuration names none.
        DockerContainerSettingsEditor containerEditor = new DockerContainerSettingsEditor(project, server);
        return new SettingsEditor<>() {
          @Override
          protected void resetEditorFrom(@NotNull DockerDeploymentConfiguration configuration) {
            // Both editors load from the same configuration, so both show the same container
            // settings file path after a reset.
            deploymentEditor.resetFrom(configuration);
            containerEditor.resetFrom(configuration);
          }

          @Override
          protected void applyEditorTo(@NotNull DockerDeploymentConfiguration configuration) throws ConfigurationException {
            // The path as both editors showed it, taken before either applies, to tell later which
            // editor changed it.
            String shown = configuration.getSystemDependentJSONFilePath();
            deploymentEditor.applyTo(configuration);
            // The deployment editor's value, kept in case the container editor writes the old
            // value back over it.
            String fromDeploymentEditor = configuration.getSystemDependentJSONFilePath();
            containerEditor.applyTo(configuration);
            // nullize makes null and an empty path equal. E.g. shown "a.json", the user types
            // "b.json" only in the deployment editor: the container editor writes "a.json" back,
            // which equals the shown value, so "b.json" is restored. If the container editor's
            // value differs from the shown one, it is kept even when both changed.
            if (Objects.equals(StringUtil.nullize(configuration.getSystemDependentJSONFilePath()), StringUtil.nullize(shown))) {
              configuration.setSystemDependentJSONFilePath(fromDeploymentEditor);
            }
          }

          @Override
          protected @NotNull JComponent createEditor() {
            JPanel panel = new JPanel();
            // Y_AXIS stacks the deployment panel above the container panel.
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(deploymentEditor.getComponent());
            panel.add(containerEditor.getComponent());
            return panel;
          }
        };
      }
    };
  }
}
