/*
 * Maps host paths to Docker container descriptors and machines, and starts a container on demand.
 * getEelDescriptor first reuses the descriptor carried by an ijent path's root, then falls back to
 * parsing a container id from the path text through EelDockerMrfsBackend. Internal names
 * round-trip through a "Docker-" prefix: getInternalName builds it and getEelMachineByInternalName
 * strips it. tryInitialize turns a path string into a machine, starts its container if it is not
 * running, then asks the multi-routing file system for the backend of that path.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.awaitOnIO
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

private class DockerEelProvider : EelProvider {
  override fun getEelDescriptor(path: Path): DockerEelDescriptor? {
    // A path already backed by an ijent Docker file system keeps its descriptor, so no text
    // parsing is needed.
    val root = path.root?.asIjentEphemeralRootAwarePath()
    if (root != null) {
      val descriptor = (root.originalPath as? AbsoluteIjentNioPath)?.eelPath?.descriptor
      if (descriptor is DockerEelDescriptor) {
        return descriptor
      }
    }

    val separator = FileSystems.getDefault().separator
    // Host separators become "/" so extractIdFromPath sees the same form on every OS, for example
    // backslashes on Windows.
    val sanitizedPath = path.normalize().toString().replace(separator, "/")
    val containerId = EelDockerMrfsBackend.extractIdFromPath(sanitizedPath)
    return containerId?.let { DockerEelDescriptor(it) }
  }

  override fun getMountProvider(eelDescriptor: EelDescriptor): EelMountProvider? =
    if (eelDescriptor is DockerEelDescriptor) DockerMountProvider
    else null

  override fun getCustomRoots(eelDescriptor: EelDescriptor): Collection<String>? =
    if (eelDescriptor is DockerEelDescriptor) listOf("${EelDockerMrfsBackend.DOCKER_PATH_PREFIX}${eelDescriptor.containerId}")
    else null

  override fun getInternalName(eelMachine: EelMachine): String? {
    if (eelMachine is DockerEelMachine) {
      return "Docker-${eelMachine.containerId}"
    }
    return null
  }

  override fun getEelMachineByInternalName(internalName: String): EelMachine? {
    // A name without the prefix yields null; "Docker-abc" yields a machine for
    // ShortedContainerId("abc").
    return EelDockerMrfsBackend.substringAfterPrefix(internalName, "Docker-")?.let {
      DockerEelMachine(ShortedContainerId(it))
    }
  }

  override suspend fun tryInitialize(path: String) {
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) return

    // A malformed path, a non-Docker path or a descriptor without a machine ends initialization
    // quietly.
    val eelMachine = try {
      val eelPath = Path.of(path)
      val descriptor = getEelDescriptor(eelPath) ?: return
      descriptor.machine ?: return
    }
    catch (_: InvalidPathException) {
      return
    }
    val container = eelMachine.computeContainer()
    // The container is started only when inspect reports it stopped, and the start is awaited on
    // IO under an indeterminate progress step.
    if (!inspect(container).isRunning) {
      reportProgress { reporter ->
        reporter.indeterminateStep(
          DockerBundle.message("progress.text.eel.waiting.for.container.to.start")) {
          container.startContainer().awaitOnIO()
        }
      }
    }

    (FileSystems.getDefault().provider() as MultiRoutingFileSystemProvider)
      .theOnlyFileSystem.getBackend(path)
  }

}
