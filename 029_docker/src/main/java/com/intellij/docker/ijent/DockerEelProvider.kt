/*
 * Resolves filesystem paths and machine names to Docker EEL descriptors, mount providers and
 * custom roots, and brings up a container's filesystem backend on demand. A path maps either to a
 * descriptor already attached to an IJent path or to a container id taken from the path text.
 * tryInitialize relies on that mapping and starts a stopped container before asking the
 * multi-routing filesystem for the backend.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.execution.eel.MultiRoutingFileSystemUtils
import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelMountProvider
import com.intellij.platform.eel.provider.EelProvider
import com.intellij.platform.ijent.community.impl.nio.AbsoluteIjentNioPath
import com.intellij.platform.util.progress.reportProgress
import java.nio.file.FileSystems
import java.nio.file.InvalidPathException
import java.nio.file.Path

internal class DockerEelProvider : EelProvider {
  override fun getEelDescriptor(path: Path): DockerEelDescriptor? {
    // Try to unwrap an EEL instance from the current FS.
    (path.root?.asIjentEphemeralRootAwarePath()?.originalPath as? AbsoluteIjentNioPath)?.eelPath?.descriptor?.let { descriptor ->
      if (descriptor is DockerEelDescriptor) {
        return descriptor
      }
    }

    // Try to provide the EEL corresponding to the Docker path.
    // Uses previously mounted Docker containers
    val separator = FileSystems.getDefault().separator

    // Separators are turned into "/" first so the id extractor sees the same form on every
    // platform; a null id means the path is not a Docker path, so no descriptor is returned.
    val id = path.toString().replace(separator, "/").let(EelDockerMrfsBackend::extractIdFromPath)
      ?: return null

    return DockerEelDescriptor(id)
  }

  fun getMountProvider(eelDescriptor: EelDescriptor): EelMountProvider? = when (eelDescriptor) {
    is DockerEelDescriptor -> DockerMountProvider
    else -> null
  }

  fun getCustomRoots(eelDescriptor: EelDescriptor): Collection<String>? = when (eelDescriptor) {
    is DockerEelDescriptor ->
      listOf(EelDockerMrfsBackend.DOCKER_PATH_PREFIX + eelDescriptor.containerId)
    else -> null
  }

  fun getInternalName(eelMachine: EelMachine): String? = when (eelMachine) {
    is DockerEelMachine -> "Docker-" + eelMachine.containerId
    else -> null
  }

  /**
   * Inverse of getInternalName: the text after "Docker-" is wrapped as a ShortedContainerId and
   * then a DockerEelMachine, and a null from substringAfterPrefix gives null.
   */
  fun getEelMachineByInternalName(internalName: String): EelMachine? = EelDockerMrfsBackend.substringAfterPrefix(internalName, "Docker-")
    ?.let(::ShortedContainerId)
    ?.let(::DockerEelMachine)

  /**
   * Checks if the Path is suitable for Docker, so its backend can be initialized in MRFS.
   * A container that is not running is handled under progress reporting first.
   */
  suspend fun tryInitialize(path: String) {
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) return

    val machine = try {
      // Each early return makes the call a no-op: no Docker descriptor, no machine, or a string
      // that Path.of rejects.
      val descriptor = getEelDescriptor(path = Path.of(path)) ?: return
      descriptor.machine ?: return
    }
    catch (e: InvalidPathException) {
      return
    }
    val container = machine.computeContainer()

    val inspectionInfo = container.inspect()
    // The container must be running before its backend is requested, so a stopped one is started
    // under the caller's progress reporting.
    if (!inspectionInfo.isRunning) {
      reportProgress {
        container.start()
      }
    }

    val multiRoutingFsProvider = FileSystems.getDefault().provider() as MultiRoutingFileSystemProvider
    // The returned backend is discarded; the call is made only so the multi-routing filesystem
    // sets up the backend for this path.
    multiRoutingFsProvider.getTheOnlyFileSystem().getBackend(path)
  }
}
