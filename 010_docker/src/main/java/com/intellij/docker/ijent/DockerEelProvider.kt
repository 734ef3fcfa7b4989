/*
 * Resolves which Docker container a path belongs to and answers the eel layer's questions about
 * those containers' roots, names and paths. A path is matched in one of two ways: through the
 * IJent path behind its root, or by parsing a container id out of the normalized path string.
 * getCustomRoots, handlesPath and getPathHandlerPredicate all rely on the container-path scheme of
 * EelDockerMrfsBackend. tryInitialize checks the path with getEelDescriptor before it contacts the
 * Docker agent, and starts a stopped container.
 */
package com.intellij.docker.ijent

import com.intellij.docker.ijent.mrfs.EelDockerMrfsBackend
import com.intellij.docker.utils.DockerUtils
import com.intellij.docker.utils.awaitOnIO
import com.intellij.execution.eel.MultiRoutingFileSystemUtils
import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelProvider
import com.intellij.platform.ijent.community.impl.nio.AbsoluteIjentNioPath
import java.nio.file.FileSystems
import java.nio.file.InvalidPathException
import java.nio.file.Path

internal class DockerEelProvider : EelProvider {
  override fun getEelDescriptor(path: Path): DockerEelDescriptor? {
    // The root can be an ephemeral-root-aware path, either directly or wrapped in a
    // MultiRoutingFsPath; its descriptor is used only if it is a DockerEelDescriptor.
    val preparedPath = path.root?.asIjentEphemeralRootAwarePath()
    if (preparedPath != null) {
      val eelPath = (preparedPath.originalPath as? AbsoluteIjentNioPath)?.eelPath
      (eelPath?.descriptor as? DockerEelDescriptor)?.let { return it }
    }

    // Normalize path to avoid issues with inconsistent separators
    val correctSeparatorsPath = path.normalize().toString().replace(FileSystems.getDefault().separator, "/")

    // Extract the Docker container ID from the path
    EelDockerMrfsBackend.extractIdFromPath(correctSeparatorsPath)?.let { id ->
      return DockerEelDescriptor(id)
    }

    // Reached when neither the IJent path nor the path string yields a container id.
    return null
  }

  override fun getCustomRoots(eelDescriptor: EelDescriptor): Collection<String>? {
    return if (eelDescriptor is DockerEelDescriptor) {
      // Each descriptor has exactly one root: the Docker path prefix followed by its container id.
      listOf(EelDockerMrfsBackend.DOCKER_PATH_PREFIX + eelDescriptor.containerId)
    }
    else {
      null
    }
  }

  override fun getInternalName(eelMachine: EelMachine): String? {
    return if (eelMachine is DockerEelMachine) "Docker-${eelMachine.containerId}" else null
  }

  override fun getEelMachineByInternalName(internalName: String): EelMachine? {
    // Yields null when substringAfterPrefix returns null for the name.
    return EelDockerMrfsBackend.substringAfterPrefix(internalName, "Docker-")?.let { DockerEelMachine(ShortedContainerId(it)) }
  }

  override fun handlesPath(path: String): Boolean {
    return EelDockerMrfsBackend.matchesDockerPathPattern(path)
  }

  override fun getPathHandlerPredicate(machine: EelMachine): ((String) -> Boolean)? {
    if (machine !is DockerEelMachine) return null
    // Non-Docker paths, and paths of other containers, fail the id comparison and give false.
    return { path ->
      val id = EelDockerMrfsBackend.extractIdFromPath(path)
      if (id == null) false
      else ShortedContainerId(id) == machine.containerId
    }
  }

  override suspend fun tryInitialize(path: String) {
    // Without the multi-routing file system, there is no backend to set up.
    if (!MultiRoutingFileSystemUtils.isMultiRoutingFsEnabled()) return
    try {
      if (getEelDescriptor(Path.of(path)) == null) return
    }
    catch (_: InvalidPathException) {
      // Path.of rejects strings that are invalid on the default file system; these are treated as
      // non-Docker paths.
      return
    }
    val id = EelDockerMrfsBackend.extractIdFromPath(path) ?: return
    val agent = DockerUtils.getOrCreateDockerLocalServer()
    val container = agent.getContainerById(ShortedContainerId(id)) ?: return
    // A container whose info is null is not started; only one known to be stopped is.
    if (container.info?.isRunning() == false) {
      awaitOnIO(container.startContainer())
    }
    (FileSystems.getDefault().provider() as MultiRoutingFileSystemProvider).theOnlyFileSystem.getBackend(path)
  }
}
