/*
 * Exposes Docker server runtimes of a project over RPC by resolving the project and Docker remote
 * servers from ids, then delegating to the project's runtimes manager and event collectors. An
 * unknown project gives an empty flow, false or no action instead of an error. The runtime event
 * flow comes from the project's event collector, which first gets an "added" event for each
 * configured Docker server. Each server's configuration keeps a connected flag, set after a
 * connection succeeds and read later to reconnect those servers.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.utils.DockerUtils
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import com.intellij.remoteServer.configuration.RemoteServersManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.future.asDeferred
import java.util.UUID

class BackendDockerRuntimeRpc : DockerServerRuntimeRpc {
  override suspend fun deleteElements(projectId: ProjectId, runtimeIds: List<String>) {
    BackendDockerServiceViewUiUpdatesRpc().deleteRuntimes(runtimeIds, projectId)
  }

  override suspend fun getServerRuntimeFlow(projectId: ProjectId): Flow<DockerServerRuntimeEventDto> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    val runtimeEventsCollector = DockerRuntimeEventsCollector.getInstance(project)
    val runtimesManager = DockerServerRuntimesManager.getInstance(project)
    val servers = RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())
    // Getting each server's runtime before firing its "added" event means the event stream starts
    // with every configured server, not only ones created later.
    servers.map {
      runtimesManager.getServerRuntime(it)
    }.onEach {
      runtimeEventsCollector.fireServerRuntimeAdded(it.server)
    }.also { existingServerRuntimes ->
      thisLogger().trace { "Existing server runtimes: $existingServerRuntimes" }
    }
    return runtimeEventsCollector.getServerEvents()
  }

  override suspend fun getOrCreateConnection(projectId: ProjectId, serverId: String): Boolean {
    val project = projectId.findProjectOrNull() ?: return false
    // A malformed id makes UUID.fromString throw rather than return false; only an unknown server
    // gives false.
    val server = RemoteServersManager.getInstance().findById(UUID.fromString(serverId)) ?: return false
    // If the connection future fails, await throws, so the connected flag stays unset.
    DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).asDeferred().await()
    (server.configuration as DockerCloudConfiguration).connected = true
    return true
  }

  override suspend fun getDockerServerRuntimeDisposalStatusFlow(serverId: String, projectId: ProjectId): Flow<Boolean> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()
    val server = RemoteServersManager.getInstance().findById(UUID.fromString(serverId)) ?: return emptyFlow()
    return DockerServerRuntimesManager.getInstance(project).getServerRuntime(server).getDisposedStatusFlow()
  }

  override suspend fun connectToKnownDockerServers(projectId: ProjectId) {
    val project = projectId.findProjectOrNull() ?: return
    // Connections start without waiting; each one that succeeds records a request to expand its
    // runtime's node, and a failed one records nothing.
    DockerUtils.getDockerServers().asSequence()
      .filter { (it.configuration as DockerCloudConfiguration).connected }
      .forEach { server ->
        DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).thenAccept { runtime ->
          BackendDockerUiRequestsCollector.getInstance(project).recordUiUpdateRequest(DockerUiUpdateRequestDto.UpdatePresentationById(runtime.uniqueId.toString(), null, null, DockerNodeUpdateKind.EXPAND))
        }
      }
  }
}
