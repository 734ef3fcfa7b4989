/*
 * Represents one Docker container as an Eel machine by finding the Docker server that hosts it and
 * caching the container handle. toEelApi calls computeContainer, which picks a server through
 * getServer and then looks the container up. A found container is cached, a not-found result is
 * remembered and rethrown, and a connection failure blocks retries for three seconds. The volatile
 * fields let concurrent callers see each other's cached results.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.provider.EelUnavailableException
import com.intellij.remoteServer.configuration.RemoteServer
import java.util.UUID
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DockerEelMachine(val containerId: ShortedContainerId) : EelMachine {
  override val osFamily: EelOsFamily = EelOsFamily.Posix

  @Volatile
  var container: DockerAgentContainer? = null

  @Volatile
  private var lastConnectionAttempt: Long? = null

  @Volatile
  private var cannotFindContainerException: EelUnavailableException? = null

  override val name: String = "Docker: $containerId"

  @Volatile
  private var remoteServerId: UUID? = null

  suspend fun computeContainer(): DockerAgentContainer {
    val server = getServer(containerId)

    val container = container
    // The remembered not-found exception is checked before the cached container, so this instance
    // keeps failing once a server reported the container missing.
    cannotFindContainerException?.let { throw it }
    container?.let { return it }

    // Fails fast within 3000 ms of a failed connection. For example, after a failure at t=10000, a
    // call at t=12500 throws at once, while a call at t=13001 contacts the daemon again.
    lastConnectionAttempt
      ?.takeIf { System.currentTimeMillis() - it <= 3000L }
      ?.let {
        throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"))
      }

    // A null result means the server answered but has no such container, which is cached as a
    // lasting failure rather than a timed one.
    safeCatching { containerFromServer(server, this@DockerEelMachine) }
      .onFailure {
        lastConnectionAttempt = System.currentTimeMillis()
        throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"), it)
      }
      .getOrThrow()
      ?.let {
        this.container = it
        return it
      }
      ?: let {
        val exception = EelUnavailableException(DockerBundle.message("cannot.find.container.with.id.0", containerId))
        cannotFindContainerException = exception
        throw exception
      }
  }

  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    // Equality here uses equals, so any machine with the same containerId is accepted.
    check(descriptor is DockerEelDescriptor && descriptor.machine == this) { "Wrong descriptor: $descriptor for machine: $this" }
    val server = getServer(containerId)
    val initialContainer = computeContainer()
    // A null info keeps the initial container. A stopped container clears the cache so
    // computeContainer looks it up again.
    val container = initialContainer.info?.let { if (!(it.isRunning)) {
      // Container is not running anymore, drop the cached one and look it up again
      this@DockerEelMachine.container = null
      computeContainer()
    } else null } ?: initialContainer
    // The lambda lets the strategy force a fresh lookup by clearing the cache first.
    return DockerIjentDeployingStrategy.getOrCreateIjentApi(server,
                                                            descriptor,
                                                            container.agent,
                                                            container.containerId,
                                                            { this@DockerEelMachine.container = null; computeContainer() })
  }

  /**
   * Tries the remembered server id first, then a search of all servers, and finally the local
   * server.
   */
  private suspend fun getServer(containerId: ShortedContainerId): RemoteServer<DockerCloudConfiguration> {
    val server = remoteServerId
      ?.let { id -> DockerUtils.getDockerServers().firstOrNull { it.uniqueId == id } }
    return server
           ?: resolveServer(containerId)
           ?: DockerUtils.getOrCreateDockerLocalServer()
  }

  private suspend fun resolveServer(containerId: ShortedContainerId): RemoteServer<DockerCloudConfiguration>? {
    // The sentinel id matches no real server, so getServer reaches this check and skips repeating
    // the full scan.
    if (remoteServerId == UNRESOLVED_SERVER_ID) return null
    return DockerUtils.getDockerServers()
      .firstNotNullOfOrNull { server ->
        safeCatching { findContainerOnServer(server, containerId) }
          .getOrNull()
          ?.let { container ->
            if (ShortedContainerId(container.containerId) == containerId) {
              remoteServerId = server.uniqueId
              server
            }
            else null
          }
      }
      ?: run {
        remoteServerId = UNRESOLVED_SERVER_ID
        null
      }
  }

  /**
   * Cached state is ignored. Since osFamily is always Posix, machines compare by containerId.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DockerEelMachine

    if (containerId != other.containerId) return false
    if (osFamily != other.osFamily) return false

    return true
  }

  override fun hashCode(): Int {
    var result = containerId.hashCode()
    result = 31 * result + osFamily.hashCode()
    return result
  }

  companion object {
    // Marks that no Docker server knows the container, so the lookup is not repeated
    private val UNRESOLVED_SERVER_ID = UUID.fromString("e8b12254-2aa9-40bb-acec-f10068ec0c07")
  }
}
