/*
 * Starts an IJent agent inside a running Docker container and returns either its session or the
 * API obtained from it. The session path inspects the container, builds a deploying strategy from
 * the server, scope, caller's dispatcher and optional TCP connection info, and hands it to the
 * deployer; the API path calls that and binds the result to the container's descriptor.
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
import com.intellij.platform.ijent.currentCoroutineDispatcher
import com.intellij.remoteServer.configuration.RemoteServer

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
suspend fun DockerAgentContainer.getIjentInstance(
  server: RemoteServer<DockerCloudConfiguration>,
  scope: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(),
): IjentPosixApi {
  // Without an explicit scope, each call gets a new child of the Docker main coroutine scope.
  return createIjentSession(server, scope).getIjentInstance(createEelDescriptor())
}

@ApiStatus.Internal
suspend fun DockerAgentContainer.createIjentSession(
  server: RemoteServer<DockerCloudConfiguration>,
  scope: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(),
  tcpConnectionInfo: TcpConnectionInfo? = null,
): IjentSession<IjentPosixApi> {
  val containerInfo = inspect()
  // Inspection happens before any deployment, so a stopped container fails with
  // IllegalStateException instead of a failed deploy.
  if (!containerInfo.isRunning) {
    throw IllegalStateException("Container ${containerId} is not running")
  }

  // The dispatcher of the calling coroutine is captured here and passed to the strategy.
  val dispatcher = currentCoroutineDispatcher()

  val deployingStrategy = DockerIjentDeployingStrategy(
    server,
    scope,
    dispatcher,
    "Docker $containerId",
    this,
    tcpConnectionInfo
  )

  return IjentDeployer.createIjentSession(deployingStrategy)
}
