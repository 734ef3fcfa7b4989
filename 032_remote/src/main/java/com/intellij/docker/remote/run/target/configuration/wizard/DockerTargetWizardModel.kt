/*
 * Holds the state shared by the Docker target wizard steps: the project, the configuration being
 * edited, the optional language, the API URL and a channel promise. It lazily creates and connects
 * a single RemoteDockerRuntime. Steps reach it through dockerRuntime, which turns errors into
 * null, and createIntrospectable uses it to look up the configured image. The Dockerfile and
 * context folder are resolved only when the configuration builds an image instead of pulling one.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerDeploymentConfiguration.ProjectAwareHelper
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime
import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.util.ServerRuntimeException
import com.intellij.util.text.nullize
import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture

class DockerTargetWizardModel(
  val project: Project,
  val subject: DockerTargetEnvironmentConfiguration,
  val language: LanguageRuntimeType<*>?
) {
  /**
   * Null when no Docker server is configured.
   */
  internal val dockerApiUrl = (subject.dockerServer?.configuration as DockerCloudConfiguration?)?.apiUrl
  internal var channelPromise: CompletableFuture<BlockingQueue<ByteArray>>? = null

  internal fun resolveDockerFile(): File? {
    return resolvePathIfBuildMode(subject.values.buildImageConfig.dockerFile)
  }

  internal fun resolveDockerContextFolder(): File? {
    return resolvePathIfBuildMode(subject.values.buildImageConfig.contextFolder, true)
  }

  /**
   * Any exception from creating or connecting becomes null; a Kotlin lazy whose initializer throws
   * is not cached, so the next call tries to connect again.
   */
  internal fun dockerRuntime(): RemoteDockerRuntime? =
    try {
      getDockerRuntime()
    }
    catch (_: Exception) {
      null
    }

  internal fun createIntrospectable(): LanguageRuntimeType.Introspectable? {
    val imageName = subject.values.imageTag
    // A blank tag returns null without connecting to Docker.
    if (imageName.isBlank()) {
      return null
    }

    try {
      val docker = getDockerRuntime()
      val image = docker?.findImageByName(imageName)
      if (docker != null && image != null) {
        // The lazy delegate returns the same cached runtime, so this is the instance checked
        // above.
        return DockerTargetIntrospectable(getDockerRuntime()!!, image)
      }
    }
    catch (_: ServerRuntimeException) {
    }
    return null
  }

  private fun resolvePathIfBuildMode(path: String?, folder: Boolean = false): File? {
    if (!subject.values.buildNotPull) return null
    // nullize(true) treats a whitespace-only path as absent, so it yields null.
    return path.nullize(true)?.let { ProjectAwareHelper.getSourceFile(project, it, folder) }
  }

  /**
   * Created and connected once, on first access; a null result from a missing server configuration
   * is cached as well.
   */
  private val dockerRuntimeDelegate = lazy {
    subject.dockerServer?.configuration?.let{ RemoteDockerRuntime.create((it as DockerCloudConfiguration), project).also { it.connect() } }
  }

  private fun getDockerRuntime(): RemoteDockerRuntime? {
    return dockerRuntimeDelegate.value
  }

}
