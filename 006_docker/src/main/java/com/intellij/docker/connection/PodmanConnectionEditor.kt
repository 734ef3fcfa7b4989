/*
 * Lets the user choose a Podman connection for a Docker cloud configuration, except on Linux,
 * where the chooser is hidden and every sync method does nothing. createEditor builds the combo
 * box and, when it is shown, starts a coroutine that asks the Podman CLI at the initial executable
 * path for its connections and loads their names into the box. resetEditorFrom, applyEditorTo and
 * isModified then compare or copy the selected name against the name stored in the configuration,
 * so createEditor must run before them.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.cli.PodmanCliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.collectionModel
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PodmanConnectionEditor(
  private val coroutineScope: CoroutineScope,
  private val initialPodmanExecutablePath: String?,
) : DockerConnectionConfigurator.ContributedEditor() {
  private val podmanConnectionsComboBoxVisible = !SystemInfo.isLinux

  /**
   * Assigned inside the panel builder even when its row is hidden.
   */
  lateinit var podmanConnectionsComboBox: ComboBox<String>

  override fun createEditor(): JComponent {
    val panel = panel {
      row {
        podmanConnectionsComboBox =
          comboBox(CollectionComboBoxModel<String>())
            .label(DockerBundle.message("PodmanConnectionConfigurator.label.podman.connection"))
            .component
      }.visible(podmanConnectionsComboBoxVisible)
    }
    if (podmanConnectionsComboBoxVisible) {
      coroutineScope.launch {
        updatePodmanConnectionsComboBox()
      }
    }
    return panel
  }

  suspend fun updatePodmanConnectionsComboBox() {
    // A null executable path, or a null listing, returns early and leaves the box unchanged.
    val podmanConnectionItems = initialPodmanExecutablePath?.let { podmanExecutablePath ->
      val executor = PodmanCliExecutor(podmanExecutablePath)
      executor.listConnections()
    } ?: return

    // Swing models must be changed on the EDT; the component's modality state lets this run while
    // a modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.stateForComponent(component).asContextElement()) {
      val connectionNames = podmanConnectionItems.map { it.name }
      // Replaces the whole list, so repeated refreshes do not add duplicates.
      podmanConnectionsComboBox.collectionModel.replaceAll(connectionNames)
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
    // On Linux this is always false, so the hidden box never marks the editor modified.
    return podmanConnectionsComboBoxVisible &&
           podmanConnectionsComboBox.item != getStoredPodmanConnectionName(config)
  }
}
