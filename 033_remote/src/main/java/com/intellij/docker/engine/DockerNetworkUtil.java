package com.intellij.docker.engine;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;

import org.jetbrains.annotations.NotNull;

public final class DockerNetworkUtil {
  private DockerNetworkUtil() {
  }

  /**
   * The address at which containers of the engine reach the machine the engine runs on: the gateway of its
   * default bridge network.
   */
  public static @NotNull String getHostAddress(@NotNull DockerCloudConfiguration configuration) {
    RemoteDockerRuntime runtime = RemoteDockerRuntime.create(configuration, null);
    try {
      return runtime.executeAgentTask(() -> runtime.getAgent().getDockerClient().inspectNetworkCmd().withNetworkId("bridge").exec()
        .getIpam().getConfig().get(0).getGateway());
    }
    catch (ServerRuntimeException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
