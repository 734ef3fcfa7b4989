/*
 * Adds a service-view action that creates a Docker network through a dialog built on the engine's
 * current state. Before the dialog opens, it probes swarm mode and fetches the existing network
 * names. The dialog's validation uses both, rejecting duplicate names and an overlay driver
 * without swarm. The confirmed options object is then turned into a create-network command that
 * sets only non-default options, and the command runs through execOnIO.
 */
package com.intellij.docker.action.networks

import com.github.dockerjava.api.command.CreateNetworkResponse
import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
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

class CreateNetworkAction : DockerRuntimeAsyncAction() {

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = getNetworksGroup(e) != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val group = getNetworksGroup(e) ?: return
    // If the group, its context agent or the Docker client is missing, the action ends silently
    // with no message to the user.
    val agent = group.context?.agent ?: return

    val dockerClient = agent.dockerClient ?: return

    // The engine is in swarm mode only if the swarm can be inspected without failure
    val isInSwarmMode = safeCatching { dockerClient.inspectSwarmCmd().execOnIO() }.isSuccess

    // This snapshot is taken once, before the dialog opens, and the duplicate-name validation
    // compares against it rather than the live engine.
    val networkList = dockerClient.listNetworksCmd().execOnIO().map { it.name }

    val result = FragmentedDialog.Default(
      e.project,
      DockerBundle.message("CreateNetworkAction.dialog.title"),
      CreateNetworkOptions(),
      popupTitle = DockerBundle.message("CreateNetworkAction.dialog.popup.title"),
      documentationUrl = "org.jetbrains.docker.engine/reference/commandline/network_create/"
    ) {
      commandLine(COMMAND) {
        staticText(JBTextField()) {
          setEmptyText(DockerBundle.message("CreateNetworkAction.dialog.name.field.empty.text"))
          setApply { c, s -> s.name = c.text }
          setInit { c, s -> c.text = s.name }
          // Null or blank names fail first. Any other name fails only on an exact, case-sensitive
          // match against the snapshot.
          setValidation { _, s ->
            when {
              s.name.isNullOrBlank() -> ValidationInfo(DockerBundle.message("CreateNetworkAction.dialog.name.field.validation.empty"))
              networkList.contains(s.name) -> {
                ValidationInfo(DockerBundle.message("CreateNetworkAction.dialog.name.field.validation.already.exists"))
              }
              else -> null
            }
          }
        }
      }
      tagsGroup(DockerBundle.message("CreateNetworkAction.dialog.tags.group.driver.name")) {
        setPopupDescription(DockerBundle.message("CreateNetworkAction.dialog.driver.field.popup.description"))
        tag(DRIVER_BRIDGE) {
          // Bridge's getter always returns true and overlay's always false, so bridge starts
          // selected. Setters write only when a tag is chosen and never clear the driver.
          setGetter { true }
          setSetter { s, v -> if (v) s.driver = DRIVER_BRIDGE }
        }
        tag(DRIVER_OVERLAY) {
          setGetter { false }
          setSetter { s, v -> if (v) s.driver = DRIVER_OVERLAY }
          setValidation { _, s ->
            if (s.driver == DRIVER_OVERLAY && !isInSwarmMode) {
              ValidationInfo(DockerBundle.message("CreateNetworkAction.dialog.driver.field.validation.not.in.swarm.mode"))
            }
            else {
              null
            }
          }
        }
      }
      tag("--attachable") {
        // Attachable and internal are plain toggles mapped straight onto the options' booleans,
        // both false by default.
        setGetter { it.attachable }
        setSetter { s, v -> s.attachable = v }
        setPopupDescription(DockerBundle.message("CreateNetworkAction.dialog.attachable.field.popup.description"))
      }
      tag("--internal") {
        setGetter { it.internal }
        setSetter { s, v -> s.internal = v }
        setPopupDescription(DockerBundle.message("CreateNetworkAction.dialog.internal.field.popup.description"))
      }
    }.showAndGet() ?: return

    // showAndGet returns null on cancel, which ends the action before this line is reached.
    val response: CreateNetworkResponse = dockerClient.createNetworkCmd().apply {
      // The non-null assertion relies on validation having rejected a null or blank name.
      withName(result.name!!)
      // nullize(true) turns a blank driver into null, so no driver is sent. For example, "overlay"
      // is sent, but "" or null is not.
      if (result.driver.nullize(true) != null) {
        withDriver(result.driver)
      }
      // Flags are sent only when true; false leaves the engine's defaults in place.
      if (result.attachable) {
        withAttachable(true)
      }
      if (result.internal) {
        withInternal(true)
      }
    }.execOnIO()
  }

  /**
   * Mutable state that the dialog reads through init and getters and writes through apply and
   * setters.
   */
  private data class CreateNetworkOptions(var name: String? = null,
                                          var attachable: Boolean = false,
                                          var internal: Boolean = false,
                                          var driver: String? = null)

  companion object {
    @NlsSafe
    private const val DRIVER_BRIDGE = "bridge"

    @NlsSafe
    private const val DRIVER_OVERLAY = "overlay"

    @NlsSafe
    private const val COMMAND = "docker network create"

    /**
     * The safe cast yields null for any other target type, which hides the action and makes
     * actionPerformed return early.
     */
    private fun getNetworksGroup(e: AnActionEvent) =
      ServiceViewActionUtils.getTarget(e, DockerGroupRuntime.NetworksGroup::class.java) as? DockerGroupRuntime.NetworksGroup
  }
}
