/*
 * Builds Docker target environments from a target configuration, a Docker runtime and an image
 * runtime. createRequest makes a request for the target platform. prepareRemoteEnvironment then
 * takes that request, loads system info, and resolves local ports to the Docker host address. It
 * also prepares volumes, collects ports and run options, and hands them to a new
 * DockerEnvironment. System info and the platform are fetched lazily and cached in plain fields,
 * with no locking.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerSystemInfo;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.engine.DockerNetworkUtil;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration;
import com.intellij.execution.Platform;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentConfiguration;
import com.intellij.execution.target.TargetEnvironmentFactory;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DockerEnvironmentFactory implements TargetEnvironmentFactory {

  private final RemoteDockerRuntime myDocker;
  private final RemoteDockerApplicationRuntime myImageRuntime;
  /**
   * Set on the first successful fetch; stays null if the fetch throws, so the next call tries
   * again.
   */
  private DockerSystemInfo mySystemInfo;

  private final DockerTargetEnvironmentConfiguration myTargetConfiguration;

  /**
   * Filled on the first getTargetPlatform call and reused afterwards.
   */
  private TargetPlatform myTargetPlatform;

  public DockerEnvironmentFactory(RemoteDockerRuntime docker,
                                  RemoteDockerApplicationRuntime imageRuntime,
                                  DockerTargetEnvironmentConfiguration targetConfiguration) {
    myDocker = docker;
    myImageRuntime = imageRuntime;
    myTargetConfiguration = targetConfiguration;
  }

  public RemoteDockerRuntime getDocker() {
    return myDocker;
  }

  @NotNull
  @Override
  public TargetEnvironment prepareRemoteEnvironment(@NotNull TargetEnvironmentRequest request,
                                                    @NotNull ProgressIndicator indicator) {
    // The assert checks only when assertions are enabled; otherwise a wrong type fails at the cast
    // below with ClassCastException.
    assert request instanceof DockerRemoteRequest;

    indicator.setText(DockerBundle.message("progress.text.preparing.docker.target"));

    try {
      // The method is called here to make sure DockerSystemInfo is initialized and we can use it if required.
      getSystemInfo();
    }
    catch (ServerRuntimeException e) {
      // The method declares no checked exceptions, so a failed system-info fetch is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }

    DockerRemoteRequest requestImpl = (DockerRemoteRequest)request;

    List<DockerRemoteRequest.LocalPortTargetValue> localPorts = requestImpl.getLocalPortsToAccess();

    // The host address is looked up only when some local port must be reached.
    if (!localPorts.isEmpty()) {
      DockerCloudConfiguration dockerCloudConfiguration = myImageRuntime.getDockerRuntime().getConfiguration();
      String hostAddress = DockerNetworkUtil.getHostAddress(dockerCloudConfiguration);

      // Every local port target resolves against the same host address.
      localPorts.forEach(targetValue -> targetValue.resolve(hostAddress));
    }

    try {
      // Run options come from the request's target configuration, not the factory's field.
      String runCliOptions = requestImpl.getTargetConfiguration().getValues().getContainerConfig().getRunCliOptions();

      List<DockerVolumeBinding> bindings = requestImpl.prepareAgentVolumes(indicator);

      List<DockerRemoteRequest.BoundPortValue> ports = requestImpl.getRemotePortsToBind();
      return new DockerEnvironment(this, myImageRuntime, requestImpl, runCliOptions, bindings, ports);
    }
    catch (IOException e) {
      // An IOException from preparing volumes is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public DockerSystemInfo getSystemInfo() throws ServerRuntimeException {
    if (mySystemInfo == null) {
      mySystemInfo = myImageRuntime.getSystemInfo();
    }
    return mySystemInfo;
  }

  @Override
  public @NotNull TargetEnvironmentConfiguration getTargetConfiguration() {
    return myTargetConfiguration;
  }

  @Override
  public @NotNull TargetPlatform getTargetPlatform() {
    if (myTargetPlatform == null) {
      try {
        getSystemInfo();
      }
      catch (ServerRuntimeException e) {
        // A failed system-info fetch leaves the platform unset, so a later call tries again.
        throw new IllegalStateException(e);
      }

      // TODO Perform lazy retrieval for architecture and platform type.
      myTargetPlatform = new TargetPlatform(Platform.UNIX, TargetPlatform.Arch.x64bit);
    }
    return myTargetPlatform;
  }

  @Override
  public @NotNull TargetEnvironmentRequest createRequest() {
    // Each request gets the cached platform, so the first request triggers the system-info fetch.
    return new DockerRemoteRequest(myTargetConfiguration, getTargetPlatform());
  }
}
