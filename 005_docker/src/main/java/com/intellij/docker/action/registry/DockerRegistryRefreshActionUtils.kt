/*
 * Re-fetches a registry through its provider, then reads the updated root and broadcasts it as a
 * DTO for the given project. If the registry or the refreshed root is missing, the call ends
 * silently without firing an event.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.DockerRegistryLookup
import com.intellij.docker.splitApi.registry.toRegistryDto
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.platform.project.ProjectId

object DockerRegistryRefreshActionUtils {
  fun executeDockerRegistryRefreshAction(registryId: String, projectId: ProjectId) {
    val registryRoot: DockerRegistryRoot? = DockerRegistryLookup.findDockerRegistryRootById(registryId)
    val registry = registryRoot?.configuration ?: return
    val registryProvider = DockerRegistryProvider.getProvider(registry)
    // The root is read only after refresh, so the event reflects the refreshed state.
    registryProvider.refresh(registry)
    val refreshedRoot: DockerRegistryRoot = registryProvider.getRegistryRoot(registry) ?: return
    DockerRegistryEventCollector.getInstance().fireRegistryRefreshed(registryId, toRegistryDto(refreshedRoot), projectId)
  }
}
