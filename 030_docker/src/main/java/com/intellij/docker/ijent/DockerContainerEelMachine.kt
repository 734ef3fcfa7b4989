/*
 * Binds one Docker container, identified by its descriptor, to an Eel machine whose shared
 * behaviour comes from DockerEelMachine. The base class gets the scope. This subclass supplies how
 * to find the container on a server, how to check it before setup and how to open an IJent session
 * on it. Identity rests on the descriptor alone, so machines with equal descriptors are equal and
 * hash alike.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelUnavailableException
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
class DockerContainerEelMachine(override val descriptor: DockerContainerEelDescriptor, scope: CoroutineScope) :
  DockerEelMachine(scope) {

  override val internalName = "Docker-${descriptor.identityKey}"

  /**
   * Any descriptor other than this machine's own throws IllegalStateException.
   */
  override fun checkDescriptor(descriptor: EelDescriptor) {
    check(descriptor == this.descriptor) { "Wrong descriptor: $descriptor for machine: $this" }
  }

  override val unavailableException: EelUnavailableException = EelUnavailableException(
    DockerBundle.message("cannot.find.container.with.id.0", descriptor.containerIdentifier))

  /**
   * Looks the container up by the descriptor's identifier. Null means the server reports no such
   * container.
   */
  override suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer? =
    server.getContainerById(descriptor.containerIdentifier)

  /**
   * Returns true only when the path's Eel descriptor is a container descriptor equal to this one.
   * Paths with any other descriptor type return false.
   */
  fun ownsPath(path: Path): Boolean {
    val pathDescriptor = path.getEelDescriptor() as? DockerContainerEelDescriptor ?: return false
    return pathDescriptor == descriptor
  }

  /**
   * Compares the container's Eel identifier with the descriptor's and throws
   * IllegalArgumentException on mismatch, though the message prints containerId.
   */
  override fun checkContainerForSetup(container: DockerAgentContainer) {
    require(container.getEelIdentifier() == descriptor.containerIdentifier) {
      "Container ID mismatch: expected ${descriptor.containerIdentifier}, got ${container.containerId}"
    }
  }

  override suspend fun createIjentSession(container: DockerAgentContainer, scope: CoroutineScope): IjentSession<IjentPosixApi> =
    container.createIjentSession(scope)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The exact class comparison stops an instance of a subclass from ever equalling one of this
    // class.
    if (javaClass != other?.javaClass) return false
    other as DockerContainerEelMachine
    return descriptor == other.descriptor
  }

  override fun hashCode(): Int {
    return descriptor.hashCode()
  }
}
