/*
 * RPC contract for a project's Docker servers. Projects are addressed by ProjectId; server and
 * runtime ids travel as strings. getInstance resolves the remote proxy, and
 * DockerServerRuntimeRpcClientStub implements the same methods by forwarding their names.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.flow.Flow

/** The project's Docker servers as the frontend's view asks for them: their runtimes, connecting, removal, deletion. */
@Rpc
interface DockerServerRuntimeRpc : RemoteApi<Unit> {
  suspend fun deleteElements(projectId: ProjectId, runtimeIds: List<String>)
  /**
   * Yields Added and Removed events. The main contributor skips an Added whose id it already
   * holds, so a repeated event adds no second node.
   */
  suspend fun getServerRuntimeFlow(projectId: ProjectId): Flow<DockerServerRuntimeEventDto>
  suspend fun connectToKnownDockerServers(projectId: ProjectId)
  /**
   * serverId comes before projectId here, unlike getOrCreateConnection.
   */
  suspend fun getDockerServerRuntimeDisposalStatusFlow(serverId: String, projectId: ProjectId): Flow<Boolean>
  suspend fun getOrCreateConnection(projectId: ProjectId, serverId: String): Boolean

  companion object {
    suspend fun getInstance(): DockerServerRuntimeRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerServerRuntimeRpc>())
  }
}
