package com.intellij.docker.action

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking

/**
 * An action on a runtime whose work suspends: it runs under a modal progress in the event's project.
 */
abstract class DockerRuntimeAsyncAction : AnAction() {
  abstract suspend fun actionPerformed(e: AnActionEvent, project: Project)

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    runWithModalProgressBlocking(project, e.presentation.text ?: "") {
      actionPerformed(e, project)
    }
  }
}
