/*
 * Runs a target command line in a new Docker container made from this environment's image.
 * createProcess turns the command's resolved commands, working directory and environment variables
 * into a deployment config, and passes port publishing and the configured run options as extra CLI
 * options. It then pulls the image, creates the container, and starts and attaches to it. Next it
 * inspects the container for the host ports the engine bound and reports each one to its port
 * value. Finally it wraps the container as the returned process.
 */
package com.intellij.docker.remote.run.target;

import com.github.dockerjava.api.model.Ports;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class DockerEnvironment extends TargetEnvironment {
  /**
   * Supplies the target platform and the Docker runtime used to create each container.
   */
  private final DockerEnvironmentFactory myRunner;

  /**
   * Only its agent application's image id is read, as the single image tag of the container.
   */
  private final RemoteDockerApplicationRuntime myImage;

  @NotNull
  private final Collection<DockerVolumeBinding> myVolumeBindings;
  @NotNull
  private final List<DockerRemoteRequest.BoundPortValue> myPortBindings;

  @NotNull
  private final String myRunCliOptions;

  DockerEnvironment(@NotNull DockerEnvironmentFactory runner,
                    @NotNull RemoteDockerApplicationRuntime image,
                    @NotNull DockerRemoteRequest request,
                    @NotNull String options,
                    @NotNull Collection<DockerVolumeBinding> volumeBindings,
                    @NotNull List<DockerRemoteRequest.BoundPortValue> ports) {
    super(request);
    myRunner = runner;
    myImage = image;
    myRunCliOptions = options;
    myVolumeBindings = volumeBindings;
    myPortBindings = ports;
  }

  @Override
  public @NotNull TargetPlatform getRemotePlatform() {
    return myRunner.getTargetPlatform();
  }

  @Override
  public void shutdown() {

  }

  @Override
  public @NotNull Process createProcess(@NotNull TargetedCommandLine commandLine,
                                        @NotNull ProgressIndicator indicator) throws ExecutionException {

    try {
      // The commands are flattened once into an array that the config below returns unchanged.
      String[] resolvedCommand = ArrayUtil.toStringArray(commandLine.collectCommandsSynchronously());
      commandLine.getInputFilePath();
      // nullize turns an empty working directory into null, so the config reports none rather than
      // "".
      String workingDirectory = StringUtil.nullize(commandLine.getWorkingDirectory());
      Map<String, String> environmentVariables = commandLine.getEnvironmentVariables();

      // The config captures the values resolved above and is read when the container is created.
      DockerAgentDeploymentConfig deployConfig = new DockerAgentDeploymentConfig.Adapter() {
        @Override
        public String[] getImageTags() {
          return new String[] {myImage.getAgentApplication().getImageId()};
        }

        @Override
        public DockerPortBinding[] getPortBindings() {
          // No structured bindings are given here; ports are published through getCustomRunOptions
          // instead.
          return null;
        }

        @Override
        public DockerEnvVar[] getEnvVars() {
          // Each map entry becomes one variable; an empty map yields an empty array.
          return environmentVariables.entrySet()
            .stream()
            .map(entry -> new DockerEnvVarImpl(entry.getKey(), entry.getValue()))
            .toArray(DockerEnvVar[]::new);
        }

        @Override
        public String getWorkingDir() {
          return workingDirectory;
        }

        @Override
        public DockerVolumeBinding[] getVolumeBindings() {
          return myVolumeBindings.toArray(new DockerVolumeBinding[0]);
        }

        @Override
        public String[] getCommand() {
          return resolvedCommand;
        }

        @Override
        public String sourceType() {
          return DockerAgentSourceType.IMAGE.name();
        }

        @Override
        public String[] getCustomRunOptions() {
          // Options come in this order: port options, then the seccomp option, then the user's
          // options. The user's string is split with quote handling, so "-m 512m --rm" adds "-m",
          // "512m" and "--rm".
          List<String> result = new LinkedList<>(getPortsAsCliOptions());

          result.add("--security-opt=seccomp:unconfined");

          String runCliOptions = myRunCliOptions;
          // Null, empty or whitespace-only run options add nothing.
          if (!StringUtil.isEmptyOrSpaces(runCliOptions)) {
            result.addAll(ParametersListUtil.parse(runCliOptions));
          }

          return ArrayUtil.toStringArray(result);
        }

        @Override
        public boolean isCreateContainerOnly() {
          // The deployment only creates the container; startAndAttach below starts it.
          return true;
        }
      };

      RemoteDockerApplicationRuntime myContainer = RemoteDockerApplicationRuntime.createWithPullImage(myRunner.getDocker(), deployConfig);
      myContainer.startAndAttach();

      // Inspection runs after start so the host ports Docker assigned at start are visible.
      // A container that publishes no port is not inspected: run with --rm, it may be gone already.
      Map<Integer, DockerPortBinding> actualPortMappings = myPortBindings.isEmpty() ? Map.of() : loadPortMappings(myContainer);

      // A value whose container port has no host binding in the inspection result receives null.
      myPortBindings.forEach(portValue -> portValue.localPortBound(actualPortMappings.get(portValue.getContainerPort())));

      return DockerExecProcess.Factory.newProcess(myContainer, false);
    }
    catch (IOException | ServerRuntimeException e) {
      // I/O and server failures both surface as an ExecutionException that keeps the cause.
      throw new ExecutionException("Can't run process: " + e.getMessage(), e);
    }
  }

  private List<String> getPortsAsCliOptions() {
    // Collects the CLI options of every port value, in list order.
    return myPortBindings.stream().flatMap(port -> Stream.of(port.asCliOption())).collect(Collectors.toList());
  }

  /**
   * Keyed by container port: the host ports the engine bound, not the range asked for (the inspected settings keep
   * the range).
   */
  private static Map<Integer, DockerPortBinding> loadPortMappings(RemoteDockerApplicationRuntime container) throws ServerRuntimeException {
    // The inspect call runs as an agent task on the container's own client.
    Ports ports = container.executeAgentTask(
      () -> container.getAgent().getDockerClient().inspectContainerCmd(container.getContainerId()).exec().getNetworkSettings().getPorts());
    Map<Integer, DockerPortBinding> result = new HashMap<>();
    ports.getBindings().forEach((exposed, bindings) -> {
      // Exposed ports with no host binding are left out, so a lookup for them gives null.
      if (bindings == null || bindings.length == 0) return;
      DockerPortBindingImpl binding = new DockerPortBindingImpl();
      binding.setContainerPort(exposed.getPort());
      // Only the first host binding is kept. Its spec must be a plain number: "32768" gives 32768,
      // and any other text makes parseInt throw NumberFormatException.
      binding.setHostPort(Integer.parseInt(bindings[0].getHostPortSpec()));
      result.put(exposed.getPort(), binding);
    });
    return result;
  }

}
