/*
 * Lists the Podman connections known to a Podman executable in a combo box and stores the chosen
 * name in a DockerCloudConfiguration. The list is loaded in a coroutine and then shown on the UI
 * thread. The row is hidden on Linux, where reset, apply and modification checks do nothing.
 * createEditor must run first, because it assigns both the combo box and the panel that the other
 * methods read.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.cli.PodmanCliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.panel
import java.awt.Component
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PodmanConnectionEditor(
    private val coroutineScope: CoroutineScope,
    private val initialPodmanExecutablePath: String?,
) : DockerConnectionConfigurator.ContributedEditor() {

  internal lateinit var podmanConnectionsComboBox: ComboBox<String>
  /**
   * Computed once per instance, so the OS check also decides whether the configuration is ever
   * read or written.
   */
  private val podmanConnectionsComboBoxVisible = !SystemInfo.isLinux

  /**
   * Holds the requested enabled state of each component, which can differ from isEnabled while the
   * panel is disabled.
   */
  private val enabledStates = mutableMapOf<Component, Boolean>()
  private var editorComponent: JComponent? = null

  private fun isInEnabledState(component: Component): Boolean {
    return enabledStates[component] ?: component.isEnabled
  }

  /**
   * Tracks the requested enabled state of a component and enables it
   * only if its parent panel is enabled too.
   */
  internal fun setInEnabledState(component: Component, value: Boolean) {
    enabledStates[component] = value
    // A request for true leaves the component disabled if the panel is disabled or not yet
    // created, but true stays in the map for later.
    component.isEnabled = value && editorComponent?.isEnabled == true
  }

  /**
   * Apply the stored "enabled" state of the [component] if its parent component is enabled either
   */
  private fun applyEnabledState(component: Component) {
    // Components with no recorded request keep their current state.
    if (editorComponent?.isEnabled == true) enabledStates[component]?.also { component.isEnabled = it }
  }

  override fun createEditor(): JComponent = panel {
    row {
      podmanConnectionsComboBox = comboBox(CollectionComboBoxModel<String>())
        .label(DockerBundle.message("PodmanConnectionConfigurator.label.podman.connection"))
        .component
    }.visible(podmanConnectionsComboBoxVisible)
  }.also {
      editorComponent = it
      // Without an initial path the list stays empty until a caller passes one in.
      if (podmanConnectionsComboBoxVisible && initialPodmanExecutablePath != null) {
        updatePodmanConnectionsComboBox(initialPodmanExecutablePath)
      }
    }

  fun updatePodmanConnectionsComboBox(podmanExePath: String) {
    // The combo box stays disabled while loading and is re-enabled only on success, so after a
    // failure it remains disabled.
    setInEnabledState(podmanConnectionsComboBox, false)
    val podmanCliExecutor = PodmanCliExecutor(podmanExePath)
    coroutineScope.launch {
      // Any exception from the CLI call becomes a failed Result rather than ending the coroutine.
      val podmanConnectionsResult = safeCatching { podmanCliExecutor.listConnections() }
      // Runs on the EDT with the modality of the editor's component, so the Swing model is changed
      // on the UI thread even inside a modal dialog.
      withContext(Dispatchers.EDT + ModalityState.stateForComponent(component).asContextElement()) {
        podmanConnectionsResult
          .onSuccess { podmanConnections ->
            UiUtils.getCollectionModel(podmanConnectionsComboBox).replaceAll(podmanConnections.map { it.name })
            setInEnabledState(podmanConnectionsComboBox, true)
          }
          .onFailure {
            // A failure is only logged at debug level and the user is not told.
            LOG.debug("Failed to get Podman connections: ${it.message}")
          }
      }
    }
  }

  override fun resetEditorFrom(s: DockerCloudConfiguration) {
    if (podmanConnectionsComboBoxVisible) {
      podmanConnectionsComboBox.item = getStoredPodmanConnectionName(s)
    }
  }

  override fun applyEditorTo(s: DockerCloudConfiguration) {
    if (podmanConnectionsComboBoxVisible) {
      setStoredPodmanConnectionName(s, podmanConnectionsComboBox.item)
    }
  }

  override fun isModified(config: DockerCloudConfiguration): Boolean {
    // Always false on Linux. Otherwise a null selection matches a null stored name.
    return podmanConnectionsComboBoxVisible && podmanConnectionsComboBox.item != getStoredPodmanConnectionName(config)
  }

  override fun setEditorIsSelected(selected: Boolean) {
    super.setEditorIsSelected(selected)
    // Reapplies the requested state, so a list that finished loading while the panel was disabled
    // becomes usable once the panel is enabled.
    applyEnabledState(podmanConnectionsComboBox)
  }

  companion object {
    private val LOG = Logger.getInstance(PodmanConnectionEditor::class.java)
  }
}
