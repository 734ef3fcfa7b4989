/*
 * Accumulates container-to-host port bindings and, alongside them, the list of container ports to
 * expose. Every add method appends to both lists, so each binding contributes exactly one exposed
 * port, in the same order as the bindings.
 */
package com.intellij.docker.remote.run.common;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PortsBuilder {
  @NotNull
  private final ImmutableList.Builder<Integer> myExposedPorts;
  @NotNull
  private final ImmutableList.Builder<DockerPortBinding> myPortBinding;

  private PortsBuilder() {
    myExposedPorts = ImmutableList.builder();
    myPortBinding = ImmutableList.builder();
  }

  @NotNull
  public static PortsBuilder builder() {
    return new PortsBuilder();
  }

  @NotNull
  public PortsBuilder addPortBinding(int containerPort, int hostPort) {
    DockerPortBindingImpl binding = new DockerPortBindingImpl();
    binding.setContainerPort(containerPort);
    binding.setHostPort(hostPort);

    myPortBinding.add(binding);
    // The container port is also recorded as exposed; addPortBinding(8080, 18080) yields one
    // binding and exposed port 8080.
    myExposedPorts.add(containerPort);
    return this;
  }

  @NotNull
  public PortsBuilder addPortBindings(List<? extends DockerPortBinding> bindings) {
    myPortBinding.addAll(bindings);
    // Container ports are appended in the same order as the bindings; duplicate ports are not
    // removed.
    myExposedPorts.addAll(ContainerUtil.map(bindings, portBinding -> portBinding.getContainerPort()));
    return this;
  }

  /**
   * Snapshots what has been added so far; calling this again after more adds returns the larger
   * list.
   */
  public DockerPortBinding[] buildPortBindings() {
    ImmutableList<DockerPortBinding> result = myPortBinding.build();
    return result.toArray(new DockerPortBinding[] {});
  }

  public Integer @NotNull [] buildExposedPorts() {
    ImmutableList<Integer> exposedPorts = myExposedPorts.build();
    return exposedPorts.toArray(new Integer[] {});
  }
}
