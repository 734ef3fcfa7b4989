/*
 * Tracks whether one server configuration is connected by holding the runtimes cache built on
 * connection and dropping it on disconnection. Each change is announced on the application message
 * bus. It answers a Compose service's status from that cache: the service's containers are
 * scanned, and a deployed one wins at once. Otherwise their status texts decide between failed and
 * not deployed.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

import org.jetbrains.annotations.NotNull;

/**
 * The runtimes of one Docker server configuration while it is connected.
 */
public class DockerRuntimesManagerImpl implements DockerRuntimesManagerService.DockerRuntimesManager {
  /**
   * Null while disconnected; volatile so that status queries from other threads see the latest
   * cache.
   */
  private volatile DockerRuntimesCache myCache;

  public @NotNull DockerRuntimesCache serverConnected(@NotNull DockerServerRuntimeInstance server) {
    DockerRuntimesCache cache = new DockerRuntimesCache(this, new DockerRuntimeContext(server));
    myCache = cache;
    // Listeners are told only after the field is set, so one that checks the connection at once
    // finds it connected.
    syncPublisher().connectionChanged(this, true);
    return cache;
  }

  public void serverDisconnected(@NotNull DockerServerRuntimeInstance server) {
    myCache = null;
    syncPublisher().connectionChanged(this, false);
  }

  private static DockerRuntimesManagerService.DockerRuntimesListener syncPublisher() {
    return ApplicationManager.getApplication().getMessageBus().syncPublisher(DockerRuntimesManagerService.DOCKER_RUNTIMES_MANAGER_TOPIC);
  }

  boolean isConnected() {
    return myCache != null;
  }

  @Override
  public @NotNull DockerRuntimesManagerService.ComposeServiceStatus findComposeServiceStatus(@NotNull String composeProject,
                                                                                           @NotNull String serviceName) {
    DockerRuntimesCache cache = myCache;
    // The field is read once into a local, so a disconnect during the call can't turn it null
    // between the check and its use.
    ComposeApplicationRuntime application = cache == null ? null : cache.findComposeApplicationRuntime(composeProject);
    boolean failed = false;
    if (application != null) {
      ComposeServiceRuntime service = application.findOrCreateService(serviceName);
      for (DockerRuntimeBase container : service.getChildRuntimes()) {
        if (container.getStatus() == DeploymentStatus.DEPLOYED) {
          return DockerRuntimesManagerService.ComposeServiceStatus.DEPLOYED;
        }
        String statusText = String.valueOf(container.getStatusText());
        // Because && binds tighter than ||, "Exited (1) 2 minutes ago" counts as failed, "Exited
        // (0)" does not, and any text starting with "Dead" does; a later container can still make
        // the result deployed.
        failed |= statusText.startsWith("Dead") || statusText.startsWith("Exited (") && !statusText.startsWith("Exited (0)");
      }
    }
    return failed ? DockerRuntimesManagerService.ComposeServiceStatus.FAILED : DockerRuntimesManagerService.ComposeServiceStatus.NOT_DEPLOYED;
  }
}
