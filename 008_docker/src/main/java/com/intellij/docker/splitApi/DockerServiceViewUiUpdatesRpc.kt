/*
 * Declares the remote API a service view UI uses to follow a project's Docker runtimes. Status and
 * children arrive as flows, and rebuild requests stream from getUiRequestsFlow. A details panel is
 * fetched as a transfer id and later released.
 */
package com.intellij.docker.splitApi

import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.flow.Flow

@Rpc
interface DockerServiceViewUiUpdatesRpc : RemoteApi<Unit> {
  suspend fun getRuntimeStatusFlow(runtimeId: String, projectId: ProjectId): Flow<DockerStatusDto>
  suspend fun getRuntimeChildrenFlow(parentId: String, projectId: ProjectId): Flow<List<DockerRuntimeDto>>
  suspend fun getUiRequestsFlow(projectId: ProjectId): Flow<DockerUiUpdateRequestDto>
  suspend fun getDetailsPresentation(runtimeId: String, projectId: ProjectId): ComponentDirectTransferId?
  suspend fun disposeDetailsPresentation(runtimeId: String, projectId: ProjectId)
  suspend fun deleteRuntimes(runtimeIds: List<String>, projectId: ProjectId)

  companion object {
    // Resolves the implementation through RemoteApiProviderService, using the descriptor found for
    // this interface.
    suspend fun getInstance(): DockerServiceViewUiUpdatesRpc = RemoteApiProviderService.resolve(
      remoteApiDescriptor<DockerServiceViewUiUpdatesRpc>()
    )
  }
}
