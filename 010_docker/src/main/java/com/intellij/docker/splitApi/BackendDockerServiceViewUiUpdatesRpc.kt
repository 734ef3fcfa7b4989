/*
 * Serves Docker service view data over an RPC interface, looking up everything by project id. Each
 * call first finds the project from its ProjectId, then parses the runtime id string as a UUID and
 * looks it up in the project's DockerRuntimeRegistry. If the project or runtime is not found, the
 * flow calls return an empty flow, the presentation call returns null and the other calls do
 * nothing. Status and children flows are mapped to DTOs as they emit, and details presentation
 * work is switched onto the EDT.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerRuntimeRegistry
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import java.util.UUID

class BackendDockerServiceViewUiUpdatesRpc : DockerServiceViewUiUpdatesRpc {

  override suspend fun getRuntimeStatusFlow(runtimeId: String, projectId: ProjectId): Flow<DockerStatusDto> {
    return projectId.findProjectOrNull()?.getDockerRuntimeById(runtimeId)?.dockerStatusFlow?.map(::convertDockerStatusToDto) ?: emptyFlow()
  }

  override suspend fun getRuntimeChildrenFlow(parentId: String, projectId: ProjectId): Flow<List<DockerRuntimeDto>> {
    // Children for which toDto returns null are dropped from each emitted list, so a list can be
    // shorter than the runtime's children.
    return projectId.findProjectOrNull()?.getDockerRuntimeById(parentId)?.childrenFlow?.map { it.mapNotNull { it.toDto() } } ?: emptyFlow()
  }

  override suspend fun getUiRequestsFlow(projectId: ProjectId): Flow<DockerUiUpdateRequestDto> {
    return projectId.findProjectOrNull()?.let { BackendDockerUiRequestsCollector.getInstance(it).getUiRequests() } ?: emptyFlow()
  }

  override suspend fun getDetailsPresentation(runtimeId: String, projectId: ProjectId): ComponentDirectTransferId? {
    return projectId.findProjectOrNull()?.getDockerRuntimeById(runtimeId)?.let {
      // Building the details presentation runs on the EDT; disposeDetailsPresentation below
      // releases it the same way.
      withContext(Dispatchers.EDT) { it.getDetailsPresentationDto() }
    }
  }

  override suspend fun disposeDetailsPresentation(runtimeId: String, projectId: ProjectId) {
    projectId.findProjectOrNull()?.getDockerRuntimeById(runtimeId)?.let {
      withContext(Dispatchers.EDT) { it.disposeDetails() }
    }
  }

  override suspend fun deleteRuntimes(runtimeIds: List<String>, projectId: ProjectId) {
    val project = projectId.findProjectOrNull() ?: return
    val registry = DockerRuntimeRegistry.getInstance(project)
    // Ids with no registered runtime are skipped, but a malformed id makes UUID.fromString throw
    // and aborts the whole deletion.
    val runtimesToDelete = runtimeIds.mapNotNull { registry.getRuntime(UUID.fromString(it)) }
    // The delete provider is called only with at least one resolved runtime.
    if (runtimesToDelete.isEmpty()) return
    BackendDockerRuntimeDeleteProvider.deleteRuntimeById(project, runtimesToDelete)
  }

  private fun Project.getDockerRuntimeById(id: String): DockerRuntime? =
    DockerRuntimeRegistry.getInstance(this).getRuntime(UUID.fromString(id))
}
