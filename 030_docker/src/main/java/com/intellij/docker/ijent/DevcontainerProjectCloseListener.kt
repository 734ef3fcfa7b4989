/*
 * Once a project whose Eel machine is a devcontainer machine closes, this listener runs that
 * machine's closeContainers. projectClosed only registers a disposable on the project. When the
 * project is disposed, that disposable picks one of two blocking modes: plain runBlocking, or
 * runBlocking under a modal progress dialog. Both modes call the same suspend helper, which runs
 * non-cancellable on the IO dispatcher with a 30-second cap.
 */
package com.intellij.docker.ijent

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

class DevcontainerProjectCloseListener : ProjectCloseListener {
  override fun projectClosed(project: Project) {
    // Projects on any other kind of Eel machine are ignored, because the as? cast yields null and
    // the method returns early.
    val machine = project.getEelMachine() as? DockerDevcontainerEelMachine ?: return

    // The close work is deferred to project disposal rather than done here, and the lambda
    // captures the machine resolved above.
    Disposer.register(project, Disposable {
      val application = ApplicationManager.getApplication()
      val projectManager = ProjectManager.getInstance()
      val openedProjects = projectManager.openProjects

      // An empty list, or a list holding only this project, counts as last. For example, [project]
      // gives true and [project, other] gives false.
      val isLastProject = openedProjects.isEmpty() || openedProjects.size == 1 && openedProjects[0] == project

      // During application exit or for the last project, the thread blocks without any dialog.
      // Otherwise a modal progress dialog is shown while it blocks.
      if (application.isExitInProgress || isLastProject) {
        runBlocking { invalidateSessionAndPerformShutdownAction(machine) }
      }
      else {
        runWithModalProgressBlocking(ModalTaskOwner.guess(), DockerBundle.message("devcontainers.modal.progress.title.stopping.containers")) {
          invalidateSessionAndPerformShutdownAction(machine)
        }
      }
    })
  }

  private suspend fun invalidateSessionAndPerformShutdownAction(machine: DockerDevcontainerEelMachine) {
    // NonCancellable stops cancellation of the caller from aborting the close, so only the timeout
    // below can end it early.
    withContext(NonCancellable + Dispatchers.IO) {
      // guard against the shutdown action blocking forever
      try {
        withTimeout(30.seconds) {
          // performShutdownAction
          machine.closeContainers()
        }
      }
      catch (e: TimeoutCancellationException) {
        // A timeout is logged and swallowed so disposal carries on. Any other exception from
        // closeContainers propagates.
        logger<DevcontainerProjectCloseListener>().error("Timeout while performing devcontainer shutdown action", e)
      }
    }
  }
}
