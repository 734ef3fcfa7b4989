/*
 * Serves the backend side of the Docker registry API by turning registry tree nodes, found by
 * string ids, into DTOs, or by passing user actions on to the registry action helpers with the
 * caller's project id. Registry state reaches the client in two steps: each current root is posted
 * as an added event on a shared collector, and then that collector's event flow is returned.
 * Lookups that find nothing give an empty list or null instead of failing. Panel component ids are
 * read on the EDT.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.action.registry.AddDockerRegistryActionUtils
import com.intellij.docker.action.registry.DockerRegistryEditConfigurationActionUtils
import com.intellij.docker.action.registry.DockerRegistryPullActionUtils
import com.intellij.docker.action.registry.DockerRegistryRefreshActionUtils
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.application.EDT
import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

internal class DockerRegistryBackendApi : DockerRegistryApi {
  /**
   * The same collector instance fires the added events and supplies the flow, so the current roots
   * go through that one event channel.
   */
  override suspend fun getDockerRegistryFlow(): Flow<DockerRegistryEventDto> {
    val roots: List<DockerRegistryRoot> = DockerRegistryManager.getInstance().getRegistryRoots()
    val dtos: List<DockerRegistryDto> = roots.map(::toRegistryDto)
    dtos.forEach(DockerRegistryEventCollector.getInstance()::fireRegistryAdded)
    return DockerRegistryEventCollector.getInstance().getServerEvents()
  }

  override suspend fun getDockerNamespaces(id: String): List<DockerRegistryNamespaceDto> {
    val root = DockerRegistryLookup.findDockerRegistryRootById(id)
    // A missing root and a null namespace list both give an empty list, so an unknown id looks the
    // same as a registry with no namespaces.
    return root?.getNamespaceNodes()?.map(::toNamespaceDto) ?: emptyList()
  }

  override suspend fun getDockerRepositories(id: String, namespaceId: String): List<DockerRegistryRepositoryDto> {
    // The lookup needs the full id path, and a miss at any level returns an empty list.
    val namespaceNode = DockerRegistryLookup.findDockerNamespaceNodeByIds(id, namespaceId) ?: return emptyList()
    return namespaceNode.getRepositoryNodes()?.map(::toRepositoryDto) ?: emptyList()
  }

  override suspend fun getDockerTags(id: String, namespaceId: String, repoId: String): List<DockerRegistryTagDto> {
    val repositoryNode = DockerRegistryLookup.findDockerRepositoryNodeByIds(id, namespaceId, repoId) ?: return emptyList()
    return repositoryNode.getTagNodes()?.map(::toTagDto) ?: emptyList()
  }

  override suspend fun removeRegistry(id: String) {
    DockerRegistryManager.getInstance().removeRegistryById(id)
  }

  override suspend fun removeRegistries(ids: List<String>) {
    val manager = DockerRegistryManager.getInstance()
    // Ids are removed in list order, one call each; an empty list does nothing.
    ids.forEach { id -> manager.removeRegistryById(id) }
  }

  override suspend fun refreshRegistry(id: String, projectId: ProjectId) {
    DockerRegistryRefreshActionUtils.executeDockerRegistryRefreshAction(id, projectId)
  }

  override suspend fun addRegistry(projectId: ProjectId) {
    AddDockerRegistryActionUtils.executeAddDockerRegistryAction(projectId)
  }

  override suspend fun editRegistry(projectId: ProjectId, registryId: String) {
    DockerRegistryEditConfigurationActionUtils.executeEditDockerRegistryAction(projectId, registryId)
  }

  override suspend fun getDockerServerCountFlow(): Flow<Int> {
    return DockerServerEventCollector.getInstance().dockerServerCount
  }

  override suspend fun pullActionPerformed(projectId: ProjectId, nodeId: String, registryId: String) {
    DockerRegistryPullActionUtils.executeDockerRegistryPullAction(projectId, nodeId, registryId)
  }

  override suspend fun getTagNodePanelId(registryId: String, tagId: String): ComponentDirectTransferId? {
    val tagNode = DockerRegistryLookup.findTagNodeById(registryId, tagId) ?: return null
    // The node lookup runs on the caller's dispatcher. Only the componentId read switches to the
    // EDT, and a missing node returns null without switching.
    return withContext(Dispatchers.EDT) {
      tagNode.componentId
    }
  }

  override suspend fun getRepositoryNodePanelId(registryId: String, repoId: String): ComponentDirectTransferId? {
    val repoNode = DockerRegistryLookup.findRepositoryNodeById(registryId, repoId) ?: return null
    // Same pattern as the tag lookup: a missing repository node gives null, and only the property
    // read runs on the EDT.
    return withContext(Dispatchers.EDT) {
      repoNode.componentId
    }
  }
}
