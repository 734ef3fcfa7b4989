/*
 * Streams a deferred runtime's job status and Docker status to the client by resolving the
 * project, the parent server and the runtime from the ids passed in. Both flow methods share one
 * lookup and fall back to an empty flow when any step finds nothing.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import com.intellij.remoteServer.configuration.RemoteServersManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import java.util.UUID

internal class BackendDockerDeferredRuntimeRpc : DockerDeferredRuntimeRpc {
  override suspend fun getJobStatusFlow(runtimeId: String,
                                        parentServerRuntimeId: String,
                                        projectId: ProjectId): Flow<DockerJobStatusDto> {
    val runtime = findBackendDeferredRuntime(runtimeId, parentServerRuntimeId, projectId)
    // An empty flow completes at once, so a caller asking about a runtime that cannot be found
    // gets no values instead of an error.
    return runtime?.jobState ?: emptyFlow()
  }

  override suspend fun getStatusFlow(runtimeId: String,
                                     parentServerRuntimeId: String,
                                     projectId: ProjectId): Flow<DockerStatusDto> {
    val runtime = findBackendDeferredRuntime(runtimeId, parentServerRuntimeId, projectId)
    // Each status is converted to its DTO as it is emitted, so the flow keeps running for as long
    // as the runtime's status flow does.
    return runtime?.dockerStatusFlow?.map(::convertDockerStatusToDto) ?: emptyFlow()
  }

  private fun findBackendDeferredRuntime(runtimeId: String, parentServerRuntimeId: String, projectId: ProjectId): DockerDeferredRuntime<*>? {
    val project = projectId.findProjectOrNull() ?: return null
    // UUID.fromString throws on a malformed string instead of returning null, so only a
    // well-formed but unknown server id gives null here.
    val server = RemoteServersManager.getInstance().findById(UUID.fromString(parentServerRuntimeId)) ?: return null
    val serverRuntime = DockerServerRuntimesManager.getInstance(project).getServerRuntime(server)
    return serverRuntime.runtimesManager.getDeferredRuntimeById(UUID.fromString(runtimeId))
  }
}
