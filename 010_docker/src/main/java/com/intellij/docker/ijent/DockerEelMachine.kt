/*
 * Represents one Docker container as a Posix machine and turns a descriptor for it into an API by
 * finding the container, checking that it runs and passing it to the deploying strategy. The
 * server used for lookups is picked from the remembered server id, then by searching every Docker
 * server for the container, then falling back to the local server. The found container, the
 * failure state and the server id sit in volatile fields shared by all calls.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.util.UUID

@ApiStatus.Internal
class DockerEelMachine internal constructor(
  val containerId: ShortedContainerId,
) : EelMachine {
  /** A machine for a container already found on a server. */
  internal constructor(containerId: ShortedContainerId, container: DockerAgentContainer?, server: RemoteServer<DockerCloudConfiguration>?) : this(containerId) {
    this.container = container
    // A null server leaves the id null, so the first getServer call searches all servers through
    // resolveServer.
    remoteServerId = server?.uniqueId
  }

  override val osFamily: EelOsFamily = EelOsFamily.Posix

  @Volatile
  var container: DockerAgentContainer? = null

  @Volatile
  private var lastConnectionAttempt: Long? = null

  @Volatile
  private var cannotFindContainerException: IOException? = null

  override val name: String = "Docker: $containerId"

  @Volatile
  private var remoteServerId: UUID? = null

  companion object {
    // Marks that no known server hosts the container, so the lookup is not repeated.
    private val UNRESOLVED_SERVER_ID: UUID = UUID.fromString("e8b12254-2aa9-40bb-acec-f10068ec0c07")
  }

  /**
   * The server is resolved first, even when a kept container is then returned, so a server search
   * may run before the cache is checked.
   */
  suspend fun computeContainer(): DockerAgentContainer {
    val server: RemoteServer<DockerCloudConfiguration> = getServer(containerId)
    // A container once reported missing stays missing: invalidateContainer does not clear this
    // stored exception.
    cannotFindContainerException?.let { throw it }
    container?.let {
      return it
    }
    val lastConnectionAttempt1 = lastConnectionAttempt
    // Do not retry a failed connection within 3 seconds.
    if (lastConnectionAttempt1 != null && System.currentTimeMillis() - lastConnectionAttempt1 <= 3000) {
      throw IOException("Cannot connect to docker server.")
    }
    // A thrown failure counts as a connection problem and starts the retry window; a null result
    // means the server answered without this container. Example: failure at 10000 ms, next call at
    // 12500 ms throws, a call at 13001 ms retries.
    return (safeCatching { getContainerById(server, containerId) }
      .onFailure {
        lastConnectionAttempt = System.currentTimeMillis()
        throw IOException("Cannot connect to docker server.", it)
      }
      .getOrNull() ?: run {
        val exception = IOException("Cannot find container with id: $containerId")
        cannotFindContainerException = exception
        throw exception
      })
      .also {
        container = it
      }
  }

  /** Drops the container found, so that the next call finds it anew (after it was started, say). */
  fun invalidateContainer() {
    container = null
  }

  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    // Only descriptors built for this machine pass; otherwise check throws IllegalStateException.
    check(descriptor is DockerEelDescriptor && descriptor.machine == this) {
      "Wrong descriptor: $descriptor for machine: $this"
    }
    val server = getServer(containerId)
    val container = computeContainer()
    // A kept inspection that says stopped is made anew: the container may have been started elsewhere since.
    val containerInfo = container.info?.takeIf { it.isRunning } ?: container.inspect()
    // A null inspection does not stop the call; only a known non-running state does.
    if (containerInfo != null && !containerInfo.isRunning) {
      throw IOException("Container is not running")
    }

    return DockerIjentDeployingStrategy.getOrCreateIjentApi(container, server, descriptor)
  }

  private suspend fun getServer(containerId: ShortedContainerId): RemoteServer<DockerCloudConfiguration> {
    val serverId = remoteServerId
    return DockerUtils.getDockerServers().find { it.uniqueId == serverId }
           ?: resolveServer(containerId)
           ?: DockerUtils.getOrCreateDockerLocalServer()
  }

  private suspend fun resolveServer(containerId: ShortedContainerId): RemoteServer<DockerCloudConfiguration>? {
    if (remoteServerId == UNRESOLVED_SERVER_ID) {
      return null
    }
    // Takes the first server whose returned container id, shortened, equals this one; errors on a
    // server count as not found.
    return DockerUtils.getDockerServers().find { remoteServer ->
      safeCatching { getContainerById(remoteServer, containerId) }.getOrNull()
        ?.let { ShortedContainerId(it.containerId) == containerId } == true
    }.also {
      if (it != null) {
        remoteServerId = it.uniqueId
      }
      else {
        remoteServerId = UNRESOLVED_SERVER_ID
      }
    }
  }

  /**
   * Only containerId and osFamily count, so the kept container and server state never affect
   * equality or hashing.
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
}
