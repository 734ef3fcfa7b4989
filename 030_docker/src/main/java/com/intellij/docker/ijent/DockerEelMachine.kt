/*
 * Keeps one Docker container and one IJent session per machine and turns an Eel descriptor into an
 * EelApi backed by that session. toEelApi reuses a running cached session, or else, under
 * sessionMutex, creates one for the container from getRunningServerAndContainer. That method,
 * under mutex, resolves the server and container and resolves again if the container is stopped or
 * its agent scope is inactive. A failed lookup is remembered and rethrown until the container is
 * invalidated or replaced, and a daemon connection error blocks new attempts for three seconds.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelUnavailableException
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.CancellationException

@ApiStatus.Internal
abstract class DockerEelMachine @VisibleForTesting constructor(
  private val scope: CoroutineScope
) : EelMachine {
  /**
   * Volatile because cachedContainer reads it without taking the mutex, while writes happen under
   * the mutex.
   */
  @Volatile
  private var container: DockerAgentContainer? = null
  /**
   * The mutex guards the container, the server hint, the throttle time and the cached failure, and
   * sessionMutex guards the session. toEelApi takes sessionMutex and then the mutex inside
   * getRunningServerAndContainer, so that is the nesting order.
   */
  private val mutex = Mutex()
  private val sessionMutex = Mutex()
  /**
   * The server where the last descriptor without an endpoint found its container; it is tried
   * first next time, and doInvalidateContainer does not clear it.
   */
  private var serverHintForObsolete: RemoteServer<DockerCloudConfiguration>? = null
  /**
   * Assigned only when a fresh lookup fails with an unexpected error, and read by checkThrottling.
   */
  private var lastConnectionAttempt: Long? = null
  /**
   * A remembered "not found" failure that resolveServerAndContainer rethrows at once until
   * doInvalidateContainer clears it.
   */
  private var cannotFindContainerException: EelUnavailableException? = null

  @Volatile
  private var cachedIjentSession: IjentSession<IjentPosixApi>? = null

  abstract val descriptor: DockerEelDescriptor

  val cachedContainer: DockerAgentContainer?
    get() = container

  protected abstract suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer?

  protected abstract suspend fun createIjentSession(container: DockerAgentContainer, scope: CoroutineScope): IjentSession<IjentPosixApi>

  protected abstract fun checkDescriptor(descriptor: EelDescriptor)

  protected abstract fun checkContainerForSetup(container: DockerAgentContainer)

  protected abstract val unavailableException: EelUnavailableException

  suspend fun computeContainer(): DockerAgentContainer? {
    return mutex.withLock {
      resolveServerAndContainer().second
    }
  }

  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    checkDescriptor(descriptor)

    // Lock-free fast path. A cached session that is no longer running falls through to the locked
    // path.
    cachedIjentSession?.takeIf { it.isRunning }?.let { return it.getIjentInstance(descriptor) }

    val ijentSession = sessionMutex.withLock {
      // Checked again under the lock so that concurrent callers create only one session.
      cachedIjentSession?.takeIf { it.isRunning } ?: run {
        val (_, container) = getRunningServerAndContainer()
        createIjentSession(container, scope).also { cachedIjentSession = it }
      }
    }
    return ijentSession.getIjentInstance(descriptor)
  }

  internal suspend fun setupContainer(container: DockerAgentContainer) {
    mutex.withLock {
      checkContainerForSetup(container)
      // Also drops any remembered lookup failure, so later calls use the new container instead of
      // rethrowing.
      doInvalidateContainer()
      this.container = container
    }
  }

  @VisibleForTesting
  internal suspend fun getRunningServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> = mutex.withLock {
    val serverAndContainer = resolveServerAndContainer()
    val containerInfo = serverAndContainer.second.info
    if (containerInfo?.isRunning == true && serverAndContainer.second.agent.scope.isActive) {
      serverAndContainer
    }
    else {
      // The known container is stopped or its agent is gone: drop it and resolve again.
      doInvalidateContainer()
      // This second result is returned without a running check. The container is now null, so the
      // lookup starts fresh.
      resolveServerAndContainer()
    }
  }

  internal suspend fun invalidateContainer() = mutex.withLock {
    doInvalidateContainer()
  }

  suspend fun invalidateSession() = sessionMutex.withLock {
    val session = cachedIjentSession
    if (session?.isRunning == true) {
      session.close()
    }
    cachedIjentSession = null
  }

  @VisibleForTesting
  internal suspend fun resolveServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    // A remembered failure is rethrown before throttling is checked.
    cannotFindContainerException?.let { throw it }

    checkThrottling()

    return container?.let {
      resolveServerForCached(it)
    } ?: resolveFresh()
  }

  private fun checkThrottling() {
    lastConnectionAttempt?.let {
      // For example, after a failure at 10000 ms, a call at 12500 ms (2500 ≤ 3000) throws, while a
      // call at 13001 ms goes on.
      if (System.currentTimeMillis() - it <= THROTTLE_DURATION_MS) {
        throw EelUnavailableException(
          DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"))
      }
    }
  }

  /**
   * A server found for the descriptor is paired with the cached container without asking Docker
   * again. With an endpoint but no server, it throws. Otherwise the lookup without an endpoint may
   * replace the cached container.
   */
  private suspend fun resolveServerForCached(
    cached: DockerAgentContainer
  ): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> =
    tryFindDockerServer(descriptor)
      ?.let { it to cached }
    ?: descriptor.endpoint?.run {
    throw EelUnavailableException(DockerBundle.message("docker.server.not.found.for.endpoint", descriptor.endpoint))
  }
    ?: resolveForObsoleteFormat()?.also { container = it.second }
    ?: throwCannotFindContainerException()

  /**
   * Unavailable and cancellation errors pass through unchanged. Any other error starts the
   * throttle window and is wrapped. No container found records a lasting failure, and a result is
   * cached.
   */
  private suspend fun resolveFresh(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> = (try {
    if (descriptor.endpoint != null) {
      resolveWithEndpoint()
    }
    else {
      resolveForObsoleteFormat()
    }
  }
  catch (e: EelUnavailableException) {
    throw e
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    lastConnectionAttempt = System.currentTimeMillis()
    throw EelUnavailableException(DockerBundle.message("DockerTargetTerminalStepBase.error.cannot.connect.to.daemon"), e)
  }
    ?: throwCannotFindContainerException()).also { container = it.second }

  private suspend fun resolveWithEndpoint(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
    val server: RemoteServer<DockerCloudConfiguration> = tryFindDockerServer(descriptor)
                                                         ?: throw EelUnavailableException(
                                                           DockerBundle.message("docker.server.not.found.for.endpoint",
                                                                                descriptor.endpoint))
    return resolveContainer(server)?.let { server to it }
  }

  /**
   * The exception is stored before it is thrown, so later resolutions fail fast with the same
   * instance.
   */
  private fun throwCannotFindContainerException(): Nothing {
    val exception = unavailableException
    cannotFindContainerException = exception
    throw exception
  }

  /**
   * Tries the hinted server first, then the local server when none are configured, and otherwise
   * searches every configured server. Each success updates the hint.
   */
  private suspend fun resolveForObsoleteFormat(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
    serverHintForObsolete?.let { server ->
      resolveContainer(server)?.let { return server to it }
    }

    val servers = DockerUtils.getDockerServers().toSet()
    // Without configured servers, fall back to the local Docker server.
    if (servers.isEmpty()) {
      val localServer = DockerUtils.getOrCreateDockerLocalServer()
      return resolveContainer(localServer)?.let { localServer to it }?.also { serverHintForObsolete = it.first }
    }
    return findContainerInAnyServer(servers) { resolveContainer(it) }?.also { (server, _) -> serverHintForObsolete = server }
  }

  /**
   * Leaves the IJent session and the server hint untouched.
   */
  private fun doInvalidateContainer() {
    container = null
    cannotFindContainerException = null
  }

  companion object {
    private const val THROTTLE_DURATION_MS = 3_000L
  }
}
