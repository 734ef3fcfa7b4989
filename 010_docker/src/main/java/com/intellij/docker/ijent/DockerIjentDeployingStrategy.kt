package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.getShortedId
import com.intellij.docker.utils.awaitOnIO
import com.intellij.platform.ijent.IjentDeployer
import com.intellij.platform.ijent.IjentDeployingStrategy
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap

/**
 * Reaches a container for the IDE's IJent: a shell in the container, run by exec through the agent of the server
 * the container was found on. [scope] bounds the API made over it.
 */
class DockerIjentDeployingStrategy(
  private val server: RemoteServer<DockerCloudConfiguration>,
  scope: CoroutineScope,
  private val dockerName: String,
  private val container: DockerAgentContainer,
) : IjentDeployingStrategy {
  init {
    scope.coroutineContext[Job]?.invokeOnCompletion { apis.remove(container.getShortedId()) }
  }

  override suspend fun execute(command: List<String>): ByteArray =
    container.captureExecOutput(command.toTypedArray(), false).awaitOnIO()

  override suspend fun close() {
    apis.remove(container.getShortedId())
  }

  override fun toString(): String = "$dockerName on ${server.name}"

  companion object {
    /** One live API per container. */
    private val apis = ConcurrentHashMap<ShortedContainerId, IjentPosixApi>()

    suspend fun getOrCreateIjentApi(
      container: DockerAgentContainer,
      server: RemoteServer<DockerCloudConfiguration>,
      descriptor: DockerEelDescriptor = createEelDescriptor(container),
    ): IjentPosixApi {
      apis[descriptor.containerId]?.takeIf { it.isRunning }?.let { return it }
      val api = container.createIjentSession(server).getIjentInstance(descriptor)
      return apis.compute(descriptor.containerId) { _, old -> old?.takeIf { it.isRunning } ?: api }!!
    }
  }
}
