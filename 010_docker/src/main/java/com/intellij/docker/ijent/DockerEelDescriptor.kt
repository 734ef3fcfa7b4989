/*
 * Describes a Docker container's file system as an eel environment, rooted at the Docker path
 * prefix followed by the container's short id. The machine is built from the same id, container
 * and server. Descriptors are equal when both the root path string and the machine match.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.getShortedId
import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
class DockerEelDescriptor(
  val containerId: ShortedContainerId,
  val container: DockerAgentContainer? = null,
  val server: RemoteServer<DockerCloudConfiguration>? = null,
) : EelDescriptorWithoutNativeFileChooserSupport, EelPathBoundDescriptor {

  /**
   * Builds a descriptor from a raw id string alone, with both container and server left null.
   */
  constructor(containerId: String) : this(ShortedContainerId(containerId))

  /**
   * Computed once at construction; rootPath below parses this string again on every read.
   */
  val rootPathString: String = "${EelDockerMrfsBackend.DOCKER_PATH_PREFIX}$containerId"

  override val machine: DockerEelMachine = DockerEelMachine(containerId, container, server)

  override val rootPath: Path get() = Path.of(rootPathString)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as DockerEelDescriptor

    if (rootPathString != other.rootPathString) return false
    if (machine != other.machine) return false

    return true
  }

  override fun hashCode(): Int {
    var result = rootPathString.hashCode()
    result = 31 * result + machine.hashCode()
    return result
  }
}

/** The descriptor of the container's file system; with the server it was found on, when known. */
fun DockerAgentContainer.getEelDescriptor(server: RemoteServer<DockerCloudConfiguration>? = null): DockerEelDescriptor =
  DockerEelDescriptor(getShortedId(), this, server)

/**
 * Never passes a server, so the returned descriptor's server is null.
 */
internal fun createEelDescriptor(container: DockerAgentContainer): DockerEelDescriptor = container.getEelDescriptor()
