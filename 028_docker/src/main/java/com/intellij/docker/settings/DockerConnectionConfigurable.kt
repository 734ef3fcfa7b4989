/*
 * Supports the Docker connection settings fields: it spots Compose v1 by executable name, picks
 * platform default executable names, and keeps a field's ComponentValidator in step with a Result,
 * then revalidates.
 */
package com.intellij.docker.settings

import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.SystemInfo
import kotlin.jvm.optionals.getOrNull

/**
 * Suffix match only, so "/usr/local/bin/docker-compose" counts as v1.
 */
internal fun String.isDockerComposeV1(): Boolean {
  return this.endsWith(DOCKER_COMPOSE_DEFAULT_EXECUTABLE)
}

internal val DOCKER_DEFAULT_EXECUTABLE = if (SystemInfo.isWindows) "docker.exe" else "docker"
internal val DOCKER_COMPOSE_DEFAULT_EXECUTABLE = if (SystemInfo.isWindows) "docker-compose.exe" else "docker-compose"

/**
 * Precondition: the inner text field must be a JBTextFieldWithHint, or the cast throws.
 */
internal fun TextFieldWithBrowseButton.setHint(hint: String) = (this.textField as JBTextFieldWithHint).setHint(hint)

internal fun TextFieldWithBrowseButton.updateValidationInfo(result: Result<*>) {
  ComponentValidator.getInstance(this).getOrNull()?.also { validator ->
    if (result.isSuccess) {
      // Success clears only error info; warnings stay shown.
      validator.validationInfo?.let {
        if (!it.warning) {
          validator.updateInfo(null)
        }
      }
    }
    result.exceptionOrNull()?.let {
      validator.updateInfo(ValidationInfo(it.message ?: "Unknown error", this))
    }
  }?.revalidate()
}
