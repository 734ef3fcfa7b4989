/*
 * Resolves devcontainer.json placeholders in one line of text and serves as the line transform.
 * Workspace placeholders come from the source directory, and env placeholders come from the host
 * environment map.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.util.toSystemIndependentName
import java.io.File

private class DevcontainerPlaceholderResolver(
  private val sourceDir: File?,
  private val hostEnvironments: Map<String, String>,
) : (String) -> CharSequence {
  override fun invoke(text: String): CharSequence {
    var result = text
    if (sourceDir != null) {
      // Without a source directory, the workspace placeholders stay as written.
      result = result.replace("\${localWorkspaceFolder}", toSystemIndependentName(sourceDir.path))
      result = result.replace("\${localWorkspaceFolderBasename}", sourceDir.name)
    }
    // ${env:NAME} / ${localEnv:NAME:default}: host value, then non-empty default, else left unchanged
    return result.replace(regex = Regex(pattern = "(?i)\\$\\{(local)?env:(\\w+)(?::(.*?))?}")) { matchResult ->
      val variable = matchResult.groupValues[2]
      // This group is empty when no default is written. ${localEnv:HOME:/tmp} with HOME unset
      // gives /tmp, while ${env:X:} with X unset keeps its text.
      val default = matchResult.groupValues[3]
      hostEnvironments[variable] ?: default.takeIf { it.isNotEmpty() } ?: matchResult.value
    }
  }
}

/**
 * The transform of each line of a devcontainer.json: its placeholders resolved.
 */
internal fun normalizedContentTransform(sourceDir: File?, hostEnvironments: Map<String, String>): (String) -> CharSequence =
  DevcontainerPlaceholderResolver(sourceDir, hostEnvironments)
