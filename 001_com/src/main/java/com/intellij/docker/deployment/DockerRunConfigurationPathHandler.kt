/*
 * Lets a Docker run configuration report and rewrite the local file paths it references. Each
 * handler covers one kind of path: the main source file, the secondary compose files, or
 * bind-mount host paths. Handlers are registered through the extension point below. getPaths
 * returns absolute or host paths, and replacePath changes the matching entries in the
 * configuration's deployment. Bind mounts are read from both the structured volume bindings and
 * the raw CLI option string, which is parsed into tokens.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerDeploymentConfiguration.ProjectAwareHelper
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.execution.ParametersListUtil
import java.io.File

abstract class DockerRunConfigurationPathHandler {

  /** returns the host/local paths that are referenced by this configuration. */
  abstract fun getPaths(project: Project, dockerRunConfig: DockerRunConfig): List<String>

  /**
   * The handlers shown ignore a blank or empty newPath, so a path can never be cleared this way.
   */
  abstract fun replacePath(project: Project, dockerRunConfig: DockerRunConfig, oldPath: String, newPath: String)

  companion object {
    val EP_NAME: ExtensionPointName<DockerRunConfigurationPathHandler> =
      ExtensionPointName.create("com.intellij.docker.runConfiguration.pathHandler")
    // Example with oldPath "/a": the token "/a:/data" after "-v" becomes newPath + ":/data", but
    // "/ab:/x" is kept because it neither equals "/a" nor starts with "/a:". runCliOptions is
    // reassigned only when a token matched, so the original string is kept otherwise.
    fun DockerDeploymentConfiguration.replaceMountedPath(oldPath: String, newPath: String) {
      volumeBindings.forEach { if (it.hostPath == oldPath) it.hostPath = newPath }
      val newCli = mutableListOf<String>()
      var changed = false
      // Every token is copied into newCli, so the options are rebuilt in their original order with
      // only the host part of the matching volume specs rewritten.
      iterateCliVolumes(handler = { param, isVolume ->
        if (isVolume && (param == oldPath || param.startsWith("$oldPath:"))) {
          newCli.add(newPath + param.substring(oldPath.length))
          changed = true
        }
        else newCli.add(param)
      })
      if (changed) runCliOptions = ParametersListUtil.join(newCli)
    }

    // The flag passed to handler is true only for the token right after "-v" or "--volume". When
    // runCliOptions is null, handler is never called.
    fun DockerDeploymentConfiguration.iterateCliVolumes(handler: (String, Boolean) -> Unit) {
      val parts = runCliOptions ?: return
      var nextIsVolume = false
      ParametersListUtil.parse(parts).forEach {
        handler(it, nextIsVolume)
        nextIsVolume = it == "-v" || it == "--volume"
      }
    }

    private fun findDockerFile(project: Project, path: String?): File? {
      return ProjectAwareHelper.getSourceFile(project, path)
    }
  }

  object MainSourceFile : DockerRunConfigurationPathHandler() {
    override fun getPaths(project: Project, dockerRunConfig: DockerRunConfig): List<String> {
      val file = findDockerFile(project, dockerRunConfig.deployment.sourceFilePath)
      // Returns an empty list when the source file cannot be resolved.
      return listOfNotNull(file?.absolutePath)
    }

    override fun replacePath(project: Project, dockerRunConfig: DockerRunConfig, oldPath: String, newPath: String) {
      // The single source file is replaced whatever oldPath is.
      if (newPath.isNotBlank()) ProjectAwareHelper.setSourceFile(project, dockerRunConfig.deployment, File(newPath))
    }
  }

  object SecondaryComposeFiles : DockerRunConfigurationPathHandler() {
    override fun getPaths(project: Project, dockerRunConfig: DockerRunConfig): List<String> {
      return dockerRunConfig.deployment.secondarySourceFiles.mapNotNull { findDockerFile(project, it)?.absolutePath }
    }

    override fun replacePath(project: Project, dockerRunConfig: DockerRunConfig, oldPath: String, newPath: String) {
      if (newPath.isBlank()) return
      val deployment = dockerRunConfig.deployment
      // the main source file stays first in the list
      val newFiles = mutableListOf<File>()
      newFiles.addIfNotNull(ProjectAwareHelper.getSourceFile(project, deployment))
      newFiles.addAll(deployment.secondarySourceFiles.mapNotNull {
        // An entry matches either as the raw oldPath or in the stored form that getPathToStore
        // produces for it.
        if (it == oldPath || it == ProjectAwareHelper.getPathToStore(project, File(oldPath))) File(newPath)
        else ProjectAwareHelper.getSourceFile(project, it)
      })
      // Entries that getSourceFile cannot resolve have already been dropped by mapNotNull.
      ProjectAwareHelper.setManySourceFiles(project, deployment, newFiles)
    }
  }

  object BindMounts : DockerRunConfigurationPathHandler() {
    override fun getPaths(project: Project, dockerRunConfig: DockerRunConfig): List<String> {
      return mutableListOf<String>().apply {
        addAll(dockerRunConfig.deployment.volumeBindings.mapNotNull { it.hostPath })
        // The host part is the text before the first colon, so "/src:/app:ro" yields "/src".
        // Volume tokens with no colon add nothing.
        dockerRunConfig.deployment.iterateCliVolumes(handler = { param, isVolume ->
          if (isVolume && param.contains(":")) addIfNotNull(param.substringBefore(":"))
        })
      }
    }

    override fun replacePath(project: Project, dockerRunConfig: DockerRunConfig, oldPath: String, newPath: String) {
      if (newPath.isNotEmpty()) dockerRunConfig.deployment.replaceMountedPath(oldPath, newPath)
    }
  }
}
