/*
 * Two contracts for network nodes of the Docker tree: one adds whether the network is predefined,
 * the other adds the docker-java Network the node shows.
 */
package com.intellij.docker.runtimes.presentation

import com.github.dockerjava.api.model.Network
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface

interface DockerNetworkRuntimePresentationInterface : DockerRuntimePresentationInterface {
  val isPredefined: Boolean
}

interface DockerNetworkRuntimeImplPresentationInterface : DockerNetworkRuntimePresentationInterface {
  val network: Network
}
