/*
 * Defines the RPC contract by which a frontend reads the registry tree level by level, from
 * registries through namespaces and repositories down to tags. The same contract lets the frontend
 * ask the backend to add, edit, refresh and remove registries and to pull. Tree nodes cross as
 * small serializable DTOs built by the mapping functions here. Changes reach frontends as events
 * from a shared flow that replays recent ones, and the count of configured servers comes as a
 * one-value flow.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.view.registry.node.DockerNamespaceNode
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.Serializable

/**
 * The registry tree as the frontend asks the backend for it over RPC.
 */
interface DockerRegistryApi {
  suspend fun getDockerRegistryFlow(): Flow<DockerRegistryEventDto>
  suspend fun getDockerNamespaces(id: String): List<DockerRegistryNamespaceDto>
  suspend fun getDockerRepositories(id: String, namespaceId: String): List<DockerRegistryRepositoryDto>
  /**
   * A tag is addressed by its registry, namespace and repository ids together.
   */
  suspend fun getDockerTags(id: String, namespaceId: String, repoId: String): List<DockerRegistryTagDto>
  suspend fun removeRegistry(id: String)
  suspend fun removeRegistries(ids: List<String>)
  suspend fun refreshRegistry(id: String, projectId: ProjectId)
  suspend fun addRegistry(projectId: ProjectId)
  suspend fun editRegistry(projectId: ProjectId, registryId: String)
  suspend fun getDockerServerCountFlow(): Flow<Int>
  suspend fun pullActionPerformed(projectId: ProjectId, nodeId: String, registryId: String)
  suspend fun getTagNodePanelId(registryId: String, tagId: String): ComponentDirectTransferId?
  suspend fun getRepositoryNodePanelId(registryId: String, repoId: String): ComponentDirectTransferId?
}

@Serializable
data class DockerRegistryDto(val id: String, val name: String, val address: String)

@Serializable
data class DockerRegistryNamespaceDto(val id: String, val name: String)

/**
 * id comes from the repository model and nodeId from its tree node; the two are separate values,
 * and the tag DTO is built the same way.
 */
@Serializable
data class DockerRegistryRepositoryDto(val id: String, val nodeId: String, val name: String)

@Serializable
data class DockerRegistryTagDto(val id: String, val nodeId: String, val name: String)

/** What happened to a registry of the tree; a refreshed one keeps the id the frontend knows it by. */
sealed class DockerRegistryEventDto {
  data class Added(val registry: DockerRegistryDto) : DockerRegistryEventDto()
  data class Refreshed(val id: String, val registry: DockerRegistryDto, val projectId: ProjectId) : DockerRegistryEventDto()
}

/**
 * The DTO's id is the root's registryId, not the configuration's name, which travels separately.
 */
fun toRegistryDto(root: DockerRegistryRoot): DockerRegistryDto =
  DockerRegistryDto(root.registryId, root.configuration.name, root.configuration.address)

fun toNamespaceDto(node: DockerNamespaceNode): DockerRegistryNamespaceDto =
  DockerRegistryNamespaceDto(node.namespace.id, node.namespace.name)

fun toRepositoryDto(node: DockerRepositoryNode): DockerRegistryRepositoryDto =
  DockerRegistryRepositoryDto(node.repository.id, node.nodeId, node.repository.name)

fun toTagDto(node: DockerRegistryTagNode): DockerRegistryTagDto =
  DockerRegistryTagDto(node.tag.id, node.nodeId, node.tag.name)

/** The registry tree's events, shared by all its frontends; the last ones are replayed to a new one. */
@Service
class DockerRegistryEventCollector {
  // With replay = 64, a frontend that subscribes late still receives up to the last 64 events;
  // older ones never reach it.
  private val events = MutableSharedFlow<DockerRegistryEventDto>(replay = 64)

  fun getServerEvents(): Flow<DockerRegistryEventDto> = events

  fun fireRegistryAdded(registry: DockerRegistryDto) {
    // tryEmit does not suspend, so this can be called from non-suspending code; its boolean result
    // is not checked.
    events.tryEmit(DockerRegistryEventDto.Added(registry))
  }

  fun fireRegistryRefreshed(id: String, registry: DockerRegistryDto, projectId: ProjectId) {
    events.tryEmit(DockerRegistryEventDto.Refreshed(id, registry, projectId))
  }

  companion object {
    @JvmStatic
    fun getInstance(): DockerRegistryEventCollector =
      ApplicationManager.getApplication().getService(DockerRegistryEventCollector::class.java)
  }
}

/**
 * The count is read each time the property is read and is sent as a single value, so a flow
 * already taken never sees later changes to the servers.
 */
@Service
class DockerServerEventCollector {
  /** How many Docker connections are configured. */
  val dockerServerCount: Flow<Int> get() = flowOf(DockerUtils.getDockerServers().size)

  companion object {
    @JvmStatic
    fun getInstance(): DockerServerEventCollector =
      ApplicationManager.getApplication().getService(DockerServerEventCollector::class.java)
  }
}
