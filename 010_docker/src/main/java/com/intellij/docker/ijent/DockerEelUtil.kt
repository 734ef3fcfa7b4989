/*
 * Helpers tie Docker containers to the eel layer. They build a container's eel root path from the
 * Docker path prefix and its shorted id, and they get an eel API through
 * DockerIjentDeployingStrategy. They also find a container by shorted id through the agent that an
 * application service keeps for a server configuration.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.getShortedId
import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.platform.eel.EelPosixApi
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.application
import org.jetbrains.annotations.ApiStatus

/**
 * Typed user-data key for a DockerAgent; the string is only the key's debug name.
 */
val AGENT_KEY: Key<DockerAgent> = Key.create("com.intellij.docker.agent")

/**
 * No separator is added between the prefix and the shorted id.
 */
@ApiStatus.Internal
fun DockerAgentContainer.computeEelRootPath(): String =
  EelDockerMrfsBackend.DOCKER_PATH_PREFIX + this.getShortedId()

@ApiStatus.Internal
suspend fun RemoteServer<DockerCloudConfiguration>.getEelApi(container: DockerAgentContainer): EelPosixApi? {
  return DockerIjentDeployingStrategy.getOrCreateIjentApi(container, this)
}

internal suspend fun getContainerById(
  server: RemoteServer<DockerCloudConfiguration>,
  containerId: ShortedContainerId,
): DockerAgentContainer? {
  // The agent comes from an application-level service and is looked up by the server's
  // configuration.
  val agent = application.service<DockerEelProviderService>().getOrCreateAgent(server.configuration)
  // getOrThrow rethrows a failure to list containers, so null is returned only for a missing or
  // ambiguous id.
  val containers = agent.obtainContainers().getOrThrow()
  // null when there is no match or more than one match
  return containers.singleOrNull { container -> containerId == ShortedContainerId(container.containerId) }
}
