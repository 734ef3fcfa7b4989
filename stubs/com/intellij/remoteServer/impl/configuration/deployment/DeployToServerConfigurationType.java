// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;

/** The run configuration type the host makes for each server type: deployments to its servers. */
public class DeployToServerConfigurationType implements ConfigurationType {
  private final ServerType<?> myServerType;

  DeployToServerConfigurationType(ServerType<?> serverType) {
    myServerType = serverType;
  }

  @Override
  public String getDisplayName() {
    return myServerType.getPresentableName() + " Deployment";
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{getFactory()};
  }

  public ConfigurationFactory getFactory() {
    return new ConfigurationFactory() {
      @Override
      public RunConfiguration createConfiguration(String name, Project project) {
        return new DeployToServerRunConfiguration<>(name, myServerType, project);
      }
    };
  }
}
