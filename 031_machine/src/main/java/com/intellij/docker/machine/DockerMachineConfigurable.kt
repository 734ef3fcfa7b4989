/*
 * Provides a settings page for the paths of the docker, docker-machine and docker-compose
 * executables, kept in the shared DockerSettings instance. createPanel builds one row per path,
 * and each text field gets a validator that reruns on every edit. isModified, apply and reset only
 * move plain strings between the three fields and the matching settings properties.
 */
package com.intellij.docker.machine

import com.intellij.docker.DockerSettings
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.panel
import java.io.File
import javax.swing.event.DocumentEvent

class DockerMachineConfigurable :
  BoundSearchableConfigurable(DockerBundle.message("configurable.DockerMachineConfigurable.display.name"),
                              "reference.settingsdialog.project.docker",
                              "reference.settingsDialog.application.dockerMachine"
  ),
  Configurable.NoScroll {
  /**
   * Fetched once when the page is constructed; isModified, apply and reset all read or write this
   * same object.
   */
  private val settingsInstance = DockerSettings.getInstance()

  /**
   * Serves both as an argument to the file chooser and as the required path suffix in
   * defaultPathValidation.
   */
  internal val dockerFilePrefix = "docker"
  internal val dockerComposeFilePrefix = "docker-compose"
  private var myDockerPath = TextFieldWithBrowseButton(JBTextFieldWithHint())
  private var myDockerMachinePath = TextFieldWithBrowseButton(JBTextFieldWithHint())
  private var myDockerComposePath = TextFieldWithBrowseButton(JBTextFieldWithHint())

  override fun createPanel(): DialogPanel {
    return panel {
      row {
        label(DockerBundle.message("settings.docker.executable"))
        installExecValidator(
          myDockerPath()
            .withFileDescriptor(DockerBundle.message("settings.choose.docker.executable.location"), dockerFilePrefix)
            .withValidator {
              // Re-runs on every keystroke with the field's current text, so a half-typed path
              // shows an error until it ends in "docker".
              defaultPathValidation(it.text, it, dockerFilePrefix)
            })
      }

      row {
        label(DockerBundle.message("settings.docker.machine.executable"))
        installExecValidator(
          myDockerMachinePath()
            .withFileDescriptor(DockerBundle.message("settings.select.docker.machine.executable"))
            .withValidator { machineExecValidator(it) },
          true)
      }

      row {
        label(DockerBundle.message("settings.docker.compose.executable"))
        installExecValidator(
          myDockerComposePath()
            .withFileDescriptor(DockerBundle.message("settings.choose.docker.compose.executable.location"), dockerComposeFilePrefix)
            .withValidator { defaultPathValidation(it.text, it, dockerComposeFilePrefix) })
      }
    }
  }


  /**
   * Compares raw strings, so even a trailing space counts as a change.
   */
  override fun isModified(): Boolean {
    return myDockerPath.text != settingsInstance.dockerPath ||
           myDockerMachinePath.text != settingsInstance.dockerMachinePath ||
           myDockerComposePath.text != settingsInstance.dockerComposePath
  }

  /**
   * Writes the field text as typed; validation errors do not stop the save.
   */
  override fun apply() {
    settingsInstance.dockerPath = myDockerPath.text
    settingsInstance.dockerMachinePath = myDockerMachinePath.text
    settingsInstance.dockerComposePath = myDockerComposePath.text

  }

  override fun reset() {
    myDockerPath.text = settingsInstance.dockerPath
    myDockerComposePath.text = settingsInstance.dockerComposePath
    myDockerMachinePath.text = settingsInstance.dockerMachinePath
  }

  /**
   * Returns the unsaved text currently in the field, not the stored setting.
   */
  val dockerMachineExecutable: String get() = myDockerMachinePath.text

  @Suppress("DialogTitleCapitalization")
  internal fun defaultPathValidation(path: String,
                                     component: TextFieldWithBrowseButton,
                                     filePrefix: String? = null): ValidationInfo? {
    // A bare command name equal to the prefix, such as "docker", passes without any check on the
    // file system.
    if (filePrefix == path) return null
    // Only the suffix is checked, so "/usr/bin/docker" and "/opt/mydocker" both pass this step,
    // while "/usr/bin/podman" fails it.
    if (filePrefix != null && !path.endsWith(filePrefix))
      return ValidationInfo(DockerBundle.message("DockerMachineConfigurable.message.not.valid.executable", path, filePrefix), component)

    // Reached only for a null prefix or a path ending in the prefix; the path must name an
    // existing file that is not a directory.
    val file = File(path)
    if (!file.exists()) return ValidationInfo(DockerBundle.message("DockerMachineConfigurable.message.does.not.exists", path), component)
    if (file.isDirectory) return ValidationInfo(DockerBundle.message("DockerMachineConfigurable.message.not.executable", path))
    return null
  }

  /**
   * Installs a validator on the field that is re-run whenever its text changes.
   */
  @Suppress("UNCHECKED_CAST")
  internal fun CellBuilder<out TextFieldWithBrowseButton>.withValidator(
    validator: (TextFieldWithBrowseButton) -> ValidationInfo?): CellBuilder<TextFieldWithBrowseButton> {
    val component = this.component
    // Throws a NullPointerException if the cell builder has no disposable; the validator's
    // lifetime is tied to it.
    val componentValidator = ComponentValidator(disposable!!)
      .withValidator { validator(component) }
      .withOutlineProvider(ComponentValidator.CWBB_PROVIDER)
      .installOn(component)
    // Revalidates on every document change, so the outline follows the text live.
    component.textField.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        componentValidator.revalidate()
      }
    })
    // Runs the check once right away so that a stored invalid path is flagged as soon as the panel
    // appears.
    componentValidator.revalidate()
    return this as CellBuilder<TextFieldWithBrowseButton>
  }
}
