/*
 * Routes paths under the docker prefix to per-container file systems backed by IJent, building
 * each one lazily. compute checks the prefix, a 12-character container id and two registry flags,
 * then finds or adds a record in an atomic list and fills in its file system under that record's
 * lock via computeImpl. computeImpl registers an IJent NIO file system for the container URI,
 * wraps it so the local root maps onto it, then wraps it again to add the container's writable
 * bind mounts. getCustomRoots and getCustomFileStores read the same record list.
 */
package com.intellij.docker.ijent.mrfs

import com.github.dockerjava.api.model.MountType
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.MountsAwareFileSystemProvider
import com.intellij.execution.ijent.nio.IjentEphemeralRootAwareFileSystemProvider
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.impl.fs.telemetry.TracingFileSystemProvider
import com.intellij.platform.eel.provider.MultiRoutingFileSystemBackend
import com.intellij.platform.ijent.community.impl.IjentFailSafeFileSystemPosixApi
import com.intellij.platform.ijent.community.impl.nio.IjentNioFileSystemProvider
import java.io.File
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference

class EelDockerMrfsBackend : MultiRoutingFileSystemBackend {
  /**
   * fs is volatile so that the unlocked null check in compute sees a value written under the
   * record's lock.
   */
  class FileSystemRecord(val containerId: String, @Volatile var fs: FileSystem?) {
    val fsRoot: String = DOCKER_PATH_PREFIX + containerId
  }

  /**
   * The list is replaced copy-on-write, and records are only ever added here, never removed.
   */
  val fileSystemRecords = AtomicReference<List<FileSystemRecord>>(emptyList())

  override fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem? {
    if (!sanitizedPath.startsWith(DOCKER_PATH_PREFIX)) return null
    val id = extractIdFromPath(sanitizedPath) ?: return null
    // For example, "/docker-abc123def456/home" gives the id "abc123def456", which has 12
    // characters and passes.
    if (id.length != TRUNCATED_CONTAINER_ID_LENGTH) return null

    val isHackBackendEnabled = Registry.`is`("open.docker.projects.using.eel", false)
                               || Registry.`is`("docker.containers.show.files.action.with.eel", false)
    if (!isHackBackendEnabled) return null

    val fsRoot = DOCKER_PATH_PREFIX + id
    // updateAndGet may rerun the lambda under contention, but it adds a record only if none has
    // this root, so single finds exactly one.
    val fileSystemRecord = fileSystemRecords.updateAndGet {
      if (it.any { r -> r.fsRoot == fsRoot }) it else it + FileSystemRecord(id, null)
    }.single { it.fsRoot == fsRoot }

    // The file system is created lazily, once per record
    if (fileSystemRecord.fs == null) {
      synchronized(fileSystemRecord) {
        if (fileSystemRecord.fs == null) {
          computeImpl(localFS, fsRoot, id, fileSystemRecord)
        }
      }
    }

    return fileSystemRecord.fs
  }

  private fun computeImpl(localFS: FileSystem, fsRoot: String, containerId: String, fileSystemRecord: FileSystemRecord) {
    val localPath = localFS.getPath(fsRoot)
    // The record keeps a null fs here, so a later compute call tries again.
    if (Files.exists(localPath)) {
      LOG.warn("Cannot register a file system for a path that already exists: $localPath")
      return
    }

    val coroutineScope = DockerMainCoroutineScopeHolder.getInstance().scope

    val ijentUri = URI("ijent", "docker", "/" + containerId, null, null)
    val ijentDefaultProvider = TracingFileSystemProvider(IjentNioFileSystemProvider.getInstance())

    val descriptor = DockerEelDescriptor(containerId)

    try {
      val ijentFs = IjentFailSafeFileSystemPosixApi(coroutineScope, descriptor)

      // If a file system is already registered for this URI, the exception is ignored and
      // getFileSystem below reuses it.
      ijentDefaultProvider.newFileSystem(ijentUri, IjentNioFileSystemProvider.newFileSystemMap(ijentFs))
    }
    catch (e: FileSystemAlreadyExistsException) {
      // ignore
    }

    val ijentFsProvider = IjentEphemeralRootAwareFileSystemProvider(
      localRoot = localPath,
      ijentProvider = ijentDefaultProvider,
      localProvider = TracingFileSystemProvider(localFS.provider()),
      false,
    )

    // Only writable bind mounts of the container are taken into account
    val mountsEnricherFsProvider = MountsAwareFileSystemProvider(delegate = ijentFsProvider, customFsRoot = fsRoot) {
      descriptor.machine.container?.info?.hostConfig?.mounts?.filter { it.type == MountType.BIND && it.readOnly != true }
      ?.toSet()
      ?: emptySet()
    }

    fileSystemRecord.fs = mountsEnricherFsProvider.getFileSystem(ijentUri)
  }

  override fun getCustomRoots(): Collection<String> {
    return fileSystemRecords.get().map { it.fsRoot }
  }

  override fun getCustomFileStores(localFS: FileSystem): Collection<FileStore> {
    // Calling compute for each record can create file systems that have not been built yet.
    return fileSystemRecords.get().flatMap { compute(localFS, it.fsRoot)?.fileStores ?: emptyList() }
  }

  companion object {
    private val LOG = logger<EelDockerMrfsBackend>()

    private const val TRUNCATED_CONTAINER_ID_LENGTH = 12

    private val isWindows = File.separatorChar == '\\'
    @JvmField
    val DOCKER_PATH_PREFIX: String = (if (isWindows) "//" else "/") + "docker" + (if (isWindows) "/" else "-")

    @JvmStatic
    internal fun extractIdFromPath(path: String): String? {
      // Cuts at the first separator of either kind, so "/docker-abc123def456/home" yields
      // "abc123def456". An empty id yields null.
      val result = substringAfterPrefix(path, DOCKER_PATH_PREFIX)?.substringBefore("/")?.substringBefore("\\")
      return result?.takeIf { it.isNotEmpty() }
    }

    @JvmStatic
    internal fun matchesDockerPathPattern(path: String): Boolean {
      // Separators are normalized here first, whereas compute expects a path that is already
      // sanitized.
      val sanitizedPath = path.replace(File.separatorChar, '/')

      if (!sanitizedPath.startsWith(DOCKER_PATH_PREFIX)) {
        return false
      }

      val id = extractIdFromPath(sanitizedPath) ?: return false
      return id.length == TRUNCATED_CONTAINER_ID_LENGTH
    }

    @JvmStatic
    internal fun substringAfterPrefix(string: String, prefix: String): String? {
      return if (string.startsWith(prefix)) {
        string.substring(prefix.length)
      }
      else {
        null
      }
    }
  }
}
