/*
 * Defines the extension point through which Docker connection kinds plug into the settings, each
 * identified by an id and shown with a label. By default a configuration becomes an agent config
 * and a CLI hint built from its API URL and certificates path, and the five factory hooks return
 * null. Implementations contribute editors through createEditors, which must run on the EDT, and
 * can be looked up by id through EP_NAME. The nested executable editor keeps the docker and
 * compose executable paths in its fields, copies them to and from a DockerCloudConfiguration, and
 * runs both version checks as one task when a connection is tested.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerCliConnectionHint
import com.intellij.docker.agent.DockerConnectionInfo
import com.intellij.docker.agent.ExplicitDockerCliConnection
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.docker.ui.utils.onTextChanged
import com.intellij.docker.ui.utils.withFileDescriptor
import com.intellij.docker.ui.utils.withValidator
import com.intellij.docker.utils.ExternalToolException
import com.intellij.docker.utils.SingleTaskExecutor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.application.EDT
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.PathMappingSettings
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil

import javax.swing.JComponent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

interface DockerConnectionConfigurator {
  @get:ApiStatus.OverrideOnly
  @get:ApiStatus.Internal
  val id: String

  @get:Nls
  val label: String

  @Throws(ExternalToolException::class)
  suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig? {
    // The default never returns null and passes the configuration's API URL and certificates path
    // through unchanged.
    return DockerAgentConfig.Impl(config.apiUrl, config.certificatesPath)
  }

  fun getDockerCliConnectionHint(config: DockerCloudConfiguration): DockerCliConnectionHint {
    // Uses the same two fields as configureConnection, so by default the CLI and the agent are
    // pointed at the same endpoint.
    return ExplicitDockerCliConnection(DockerConnectionInfo(config.apiUrl, config.certificatesPath))
  }

  @ApiStatus.OverrideOnly
  fun isShouldBeSelected(config: DockerCloudConfiguration): Boolean {
    // Matches on the configurator id stored in the configuration; since id is a non-null String, a
    // configuration with no stored id is never matched here.
    return config.customConfiguratorId == this.id
  }

  /**
   * The constructor is internal, so only this module creates contexts; the scope it carries is the
   * one handed on to editors for their background work.
   */
  data class ConfiguratorContext internal constructor(val coroutineScope: CoroutineScope)

  /**
   * executableEditor defaults to null, so a configurator can contribute only the main editor.
   */
  data class ContributedEditors(val editor: ContributedEditor, val executableEditor: ContributedExecutableEditor? = null)

  abstract class ContributedEditor : SettingsEditor<DockerCloudConfiguration>() {
    open fun isModified(config: DockerCloudConfiguration): Boolean {
      return false
    }

    open fun setEditorIsSelected(selected: Boolean) {
      // Passing true applies the enabled state to the whole component tree, not just the top-level
      // component.
      UIUtil.setEnabled(component, selected, true)
    }
  }

  abstract class ContributedExecutableEditor : SettingsEditor<DockerCloudConfiguration>() {
    open fun isModified(config: DockerCloudConfiguration): Boolean {
      return false
    }

    /**
     * The result is delivered through the callback rather than returned, so implementations may
     * finish the check asynchronously.
     */
    abstract fun testConnectionOn(configuration: DockerCloudConfiguration, callback: (Result<Unit>) -> Unit)
  }

  @ApiStatus.OverrideOnly
  @ApiStatus.Internal
  fun getDockerCliCreator(): (suspend (DockerCloudConfiguration) -> DockerCli)? {
    return null
  }

  @ApiStatus.OverrideOnly
  @ApiStatus.Internal
  fun getDockerComposeCliCreator(): (suspend (DockerCloudConfiguration) -> CliExecutor)? {
    return null
  }

  @ApiStatus.OverrideOnly
  @ApiStatus.Internal
  fun getCliProcessCreator(): (suspend (DockerCloudConfiguration, GeneralCommandLine) -> Process)? {
    return null
  }

  @ApiStatus.OverrideOnly
  @ApiStatus.Internal
  fun getCommandLocator(): (suspend (DockerCloudConfiguration, String) -> String)? {
    return null
  }

  @ApiStatus.OverrideOnly
  @ApiStatus.Internal
  fun getPathMapper(): ((DockerCloudConfiguration, Project) -> PathMappingSettings)? {
    return null
  }

  @RequiresEdt
  @ApiStatus.OverrideOnly
  @Throws(ExternalToolException::class)
  suspend fun createEditors(context: ConfiguratorContext): ContributedEditors?

  fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean

  /**
   * The updateConnectionComponentsAvailability callback is invoked after every change to the
   * checkbox or either path field.
   */
  class DockerContributedExecutableEditor(
    coroutineScope: CoroutineScope,
    private val updateConnectionComponentsAvailability: () -> Unit,
  ) : ContributedExecutableEditor() {

    /**
     * Runs each connection test in the scope given to the constructor.
     */
    private val mySingleTaskExecutor = SingleTaskExecutor(coroutineScope)
    private val myDetectBinaryPathsAutomatically = AtomicBooleanProperty(true)
    private val myDockerPath: TextFieldWithBrowseButton =
      TextFieldWithBrowseButton(JBTextFieldWithHint(25)).also { Disposer.register(this, it) }
    private val myDockerComposePath: TextFieldWithBrowseButton =
      TextFieldWithBrowseButton(JBTextFieldWithHint(25)).also { Disposer.register(this, it) }
    private val myMoveToComposeV2Visible = AtomicProperty(false)

    override fun resetEditorFrom(s: DockerCloudConfiguration) {
      // A null setting counts as enabled: null and true both turn automatic detection on, and only
      // an explicit false turns it off.
      myDetectBinaryPathsAutomatically.set(s.autoDetectExePaths != false)
      // A missing path is shown as an empty field.
      myDockerPath.text = s.dockerExePath ?: ""
      myDockerComposePath.text = s.dockerComposeExePath ?: ""
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
      s.autoDetectExePaths = myDetectBinaryPathsAutomatically.get()
      // Field text is stored as is, so an empty field is written as an empty string, not null.
      s.dockerExePath = myDockerPath.text
      s.dockerComposeExePath = myDockerComposePath.text
    }

    override fun createEditor(): JComponent {
      return panel {
        row {
          checkBox(DockerBundle.message("DockerConnectionConfigurable.checkbox.detect.executable.paths.automatically"))
            .bindSelected(myDetectBinaryPathsAutomatically)
            .onChanged {
              // The property is set before the callback runs, so the callback reads the new
              // checkbox state.
              myDetectBinaryPathsAutomatically.set(it.isSelected)
              updateConnectionComponentsAvailability()
            }

        }

        // The path fields are visible only while automatic detection is off, and sit 15 unscaled
        // pixels below the checkbox.
        panel {
          row(DockerBundle.message("settings.docker.executable")) {
            cell(myDockerPath)
              .withFileDescriptor(DockerBundle.message("settings.choose.docker.executable.location"), DOCKER_DEFAULT_EXECUTABLE)
              .align(AlignX.FILL)
              .withValidator()
              .applyToComponent {
                onTextChanged(this@applyToComponent) { updateConnectionComponentsAvailability() }
              }
          }
          row(DockerBundle.message("settings.docker.compose.executable")) {
            cell(myDockerComposePath)
              .withFileDescriptor(DockerBundle.message("settings.choose.docker.compose.executable.location"),
                                  DOCKER_DEFAULT_EXECUTABLE,
                                  DOCKER_COMPOSE_DEFAULT_EXECUTABLE)
              .align(AlignX.FILL)
              .withValidator()
              .applyToComponent {
                onTextChanged(this@applyToComponent) {
                  // The hint row is shown whenever isDockerComposeV1 reports the current compose
                  // path text as a V1 binary, and hidden otherwise.
                  myMoveToComposeV2Visible.set(isDockerComposeV1(it))
                  updateConnectionComponentsAvailability()
                }
              }
          }
          row {
            comment(DockerBundle.message("DockerToolsConfigurable.compose.move.to.v2.comment")) {
              // Clicking the hint copies the docker executable path into the compose field.
              myDockerComposePath.text = myDockerPath.text
            }.visibleIf(myMoveToComposeV2Visible)
          }
        }.customize(UnscaledGaps(top = 15))
          .visibleIf(myDetectBinaryPathsAutomatically.not())
      }
    }

    override fun isModified(config: DockerCloudConfiguration): Boolean {
      // Any one of the three values differing from the fields, or from the checkbox, counts as a
      // modification.
      return config.dockerExePath != myDockerPath.text ||
             config.dockerComposeExePath != myDockerComposePath.text ||
             config.autoDetectExePaths != myDetectBinaryPathsAutomatically.get()
    }

    override fun testConnectionOn(configuration: DockerCloudConfiguration, callback: (Result<Unit>) -> Unit) {
      // Both version checks are launched as children of one task, so the callback is invoked once
      // for the whole test.
      mySingleTaskExecutor.exec(
        {
          launch {
            // safeCatching captures the outcome as a Result, so the UI update below runs on the
            // EDT whether the check succeeded or failed.
            val dockerVersionResult = safeCatching { dockerVersionCheck(configuration) }
            withContext(Dispatchers.EDT) { dockerVersionUi(this@DockerContributedExecutableEditor, dockerVersionResult) }
            // Rethrowing after the UI update means a failed docker check fails the task and
            // reaches the callback as a failure.
            dockerVersionResult.getOrThrow()
          }
          launch {
            val composeVersionResult = safeCatching { composeVersionCheck(configuration) }
            // The compose result is only shown in the UI and never rethrown here, so a failed
            // compose check does not fail the test.
            withContext(Dispatchers.EDT) { composeVersionUi(this@DockerContributedExecutableEditor, composeVersionResult) }
          }

        },
        callback
      )
    }
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DockerConnectionConfigurator> = ExtensionPointName("com.intellij.docker.connection.configurator")

    @JvmStatic
    fun findById(id: String?): DockerConnectionConfigurator? {
      // A null id returns null without searching the extensions; when several extensions share an
      // id, the first match is returned.
      return if (id != null) EP_NAME.findFirstSafe { it.id == id } else null
    }

    @JvmStatic
    fun isWsl(id: String?): Boolean {
      // Compares the raw id string only; no extension lookup is done, so this works even if no
      // such configurator is registered.
      return id == "DockerWslConnectionConfigurator"
    }
  }

  @ApiStatus.Internal
  interface Beta
}
