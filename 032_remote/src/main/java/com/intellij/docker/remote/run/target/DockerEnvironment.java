/*
 * Runs a targeted command line inside a new Docker container created from the runtime's image.
 * createProcess first maps every transferred file's root to a volume under a fresh /tmp mount
 * root, builds a deployment config with the command, environment, volumes and run options, then
 * creates the container, starts it, and reads back its actual port mappings. Those mappings are
 * reported to each requested remote port before an exec process is returned. Failures from the
 * Docker layer are rethrown as ExecutionException.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class DockerEnvironment implements TargetEnvironment {
  private final DockerEnvironmentFactory myRunner;
  private final RemoteDockerApplicationRuntime myImage;
  private final DockerRemoteRequest myRequest;

  /**
   * The request supplies files to transfer, port options and run options; the runtime supplies the
   * image id used for the new container.
   */
  DockerEnvironment(DockerEnvironmentFactory runner, RemoteDockerApplicationRuntime image, DockerRemoteRequest request) {
    myRunner = runner;
    myImage = image;
    myRequest = request;
  }

  @Override
  public TargetEnvironmentRequest getRequest() {
    return myRequest;
  }

  @NotNull
  @Override
  public TargetPlatform getRemotePlatform() {
    return myRunner.getTargetPlatform();
  }

  /**
   * Every call creates, starts and attaches a new container; nothing is reused between calls.
   */
  @Override
  public @NotNull Process createProcess(@NotNull TargetedCommandLine commandLine, @NotNull ProgressIndicator indicator) throws ExecutionException{
    RemoteDockerApplicationRuntime myContainer;
    DockerExecProcess process;

    try {
      // Volumes must be prepared before the config is built, because prepareVolumes also notifies
      // each transferred value of its binding.
      final Collection<DockerVolumeBinding> volumeBindings = prepareVolumes(myRequest);

      // Command to execute in a container
      String[] resolvedCommand = ArrayUtil.toStringArray(commandLine.collectCommandsSynchronously());

      final DockerVolumeBinding[] uniqueBindings = volumeBindings.toArray(new DockerVolumeBinding[0]);

      commandLine.getInputFilePath();

      final Map<String, String> environmentVariables = commandLine.getEnvironmentVariables();

      final DockerAgentDeploymentConfig deployConfig = new DockerAgentDeploymentConfig.Adapter() {
        @Override
        public String[] getImageTags() {
          return new String[]{myImage.getAgentApplication().getImageId()};
        }

        @Override
        public DockerPortBinding[] getPortBindings() {
          // Ports are passed through getPortsAsCliOptions in getCustomRunOptions rather than as
          // bindings here.
          return null;
        }

        @Override
        public DockerEnvVar[] getEnvVars() {
          // Builds a fresh array from the command line's environment map on each call.
          return environmentVariables.entrySet().stream()
            .map(e -> new DockerEnvVarImpl(e.getKey(), e.getValue())).toArray(DockerEnvVar[]::new);
        }

        @Override
        public DockerVolumeBinding[] getVolumeBindings() {
          return uniqueBindings;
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
          // Copying into a new list lets options be appended without touching the request's own
          // list.
          final List<String> result = new LinkedList<>(myRequest.getPortsAsCliOptions());
          result.add("--security-opt=seccomp:unconfined");

          // Options from the container config are split with ParametersListUtil and appended after
          // the fixed options, so they come last on the run command.
          String runCliOptions = myRequest.getTargetConfiguration().getValues().getContainerConfig().getRunCliOptions();
          if (!StringUtil.isEmptyOrSpaces(runCliOptions)) {
            result.addAll(ParametersListUtil.parse(runCliOptions));
          }

          return ArrayUtil.toStringArray(result);
        }

        @Override
        public boolean isCreateContainerOnly() {
          // Only creates the container; it is started explicitly after creation.
          return true;
        }
      };

      // Creating a container only. Start is postponed to `startAndAttach`
      myContainer = RemoteDockerApplicationRuntime.createWithPullImage(myRunner.getDocker(), deployConfig);

      // Starting a container
      myContainer.startAndAttach();

      // Requesting actual port mappings for this container
      Map<Integer, DockerPortBinding> actualPortMappings = loadPortMappings(myContainer);

      // Notify runtime about actual port mappings
      myRequest.getRemotePortsToBind().forEach(portValue -> portValue.localPortBound(actualPortMappings.get(portValue.getContainerPort())));

      // The exec process is created only after the container is started and its port mappings are
      // reported.
      process = DockerExecProcess.Factory.newProcess(myContainer, false);
    } catch (RemoteSdkException | IOException | ServerRuntimeException e) {
      // Docker, IO and server failures are wrapped with the cause's message kept in the text.
      throw new ExecutionException("Can't run process: " + e.getMessage(), e);
    }
    return process;
  }

  /**
   * Keys inspected bindings by container port; a requested port missing from the inspection gets
   * null passed to localPortBound.
   */
  private static Map<Integer, DockerPortBinding> loadPortMappings(RemoteDockerApplicationRuntime container) throws ServerRuntimeException {
    DockerAgentContainerInspection inspection = container.inspect();

    // If two bindings share a container port, the later one wins; bindings 80->8080 then 80->9090
    // leave 80 mapped to 9090.
    return Stream.of(inspection.getPortBindings()).collect(Collectors.toMap(
      DockerPortBinding::getContainerPort,
      Function.identity(),
      (oldValue, newValue) -> newValue
    ));
  }

  /**
   * Groups transferred files by volume root so each distinct root is bound once, all under a
   * per-call random directory.
   */
  private static Collection<DockerVolumeBinding> prepareVolumes(DockerRemoteRequest request) {
    final Map<File, DockerVolumeBinding> result = new HashMap<>();
    // A random UUID keeps mount paths of separate calls apart.
    final String mountRoot = "/tmp/" + UUID.randomUUID().toString() + "/";

    for (var remoteValue : request.getFilesToTransfer()) {
      final File volumeRoot = remoteValue.getVolumeRoot();

      final DockerVolumeBinding binding;
      if (result.containsKey(volumeRoot)) {
        binding = result.get(volumeRoot);
      } else {
        // The index is the map size before insertion, so the first root /home/u/proj becomes
        // <mountRoot>0/proj, and a second root also named proj becomes <mountRoot>1/proj without
        // clashing.
        String containerPath = mountRoot + result.size() + "/" + volumeRoot.getName();
        binding = new DockerVolumeBindingImpl(containerPath, volumeRoot.getPath(), false);
        result.put(volumeRoot, binding);
      }

      // Every transferred value is notified, including ones that reuse a binding created for an
      // earlier value with the same root.
      remoteValue.volumeAttached(binding);
    }

    // HashMap values come back in no guaranteed order.
    return result.values();
  }
}
