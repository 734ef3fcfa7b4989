/*
 * Deploys an IJent agent into a running Docker container and returns either the session or the
 * POSIX API bound to the container's EEL descriptor. A call without an explicit scope gets a fresh
 * child scope of the Docker main coroutine scope.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.impl.inspect
import com.intellij.platform.ijent.IjentDeployer
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.TcpConnectionInfo
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
suspend fun DockerAgentContainer.getIjentInstance(
  server: RemoteServer<DockerCloudConfiguration>,
  scope: CoroutineScope = DockerMainCoroutineScopeHolder.instance.createChildScope(),
): IjentPosixApi = createIjentSession(server, scope).getIjentInstance(createEelDescriptor(this))

@ApiStatus.Internal
suspend fun DockerAgentContainer.createIjentSession(
  server: RemoteServer<DockerCloudConfiguration>,
  scope: CoroutineScope = DockerMainCoroutineScopeHolder.instance.createChildScope(),
  tcpConnectionInfo: TcpConnectionInfo? = null,
): IjentSession<IjentPosixApi> {
  val inspectionInfo = inspect()
  // A stopped container fails here with IllegalStateException naming its id; nothing here starts
  // it, unlike tryInitialize.
  check(inspectionInfo.isRunning) {
    "Container ${containerId} is not running"
  }
  val name = "Docker ${containerId}"
  val strategy = DockerIjentDeployingStrategy(server, scope, name, this, tcpConnectionInfo)
  return IjentDeployer.createIjentSession(strategy)
}
