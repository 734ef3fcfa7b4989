/*
 * Factory methods create one builder per compose command, bound to a runtime. The nested builders
 * append their command's options after the common ones that the base class writes. Services given
 * to a builder are appended in the order given.
 */
package com.intellij.docker.compose.cli;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The compose commands a deployment runs.
 */
public final class DockerComposeCliUtil {
  private DockerComposeCliUtil() {
  }

  public static @NotNull UpCliBuilder buildUpCommand(@NotNull RemoteDockerRuntime runtime) {
    return new UpCliBuilder(runtime);
  }

  public static @NotNull RestartCliBuilder buildRestartCommand(@NotNull RemoteDockerRuntime runtime) {
    return new RestartCliBuilder(runtime);
  }

  public static @NotNull DockerComposeDownCliBuilder buildDownCommand(@NotNull RemoteDockerRuntime runtime) {
    return new DockerComposeDownCliBuilder(runtime);
  }

  /**
   * {@code docker-compose up --detach [SERVICE...]}: creates and starts the services' containers and
   * returns once they run. No service means all of them.
   */
  public static class UpCliBuilder extends AbstractDockerComposeCmdCliBuilder<UpCliBuilder> {
    private final List<String> myServices = new ArrayList<>();

    UpCliBuilder(@NotNull RemoteDockerRuntime runtime) {
      super(runtime, "up");
    }

    /**
     * Appends the deployment's services, so calling this twice adds them twice. With an empty list
     * only --detach follows the command, which the class comment says means every service.
     */
    public @NotNull UpCliBuilder from(@NotNull DockerDeploymentConfiguration deployment) {
      myServices.addAll(deployment.getServices());
      return this;
    }

    @Override
    protected void addCommandOptions(@NotNull List<String> commandLine) {
      // --detach comes before the service names; for example, services web and db give up --detach
      // web db.
      commandLine.add("--detach");
      commandLine.addAll(myServices);
    }
  }

  /**
   * {@code docker-compose restart SERVICE...}.
   */
  public static class RestartCliBuilder extends AbstractDockerComposeCmdCliBuilder<RestartCliBuilder> {
    private final List<String> myServices = new ArrayList<>();

    RestartCliBuilder(@NotNull RemoteDockerRuntime runtime) {
      super(runtime, "restart");
    }

    /**
     * Services add up over calls; if none are given, restart gets no service names.
     */
    public @NotNull RestartCliBuilder withServices(String @NotNull [] services) {
      myServices.addAll(Arrays.asList(services));
      return this;
    }

    @Override
    protected void addCommandOptions(@NotNull List<String> commandLine) {
      commandLine.addAll(myServices);
    }
  }
}
