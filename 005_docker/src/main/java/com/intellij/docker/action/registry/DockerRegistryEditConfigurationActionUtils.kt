/*
 * Opens the edit flow for a registry found by project and registry ids, then reports the
 * registry's refreshed state.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.toRegistryDto
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.openapi.application.EDT
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DockerRegistryEditConfigurationActionUtils {
  suspend fun executeEditDockerRegistryAction(projectId: ProjectId, registryId: String) {
    // An unknown project or registry id ends the call silently, with no edit and no event.
    val project = projectId.findProjectOrNull() ?: return
    val configuration = DockerRegistryManager.getInstance().findRegistryRootById(registryId)?.configuration ?: return
    // The edit runs on the UI dispatcher, and this function resumes only after that call returns.
    withContext(Dispatchers.EDT) {
      editRegistryOnEdt(project, configuration)
    }

    // The root is read again after editing, and the caller's registryId is sent as the old id.
    val registryRoot = DockerRegistryProvider.getProvider(configuration).getRegistryRoot(configuration) ?: return
    DockerRegistryEventCollector.getInstance().fireRegistryRefreshed(registryId, toRegistryDto(registryRoot), projectId)
  }
}
