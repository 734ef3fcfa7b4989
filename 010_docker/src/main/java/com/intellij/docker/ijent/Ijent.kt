/*
 * Starts IJent inside a Docker container. createIjentSession wraps the server, scope, a display
 * name and the container in a DockerIjentDeployingStrategy and hands it to IjentDeployer.
 * getIjentInstance builds such a session and asks it for an API bound to the container's eel
 * descriptor.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.platform.ijent.IjentDeployer
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * Without an explicit scope, each call makes a new child of the Docker main coroutine scope.
 */
@ApiStatus.Internal
suspend fun DockerAgentContainer.getIjentInstance(
  server: RemoteServer<DockerCloudConfiguration>,
  scope: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(),
): IjentPosixApi? {
  return this.createIjentSession(server, scope).getIjentInstance(createEelDescriptor(this))
}


@ApiStatus.Internal
suspend fun DockerAgentContainer.createIjentSession(
  server: RemoteServer<DockerCloudConfiguration>,
  scope: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(),
): IjentSession<IjentPosixApi> {
  // Label built from the container's id.
  val dockerName = "Docker $containerId"
  val ijentDeployingStrategy = DockerIjentDeployingStrategy(server, scope, dockerName, this)
  return IjentDeployer.createIjentSession(ijentDeployingStrategy)
}
