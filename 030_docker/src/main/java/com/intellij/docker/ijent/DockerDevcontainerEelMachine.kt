/*
 * Binds a devcontainer, identified by its descriptor's container identifier, to an Eel machine
 * built on DockerEelMachine. It follows the plain container machine, except that every container
 * it handles must be recognised as a devcontainer by asDevcontainer. Lookup, the pre-setup check
 * and session creation each throw otherwise. The devcontainer view, not the raw container,
 * supplies the identifier that is checked and opens the IJent session. Equality and hashing depend
 * only on the descriptor.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer.Companion.asDevcontainer
import com.intellij.docker.agent.devcontainers.devcontainerId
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
class DockerDevcontainerEelMachine(override val descriptor: DockerDevcontainerEelDescriptor,
                                   scope: CoroutineScope)
  : DockerEelMachine(scope) {
  /**
   * Any descriptor other than this machine's own throws IllegalStateException.
   */
  override fun checkDescriptor(descriptor: EelDescriptor) {
    check(descriptor == this.descriptor) { "Wrong descriptor: $descriptor for machine: $this" }
  }

  override val internalName: String = "Devcontainer-${descriptor.identityKey}"

  override val unavailableException: EelUnavailableException = EelUnavailableException(
    DockerBundle.message("cannot.find.container.with.id.0", descriptor.containerIdentifier))

  /**
   * Null from the server is passed through unchanged. A non-null container that asDevcontainer
   * rejects throws IllegalStateException instead of being returned.
   */
  override suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer? {
    val devcontainerId = descriptor.containerIdentifier
    val container = server.getDevcontainerById(devcontainerId)
    if (container != null) {
      check(container.asDevcontainer() != null) {
        "Container ${container.containerId} is not a devcontainer but was expected to be"
      }
    }
    return container
  }

  /**
   * Returns true only for paths whose descriptor is a devcontainer descriptor equal to this one,
   * so plain container paths return false.
   */
  fun ownsPath(path: Path): Boolean {
    val pathDescriptor = path.getEelDescriptor() as? DockerDevcontainerEelDescriptor ?: return false
    return pathDescriptor == descriptor
  }

  override fun checkContainerForSetup(container: DockerAgentContainer) {
    // A container that is not a devcontainer fails here with IllegalStateException, before the
    // identifier is checked at all.
    val devcontainer = container.asDevcontainer() ?: error("Container ${container.containerId} is not a devcontainer")
    // The identifier comes from the devcontainer view, and a mismatch throws
    // IllegalArgumentException.
    require(devcontainer.getEelIdentifier() == descriptor.containerIdentifier) {
      "Devcontainer ID mismatch: expected ${descriptor.containerIdentifier}, got ${devcontainer.devcontainerId}"
    }
  }

  override suspend fun createIjentSession(container: DockerAgentContainer, scope: CoroutineScope): IjentSession<IjentPosixApi> {
    // The session is opened through the devcontainer wrapper rather than the raw container, and
    // fails the same way if the wrapper is missing.
    return checkNotNull(container.asDevcontainer()) { "Container ${container.containerId} is not a devcontainer" }
      .createIjentSession(scope)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The exact class comparison keeps subclass instances from being equal to this class.
    if (javaClass != other?.javaClass) return false
    other as DockerDevcontainerEelMachine
    return descriptor == other.descriptor
  }

  override fun hashCode(): Int {
    return descriptor.hashCode()
  }
}
