/*
 * Implements the server RPC contract by packing each call into its method name and an argument
 * array, then awaiting invocationHandler. Values are cast to the declared return type, so a
 * handler that returns another type fails at that cast.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.flow.Flow

/** Forwards the method name and arguments, in declaration order, to invocationHandler. */
class DockerServerRuntimeRpcClientStub(val invocationHandler: suspend (methodName: String, args: Array<out Any?>) -> Any?) : DockerServerRuntimeRpc {
  override suspend fun deleteElements(projectId: ProjectId, runtimeIds: List<String>) {
    // Arguments go in parameter order, projectId first, so a handler that dispatches by name must
    // read them in that order.
    invocationHandler("deleteElements", arrayOf<Any?>(projectId, runtimeIds))
  }

  override suspend fun getServerRuntimeFlow(projectId: ProjectId): Flow<DockerServerRuntimeEventDto> =
    invocationHandler("getServerRuntimeFlow", arrayOf<Any?>(projectId)) as Flow<DockerServerRuntimeEventDto>

  override suspend fun connectToKnownDockerServers(projectId: ProjectId) {
    invocationHandler("connectToKnownDockerServers", arrayOf<Any?>(projectId))
  }

  /**
   * The array holds serverId first and projectId second, following this method's parameter order.
   */
  override suspend fun getDockerServerRuntimeDisposalStatusFlow(serverId: String, projectId: ProjectId): Flow<Boolean> =
    invocationHandler("getDockerServerRuntimeDisposalStatusFlow", arrayOf<Any?>(serverId, projectId)) as Flow<Boolean>

  /**
   * The array holds projectId then serverId; the result is cast to Boolean, so the handler must
   * return a Boolean.
   */
  override suspend fun getOrCreateConnection(projectId: ProjectId, serverId: String): Boolean =
    invocationHandler("getOrCreateConnection", arrayOf<Any?>(projectId, serverId)) as Boolean
}
