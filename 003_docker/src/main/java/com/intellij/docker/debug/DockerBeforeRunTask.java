package com.intellij.docker.debug;

import com.intellij.docker.DockerRunLineMarkerProviderBase;
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType;
import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A step before a run configuration runs: it runs a Docker run configuration (the target), so that the run
 * configuration can debug what the target's container runs.
 */
public class DockerBeforeRunTask extends BeforeRunTask<DockerBeforeRunTask> {
  private final Map<String, String> myRequest = new HashMap<>();
  private @Nullable TargetRunConfig myTargetRunConfig;
  private @Nullable String myCustomCommand;
  private boolean myWaitForHealthCheck;

  /**
   * What the run configuration needs to debug the container's command, as a {@code RemoteServerRequestAdapterFactory}
   * binds it.
   */
  public @NotNull Map<String, String> getRequest() {
    return myRequest;
  }

  public void setTargetRunConfig(@Nullable TargetRunConfig targetRunConfig) {
    myTargetRunConfig = targetRunConfig;
  }

  /**
   * The command the container runs in place of its own; null for its own.
   */
  public void setCustomCommand(@Nullable String customCommand) {
    myCustomCommand = customCommand;
  }

  /**
   * Whether the run configuration starts only once the container reports itself healthy.
   */
  public void setWaitForHealthCheck(boolean waitForHealthCheck) {
    myWaitForHealthCheck = waitForHealthCheck;
  }

  /**
   * Whether the target is a Docker run configuration of that source type whose source file is the file.
   */
  public boolean isForSourceFileAndType(@NotNull VirtualFile file, @NotNull DockerSingletonDeploymentSourceType type) {
    return myTargetRunConfig != null && DockerRunLineMarkerProviderBase.DockerRunConfig.isForSourceFileAndType(myTargetRunConfig.myConfig, file, type);
  }

  /**
   * Whether the target brings up that compose service.
   */
  public boolean isForComposeService(@NotNull String serviceName) {
    return myTargetRunConfig instanceof TargetComposeRunConfig && ((TargetComposeRunConfig)myTargetRunConfig).myService.equals(serviceName);
  }

  /**
   * The Docker run configuration the task runs.
   */
  public abstract static class TargetRunConfig {
    private final DeployToServerRunConfiguration<?, ?> myConfig;

    protected TargetRunConfig(@NotNull DeployToServerRunConfiguration<?, ?> config) {
      myConfig = config;
    }
  }

  /**
   * A compose run configuration, and the service whose container runs the debugged command.
   */
  public static class TargetComposeRunConfig extends TargetRunConfig {
    private final String myService;

    public TargetComposeRunConfig(@NotNull DeployToServerRunConfiguration<?, ?> config, @NotNull String service) {
      super(config);
      myService = service;
    }
  }
}
