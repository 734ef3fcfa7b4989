/*
 * Builds the settings panel for choosing the Podman executable, with an auto-detection checkbox
 * that hides the manual path row while it is checked. Each checkbox toggle or path edit launches
 * the supplied change callback in the given coroutine scope. resetEditorFrom loads the
 * configuration into the controls, applyEditorTo writes them back, and isModified compares the two
 * using the same defaults. testConnectionOn checks the configuration by asking the Podman CLI for
 * its version off the UI thread.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.docker.ui.utils.onTextChanged
import com.intellij.docker.ui.utils.withFileDescriptor
import com.intellij.docker.ui.utils.withValidator
import com.intellij.docker.utils.SingleTaskExecutor
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PodmanConnectionExecutableEditor(
  private val coroutineScope: CoroutineScope,
  private val defaultPodmanExePath: String,
  val onPodmanExecutableSettingsChanged: suspend () -> Unit,
) : DockerConnectionConfigurator.ContributedExecutableEditor() {

  /**
   * The checkbox is bound to this flag and the manual path row is visible only while it is false;
   * it starts true, the same fallback resetEditorFrom uses.
   */
  private val detectBinaryPathsAutomatically = AtomicBooleanProperty(true)

  val podmanPath = TextFieldWithBrowseButton(JBTextFieldWithHint(25))

  /**
   * Shares the scope used by the change callbacks; testConnectionOn routes its work through it.
   */
  private val singleTaskExecutor = SingleTaskExecutor(coroutineScope)

  init {
    // The path field is disposed together with this editor.
    Disposer.register(this, podmanPath)
  }

  override fun createEditor(): JComponent {
    val panel = panel {
      row {
        // Each toggle updates the flag and then launches the change callback without waiting for
        // it.
        checkBox(message("PodmanConnectionConfigurator.checkbox.detect.executable.paths.automatically"))
          .bindSelected(detectBinaryPathsAutomatically)
          .onChanged { detectBinaryPathsAutomatically.set(it.isSelected);coroutineScope.launch { onPodmanExecutableSettingsChanged() } }
      }

      // Manual executable path, shown only when auto-detection is off
      panel {
        row(message("PodmanConnectionExecutableEditor.podman.executable")) {
          // The callback is launched again on every text change, so typing a path fires it once
          // per edit.
          cell(podmanPath)
            .withFileDescriptor(
              message("PodmanConnectionExecutableEditor.choose.podman.executable.location"),
              PODMAN_DEFAULT_EXECUTABLE
            )
            .align(AlignX.FILL)
            .withValidator()
            .applyToComponent { onTextChanged { coroutineScope.launch { onPodmanExecutableSettingsChanged() } } }
        }
      }.customize(UnscaledGaps(top = 15)).visibleIf(detectBinaryPathsAutomatically.not())
    }

    return panel
  }

  override fun resetEditorFrom(s: DockerCloudConfiguration) {
    // A null auto-detect value becomes true, and a missing path under the key becomes
    // defaultPodmanExePath.
    detectBinaryPathsAutomatically.set(s.autoDetectExePaths ?: true)
    podmanPath.text = s.contributedData?.get("PodmanConnectionConfigurator.PodmanExecutable") ?: defaultPodmanExePath
  }

  override fun applyEditorTo(s: DockerCloudConfiguration) {
    s.autoDetectExePaths = detectBinaryPathsAutomatically.get()
    // Uses the same key that resetEditorFrom and isModified read.
    s.contributedData?.put("PodmanConnectionConfigurator.PodmanExecutable", podmanPath.text)
  }

  override fun isModified(config: DockerCloudConfiguration): Boolean {
    // This uses the same default as reset, so a config without the key whose field still shows
    // defaultPodmanExePath is not reported as modified.
    return (config.contributedData?.get("PodmanConnectionConfigurator.PodmanExecutable") ?: defaultPodmanExePath) != podmanPath.text ||
           config.autoDetectExePaths != detectBinaryPathsAutomatically.get()
  }


  override fun testConnectionOn(configuration: DockerCloudConfiguration, callback: (Result<Unit>) -> Unit) {
    singleTaskExecutor.exec({
      withContext(Dispatchers.IO) {
        // The version output is discarded; the block returns Unit only to fit the callback's
        // Result<Unit>.
        configuration.getMandatoryPodmanInfo().podmanCli.version()
      }
      Unit
    }, callback)
  }
}
