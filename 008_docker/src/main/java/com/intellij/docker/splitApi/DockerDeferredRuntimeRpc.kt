package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import kotlinx.coroutines.flow.Flow

/** A deployment under way or failed: its job's status and its node's status. */
@Rpc
interface DockerDeferredRuntimeRpc : RemoteApi<Unit> {
  suspend fun getJobStatusFlow(runtimeId: String, parentServerRuntimeId: String, projectId: ProjectId): Flow<DockerJobStatusDto>
  suspend fun getStatusFlow(runtimeId: String, parentServerRuntimeId: String, projectId: ProjectId): Flow<DockerStatusDto>
}
