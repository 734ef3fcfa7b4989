/*
 * Pushes an image chosen in the UI to a registry, then refreshes that registry and broadcasts its
 * new state. The steps run in a fixed order: the push dialog, the push awaited through the IO
 * helper, the registry lookup, the refresh, a re-read of the root, and the event.
 */
package com.intellij.docker.action.images

import com.intellij.docker.registry.showPushImageDialog
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.toRegistryDto
import com.intellij.docker.utils.awaitOnIO
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.platform.project.projectId

class PushImageAction : ImageActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) {
    val project = e.project ?: return
    // A cancelled dialog returns null and ends the action before any push happens.
    val model = showPushImageDialog(runtime.presentableName, project) ?: return
    runtime.push(project, model).awaitOnIO()

    // Refresh the target registry and notify listeners about the refreshed root
    val registry = model.registry ?: return
    val registryProvider = DockerRegistryProvider.getProvider(registry)
    val registryRoot = registryProvider.getRegistryRoot(registry) ?: return
    // The id is captured before the refresh because the event pairs this old id with the refreshed
    // root.
    val oldRegistryId = registryRoot.registryId ?: return

    registryProvider.refresh(registry)
    val refreshedRoot = registryProvider.getRegistryRoot(registry) ?: return
    DockerRegistryEventCollector.getInstance().fireRegistryRefreshed(oldRegistryId, toRegistryDto(refreshedRoot), project.projectId())
  }
}
