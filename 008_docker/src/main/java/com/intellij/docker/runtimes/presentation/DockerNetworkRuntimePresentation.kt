/*
 * Abstract network presentation layered on the physical runtime base and the network contract.
 */
package com.intellij.docker.runtimes.presentation

abstract class DockerNetworkRuntimePresentation : DockerPhysicalRuntimePresentation(), DockerNetworkRuntimePresentationInterface {

  override val isPredefined: Boolean
    get() = TODO()
}
