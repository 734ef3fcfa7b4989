// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.remoteServer.ServerType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeployToServerConfigurationTypesRegistrar {
  private static final Map<ServerType<?>, DeployToServerConfigurationType> ourTypes = new ConcurrentHashMap<>();

  public static DeployToServerConfigurationType getDeployConfigurationType(ServerType<?> serverType) {
    return ourTypes.computeIfAbsent(serverType, DeployToServerConfigurationType::new);
  }
}
