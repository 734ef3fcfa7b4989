package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.util.messages.Topic;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps one runtimes manager per Docker server configuration.
 */
@Service
public final class DockerRuntimesManagerService {
  public static final Topic<DockerRuntimesListener> DOCKER_RUNTIMES_MANAGER_TOPIC =
    Topic.create("Docker runtimes", DockerRuntimesListener.class);

  private final Map<DockerCloudConfiguration, DockerRuntimesManagerImpl> myManagers = new ConcurrentHashMap<>();

  public static @NotNull DockerRuntimesManagerService getInstance() {
    return ApplicationManager.getApplication().getService(DockerRuntimesManagerService.class);
  }

  public @NotNull DockerRuntimesManager findOrCreateManagerFor(@NotNull DockerCloudConfiguration configuration) {
    return myManagers.computeIfAbsent(configuration, c -> new DockerRuntimesManagerImpl());
  }

  /**
   * The manager of a connected server, if any is connected.
   */
  public @Nullable DockerRuntimesManager getActiveManager() {
    for (DockerRuntimesManagerImpl manager : myManagers.values()) {
      if (manager.isConnected()) return manager;
    }
    return null;
  }

  /**
   * A service is deployed while one of its containers runs, failed when none runs and one exited with an error or died.
   */
  public enum ComposeServiceStatus {DEPLOYED, FAILED, NOT_DEPLOYED}

  public interface DockerRuntimesManager {
    @NotNull ComposeServiceStatus findComposeServiceStatus(@NotNull String composeProject, @NotNull String serviceName);
  }

  public interface DockerRuntimesListener {
    /**
     * The manager's server was connected or disconnected.
     */
    void connectionChanged(@NotNull DockerRuntimesManager manager, boolean nowConnected);

    void runtimesRefreshed(@NotNull DockerRuntimesManager manager, @NotNull Delta delta);

    interface Delta {
      @NotNull List<DockerApplicationRuntime> getNewRuntimes();

      @NotNull List<DockerApplicationRuntime> getDeleted();

      @NotNull List<DockerApplicationRuntime> getStatusChanged();
    }
  }
}
