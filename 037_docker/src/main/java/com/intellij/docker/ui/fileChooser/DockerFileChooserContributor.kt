package com.intellij.docker.ui.fileChooser

import com.intellij.docker.DockerCloudConfiguration
import icons.DockerIcons
import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.DockerEelMachine
import com.intellij.docker.ijent.DockerEelProviderService
import com.intellij.docker.ijent.getEelDescriptor
import com.intellij.docker.utils.DockerUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.universal.UniversalFileChooserContributor
import com.intellij.openapi.fileChooser.universal.UniversalFileChooserContributor.MountStatus
import com.intellij.openapi.fileChooser.universal.UniversalFileChooserContributor.Presentation
import com.intellij.openapi.fileChooser.universal.UniversalFileChooserContributor.VirtualRoot
import com.intellij.openapi.fileChooser.universal.getFilteredSystemRoots
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.resolveEelMachine
import com.intellij.util.application
import kotlinx.coroutines.future.await
import java.nio.file.Path

/**
 * Contributes the Docker containers' root directories to the Universal File Chooser.
 */
class DockerFileChooserContributor : UniversalFileChooserContributor {

  override val tabTitle: String = "Docker"

  /**
   * Returns the system roots that belong to a Docker container which can be inspected.
   */
  override fun getRoots(): List<Path> = getFilteredSystemRoots { path -> runBlockingCancellable { isInContainer(path) } }

  /**
   * Returns true if [path] belongs to a Docker container that can be inspected.
   */
  private suspend fun isInContainer(path: Path): Boolean {
    val eelPath = path.asEelPath()
    val descriptor = eelPath.descriptor
    if (descriptor !is DockerEelDescriptor) return false
    // Any failure, including a machine that is not a DockerEelMachine, counts as not in a
    // container.
    return runCatching {
      val machine = descriptor.resolveEelMachine() as DockerEelMachine
      machine.computeContainer().inspect()
    }.isSuccess
  }

  /**
   * Returns true if [path] belongs to a Docker container file system.
   */
  override fun ownsPath(path: Path): Boolean = path.asEelPath().descriptor is DockerEelDescriptor

  /**
   * Returns [MountStatus.Mounted] if the container at [path] is running, otherwise [MountStatus.Unmounted].
   */
  override suspend fun getMountStatus(path: Path): MountStatus {
    val machine = resolveMachine(path) ?: return MountStatus.Unmounted
    val container = machine.computeContainer()
    // Only a failed inspect maps to Unmounted. An exception from computeContainer still
    // propagates.
    return runCatching { if (container.inspect().isRunning) MountStatus.Mounted else MountStatus.Unmounted }
      .getOrElse { MountStatus.Unmounted }
  }

  private suspend fun resolveMachine(path: Path): DockerEelMachine? {
    val descriptor = path.asEelPath().descriptor
    if (descriptor !is DockerEelDescriptor) return null
    return runCatching {
      descriptor.resolveEelMachine() as DockerEelMachine
    }.getOrNull()
  }

  /**
   * Starts the container at [path] if it is not already running, then resolves its Eel API.
   */
  override suspend fun mount(path: Path) {
    // The descriptor is kept because toEelApi needs it after the container is started.
    val descriptor = path.asEelPath().descriptor as? DockerEelDescriptor ?: return
    val machine = resolveMachine(path) ?: return
    val container = machine.computeContainer()
    val isRunning = container.inspect().isRunning
    if (!isRunning) {
      container.startContainer().await()
      // Invalidated after starting so that later lookups read the started container, not the
      // stopped one inspected above.
      machine.invalidateContainer()
    }
    machine.toEelApi(descriptor)
  }

  /**
   * Mounts the container identified by [virtualRoot]'s ID and returns its root path.
   * The ID is expected to be the absolute path of the container's root directory
   * (as produced by [getVirtualRoots]).
   */
  override suspend fun mountVirtualRoot(virtualRoot: VirtualRoot): Path? {
    // An ID that is not a valid path returns null without attempting a mount.
    val path = runCatching { Path.of(virtualRoot.id) }.getOrElse { return null }
    mount(path)
    return path
  }

  /**
   * Returns the containers of all Docker servers whose root
   * paths are not already exposed as local roots by [getRoots].
   * The [VirtualRoot.id] is the container's absolute root path string.
   */
  override fun getVirtualRoots(): List<VirtualRoot> {
    // Roots are compared as strings, so containers already returned by getRoots are not listed
    // again.
    val existingRoots = getRoots().map(Path::toString).toSet()
    val providerService = application.service<DockerEelProviderService>()
    return runBlockingCancellable {
      DockerUtils.getDockerServers().flatMap { server ->
        runCatching {
          val agent = providerService.getOrCreateAgent(server.configuration as DockerCloudConfiguration)
          // If one server fails to give an agent or its containers, only that server is skipped.
          agent.obtainContainers().getOrThrow()
        }.getOrElse { return@flatMap emptyList() }
          .mapNotNull { container ->
            val descriptor = container.getEelDescriptor(server)
            // Normalised through Path so the string matches the Path.toString form used in
            // existingRoots.
            val rootPath = Path.of(descriptor.rootPathString).toString()
            if (rootPath in existingRoots) null
            else VirtualRoot(rootPath, Presentation(container.presentableName ?: container.containerId, DockerIcons.Docker))
          }
      }
    }
  }

  /**
   * Returns a presentation for the container at [path].
   * Returns null if no Docker machine can be resolved for [path].
   */
  override suspend fun getPresentation(path: Path): Presentation? {
    val machine = resolveMachine(path) ?: return null
    // A missing or failing name becomes an empty string, but a presentation is still returned.
    val name = runCatching { machine.computeContainer().presentableName }.getOrNull() ?: ""
    return Presentation(name, DockerIcons.Docker)
  }
}
