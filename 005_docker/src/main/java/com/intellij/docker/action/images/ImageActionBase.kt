/*
 * Provides the base for image actions. update shows the action only when the service view's target
 * is an image runtime, and actionPerformed passes that same runtime to the subclass. Updates run
 * on a background thread.
 */
package com.intellij.docker.action.images

import com.intellij.docker.action.DockerActionUtils
import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/**
 * An action on the one selected image node.
 */
abstract class ImageActionBase : DockerRuntimeAsyncAction() {
  abstract suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = getImageRuntime(e) != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    // The target is looked up again because the selection may have changed since update; if it is
    // no longer an image, nothing runs.
    doPerformAction(e, getImageRuntime(e) ?: return)
  }

  private fun getImageRuntime(e: AnActionEvent): DockerImageRuntime? =
    ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java)?.takeIf { DockerActionUtils.isImageRuntime(it) }
}
