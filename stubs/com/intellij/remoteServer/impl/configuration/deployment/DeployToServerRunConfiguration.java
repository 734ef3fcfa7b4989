// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.runtime.deployment.DeploymentTaskImpl;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;

import java.util.List;

/** A deployment of a source with its settings to a server named in the configuration. */
public class DeployToServerRunConfiguration<S extends ServerConfiguration, D> implements RunConfiguration {
  private String myName;
  private final ServerType<S> myServerType;
  private final Project myProject;
  private String myServerName;
  private DeploymentSource myDeploymentSource;
  private D myDeploymentConfiguration;
  private List<BeforeRunTask<?>> myBeforeRunTasks = List.of();

  @SuppressWarnings("unchecked")
  DeployToServerRunConfiguration(String name, ServerType<?> serverType, Project project) {
    myName = name;
    myServerType = (ServerType<S>)serverType;
    myProject = project;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public ConfigurationType getType() {
    return DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(myServerType);
  }

  /** The server type's editor of the deployment's settings, for this source on this configuration's server. */
  @Override
  @SuppressWarnings("unchecked")
  public SettingsEditor<DeployToServerRunConfiguration<S, D>> getConfigurationEditor() {
    RemoteServer<S> server = RemoteServersManager.getInstance().findByName(myServerName, myServerType);
    SettingsEditor<D> editor = (SettingsEditor<D>)myServerType.createDeploymentConfigurator(myProject).createEditor(myDeploymentSource, server);
    // Shows only the server type's deployment settings, unlike the IDE's deployment editor, which
    // also lets the user pick the server and the source; here those come only from the setters.
    return new SettingsEditor<>() {
      @Override
      protected void resetEditorFrom(DeployToServerRunConfiguration<S, D> configuration) {
        editor.resetFrom(configuration.getDeploymentConfiguration());
      }

      @Override
      protected void applyEditorTo(DeployToServerRunConfiguration<S, D> configuration) throws ConfigurationException {
        editor.applyTo(configuration.getDeploymentConfiguration());
      }

      @Override
      protected javax.swing.JComponent createEditor() {
        return editor.getComponent();
      }
    };
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public void setName(String name) {
    myName = name;
  }

  @Override
  public List<BeforeRunTask<?>> getBeforeRunTasks() {
    return myBeforeRunTasks;
  }

  @Override
  public void setBeforeRunTasks(List<BeforeRunTask<?>> tasks) {
    myBeforeRunTasks = tasks;
  }

  public ServerType<S> getServerType() {
    return myServerType;
  }

  public String getServerName() {
    return myServerName;
  }

  public void setServerName(String serverName) {
    myServerName = serverName;
  }

  public DeploymentSource getDeploymentSource() {
    return myDeploymentSource;
  }

  public void setDeploymentSource(DeploymentSource deploymentSource) {
    myDeploymentSource = deploymentSource;
  }

  public D getDeploymentConfiguration() {
    return myDeploymentConfiguration;
  }

  public void setDeploymentConfiguration(D deploymentConfiguration) {
    myDeploymentConfiguration = deploymentConfiguration;
  }

  /** Connects to the server if needed and deploys the source with its settings there. */
  @SuppressWarnings("unchecked")
  public void execute(ExecutionEnvironment environment) {
    RemoteServer<S> server = RemoteServersManager.getInstance().findByName(myServerName, myServerType);
    if (server == null) throw new IllegalStateException(myServerName == null ? "Server is not specified" : "Server '" + myServerName + "' not found");
    ServerConnection<D> connection = (ServerConnection<D>)ServerConnectionManager.getInstance().getOrCreateConnection(server);
    connection.connectIfNeeded(new ServerConnector.ConnectionCallback<>() {
      @Override
      public void connected(ServerRuntimeInstance<D> instance) {
        // The callback given for the started deployment does nothing here, unlike the IDE, which
        // uses the deployment it reports.
        connection.deploy(new DeploymentTaskImpl<>(myDeploymentSource, myDeploymentConfiguration, environment.getProject(), null, environment),
                          name -> { });
      }

      @Override
      public void errorOccurred(String errorMessage) {
        // Connection errors go only to standard output, prefixed with the configuration's name,
        // unlike the IDE, which reports them in its own window.
        System.out.println("[" + myName + "] " + errorMessage);
      }
    });
  }
}
