/*
 * Implements DockerServiceViewUiUpdatesRpc on the calling side. Each call is sent to
 * invocationHandler as a method name plus an argument array built in parameter order, and the
 * handler's result is then cast to the declared return type.
 */
package com.intellij.docker.splitApi

import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.flow.Flow

/**
 * invocationHandler is the proxy that the descriptor's clientStub passes in, and it carries out
 * every call.
 */
class DockerServiceViewUiUpdatesRpcClientStub(val invocationHandler: suspend (methodName: String, args: Array<out Any?>) -> Any?) : DockerServiceViewUiUpdatesRpc {

  override suspend fun getRuntimeStatusFlow(runtimeId: String, projectId: ProjectId): Flow<DockerStatusDto> = invocationHandler("getRuntimeStatusFlow", arrayOf<Any?>(runtimeId,projectId)) as Flow<DockerStatusDto>

  override suspend fun getRuntimeChildrenFlow(parentId: String, projectId: ProjectId): Flow<List<DockerRuntimeDto>> = invocationHandler("getRuntimeChildrenFlow", arrayOf<Any?>(parentId,projectId)) as Flow<List<DockerRuntimeDto>>

  override suspend fun getUiRequestsFlow(projectId: ProjectId): Flow<DockerUiUpdateRequestDto> = invocationHandler("getUiRequestsFlow", arrayOf<Any?>(projectId)) as Flow<DockerUiUpdateRequestDto>

  override suspend fun getDetailsPresentation(runtimeId: String, projectId: ProjectId): ComponentDirectTransferId? = invocationHandler("getDetailsPresentation", arrayOf<Any?>(runtimeId,projectId)) as ComponentDirectTransferId?

  override suspend fun disposeDetailsPresentation(runtimeId: String, projectId: ProjectId) { invocationHandler("disposeDetailsPresentation", arrayOf<Any?>(runtimeId,projectId)) }

  /**
   * Unit methods ignore whatever the handler returns, so only its completion or its exception
   * reaches the caller.
   */
  override suspend fun deleteRuntimes(runtimeIds: List<String>, projectId: ProjectId) { invocationHandler("deleteRuntimes", arrayOf<Any?>(runtimeIds,projectId)) }
}
