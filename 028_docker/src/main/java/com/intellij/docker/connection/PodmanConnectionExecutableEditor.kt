/*
 * Provides the settings UI that picks the Podman executable for a connection, either auto-detected
 * (using the default path) or typed by hand. A checkbox bound to an observable flag shows the path
 * field only while auto-detection is off, and every change to the checkbox or the field reports
 * the currently effective executable through the callback. resetEditorFrom loads the flag and path
 * from the configuration, applyEditorTo writes them back, and isModified compares the same two
 * values. Connection tests run through a single-task executor, which also receives the callback;
 * each test reads the Podman version, creates an agent, and shows the outcome beside the path
 * field on the EDT.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.createAgent
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.docker.ui.utils.onTextChanged
import com.intellij.docker.ui.utils.updateExecutableVersion
import com.intellij.docker.ui.utils.withFileDescriptor
import com.intellij.docker.ui.utils.withValidator
import com.intellij.docker.utils.SingleTaskExecutor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.options.ConfigurationException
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
  coroutineScope: CoroutineScope,
  private val defaultPodmanExePath: String,
  private val onPodmanExecutableSettingsChanged: (String) -> Unit
) : DockerConnectionConfigurator.ContributedExecutableEditor() {

  /**
   * Starts as true; it controls both the path panel's visibility and which path
   * getPodmanExecutable returns.
   */
  private val detectBinaryPathsAutomatically = AtomicBooleanProperty(true)
  private val podmanPath = TextFieldWithBrowseButton(JBTextFieldWithHint(25)).also {
    // Registered with this editor as parent, so the field is disposed together with it.
    Disposer.register(this, it)
  }

  private val singleTaskExecutor = SingleTaskExecutor(coroutineScope)

  override fun createEditor(): JComponent = panel {
    row {
      checkBox(
        DockerBundle.message("PodmanConnectionConfigurator.checkbox.detect.executable.paths.automatically")
      ).bindSelected(detectBinaryPathsAutomatically).onChanged {
        // The flag is set before the callback runs, so getPodmanExecutable already reflects the
        // new checkbox state.
        detectBinaryPathsAutomatically.set(it.isSelected)
        onPodmanExecutableSettingsChanged(getPodmanExecutable())
      }
    }

    // Nested panel indented by 15 and visible only while auto-detection is off.
    panel {
      row(DockerBundle.message("PodmanConnectionExecutableEditor.podman.executable")) {
        cell(
          podmanPath
        ).withFileDescriptor(
          DockerBundle.message("PodmanConnectionExecutableEditor.choose.podman.executable.location"),
          PODMAN_DEFAULT_EXECUTABLE
        ).align(AlignX.FILL).withValidator().applyToComponent {
          // Each edit reports the effective path, which stays the default path while
          // auto-detection is on.
          onTextChanged {
            onPodmanExecutableSettingsChanged(getPodmanExecutable())
          }
        }
      }
    }.customize(UnscaledGaps(left = 15)).visibleIf(detectBinaryPathsAutomatically.not())
  }

  /**
   * Example: with auto-detection off and the text "  /usr/bin/podman ", this returns
   * "/usr/bin/podman". With it on, it returns the default path whatever the field holds.
   */
  private fun getPodmanExecutable() = if (detectBinaryPathsAutomatically.get()) defaultPodmanExePath else podmanPath.text.trim()

  override fun resetEditorFrom(s: DockerCloudConfiguration) {
    // A null setting counts as enabled; only an explicit false turns auto-detection off.
    detectBinaryPathsAutomatically.set(s.autoDetectExePaths != false)
    // Falls back to the default path if either the contributed map or the key is missing.
    podmanPath.text = s.contributedData?.get("PodmanConnectionConfigurator.PodmanExecutable") ?: defaultPodmanExePath
  }

  override fun applyEditorTo(s: DockerCloudConfiguration) {
    s.autoDetectExePaths = detectBinaryPathsAutomatically.get()
    // Stores the untrimmed text, even while auto-detection is on; nothing is stored when the
    // contributed map is null.
    s.contributedData?.put("PodmanConnectionConfigurator.PodmanExecutable", podmanPath.text)
  }

  /**
   * Uses the same default fallback as resetEditorFrom, so a freshly reset editor with no stored
   * path reports no path change.
   */
  override fun isModified(config: DockerCloudConfiguration): Boolean =
    (config.contributedData?.get("PodmanConnectionConfigurator.PodmanExecutable") ?: defaultPodmanExePath) != podmanPath.text ||
    config.autoDetectExePaths != detectBinaryPathsAutomatically.get()

  override fun testConnectionOn(
    configuration: DockerCloudConfiguration,
    callback: (Result<Unit>) -> Unit
  ) = singleTaskExecutor.exec({
                                launch {
                                  val result = safeCatching {
                                    // A failure here is not caught by the try below, so it reaches
                                    // safeCatching without the socket-failure wrapping.
                                    val podmanInfo = getMandatoryPodmanInfo(configuration)
                                    val podmanVersion = podmanInfo.podmanCli.version()
                                    try {
                                      val agent = createAgent(configuration)
                                      // The IllegalStateException thrown by check is caught below
                                      // and wrapped in the socket-failure message.
                                      check(agent.isConnected) { "Connection to Podman is not established" }
                                      podmanVersion
                                    }
                                    catch (e: ConfigurationException) {
                                      // Rethrown unchanged so that the generic handler below does
                                      // not wrap it.
                                      throw e
                                    }
                                    catch (e: Exception) {
                                      val reason = e.localizedMessage
                                      // Passing 1 or 0 selects the message form that includes or
                                      // omits the reason; a null or blank reason gives 0.
                                      val appendReason = reason?.isNotBlank() ?: false
                                      throw RuntimeException(
                                        DockerBundle.message(
                                          "PodmanConnectionExecutableEditor.connection.to.podman.socket.failed",
                                          if (appendReason) 1 else 0,
                                          reason
                                        ), e
                                      )
                                    }
                                  }
                                  // Updates the field's version display on the EDT for both
                                  // success and failure.
                                  withContext(Dispatchers.EDT) {
                                    podmanPath.updateExecutableVersion(result)
                                  }
                                  // Rethrows a failure inside the launched job after the UI has
                                  // been updated.
                                  result.getOrThrow()
                                }
                              }, callback)
}
