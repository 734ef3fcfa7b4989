/*
 * Adds a Service View action that creates a Docker volume through a dialog. `update` shows it only
 * when the selected target is a volumes group. `actionPerformed` walks from the group to its
 * context, agent and Docker client, and returns silently if any of them is missing. It then lists
 * the existing volume names on the IO dispatcher, shows a command-line style dialog bound to
 * `CreateVolumeOptions`, and sends a create-volume command.
 */
package com.intellij.docker.action.volumes

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.components.JBTextField
import com.intellij.util.text.nullize

class CreateVolumeAction : DockerRuntimeAsyncAction() {
  override fun update(e: AnActionEvent) {
    // Visibility depends only on the target's type, so `actionPerformed` checks the context, agent
    // and client again.
    e.presentation.isVisible = getVolumesGroup(e) != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val volumesGroup: DockerGroupRuntime.VolumesGroup? = getVolumesGroup(e)
    if (volumesGroup == null) return
    val context = volumesGroup.context
    if (context == null) return
    val agent: DockerAgent? = context.agent
    if (agent == null) return
    val dockerClient = agent.dockerClient
    if (dockerClient == null) return

    // Names are read once, before the dialog opens, so a volume created elsewhere while it is open
    // will not fail validation.
    val volumesList =
      dockerClient.listVolumesCmd().execOnIO()
        .volumes.map { it.name }

    val options =
      FragmentedDialog.Commandline(
        project = e.project,
        title = DockerBundle.message("CreateVolumeAction.dialog.title"),
        command = COMMAND,
        options = CreateVolumeOptions(),
        popupTitle = DockerBundle.message("CreateVolumeAction.dialog.popup.title"),
        helpTopic = "org.jetbrains.docker.engine/reference/commandline/volume_create/",
        builder = {
          staticTextWithLabel(
            component = JBTextField(),
            option = "--name") {
            emptyText = DockerBundle.message("CreateVolumeAction.dialog.name.field.empty.text")
            apply = { component, options -> options.name = component.component.text }
            init = { component, options -> component.component.text = options.name }
            // Rejects a name already in the list, so typing an existing "data" shows the error; an
            // unset name passes.
            validation = { _, options ->
              when {
                options.name != null &&
                volumesList.contains(options.name) ->
                  ValidationInfo(DockerBundle.message("CreateVolumeAction.dialog.name.field.validation.already.exists"))
                else -> null
              }
            }
          }
        }).showAndGet()

    // The options box was canceled
    if (options == null)
      return

    // Execute the command

    val volume =
      dockerClient.createVolumeCmd().apply {
        // With `nullize(true)`, an empty or blank name leaves the name unset, so the daemon
        // generates one.
        if (options.name.nullize(true) != null)
          withName(options.name)
      }.execOnIO()
  }

  /**
   * Mutable holder that the dialog's `apply` and `init` lambdas copy the text field into and out
   * of.
   */
  private data class CreateVolumeOptions(var name: String? = null)

  companion object {
    @NlsSafe
    private const val COMMAND: String = "docker volume create"

    private fun getVolumesGroup(e: AnActionEvent): DockerGroupRuntime.VolumesGroup? {
      // The safe cast yields null for any other target type, which hides the action.
      return ServiceViewActionUtils.getTarget(e, DockerGroupRuntime.VolumesGroup::class.java)
             as? DockerGroupRuntime.VolumesGroup
    }
  }
}
