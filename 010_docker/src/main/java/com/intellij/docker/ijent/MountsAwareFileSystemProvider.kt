/*
 * Wraps a file system provider so that absolute paths under a container root that fall inside a
 * bind mount turn into host paths. getFileSystem wraps each file system the delegate returns.
 * getPath does the remapping and reads mountsSupplier on every call. The other FileSystem members
 * forward to the wrapped one, except provider, which returns the outer provider. Helpers below
 * check POSIX attribute support and turn a drive-letter path into Windows form.
 */
package com.intellij.docker.ijent

import com.github.dockerjava.api.model.Mount
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.core.nio.fs.DelegatingFileSystemProvider
import java.io.IOException
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.WatchService
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.UserPrincipalLookupService
import java.nio.file.spi.FileSystemProvider

/**
 * Gives the file system of a container (under [customFsRoot], "/docker-<id>") whose paths in a bind mount of
 * [mountsSupplier] are the paths of the host folder it shows, so that they are read and written there; the first
 * mount that holds a path takes it. Other paths are [delegate]'s.
 */
class MountsAwareFileSystemProvider(
  delegate: FileSystemProvider,
  private val customFsRoot: String,
  private val mountsSupplier: () -> Set<Mount>,
) : DelegatingFileSystemProvider(delegate) {
  override fun getFileSystem(uri: URI): FileSystem = MountsAwareFileSystem(delegate.getFileSystem(uri))

  private inner class MountsAwareFileSystem(private val fs: FileSystem) : FileSystem() {
    override fun getPath(first: String, vararg more: String): Path {
      val path = fs.getPath(first, *more)
      // Backslashes become slashes before the root is stripped, e.g. "/docker-abc/app/src" with
      // root "/docker-abc" gives "/app/src".
      val pathInContainer = path.toString().replace('\\', '/').removePrefix(customFsRoot)
      // If the string is unchanged, no root prefix was present; such paths and relative ones are
      // returned as the delegate built them.
      if (!path.isAbsolute || pathInContainer == path.toString()) return path
      for (mount in mountsSupplier()) {
        // Mounts without a target, or whose source cannot be adjusted, are skipped.
        val target = mount.target ?: continue
        // Matches the target itself or a path below it; the added slash keeps "/app" from matching
        // "/application", and a target "/app/" still matches "/app/x".
        if (pathInContainer != target && !pathInContainer.startsWith("${target.removeSuffix("/")}/")) continue
        val source = DockerMountProvider.adjustSourcePath(mount) ?: continue
        // The part after the target is appended to the host source, e.g. target "/app", source
        // "/host/proj", "/app/src" gives "/host/proj/src"; Path.of builds it on the default file
        // system, outside this wrapper.
        return Path.of(source + pathInContainer.removePrefix(target))
      }
      // No mount covers the path, so the delegate's path is kept.
      return path
    }

    // Returns the outer provider so that operations on these paths go through the wrapping
    // provider.
    override fun provider(): FileSystemProvider = this@MountsAwareFileSystemProvider
    override fun close() = fs.close()
    override fun isOpen(): Boolean = fs.isOpen
    override fun isReadOnly(): Boolean = fs.isReadOnly
    override fun getSeparator(): String = fs.separator
    override fun getRootDirectories(): Iterable<Path> = fs.rootDirectories
    override fun getFileStores(): Iterable<FileStore> = fs.fileStores
    override fun supportedFileAttributeViews(): Set<String> = fs.supportedFileAttributeViews()
    override fun getPathMatcher(syntaxAndPattern: String): PathMatcher = fs.getPathMatcher(syntaxAndPattern)
    override fun getUserPrincipalLookupService(): UserPrincipalLookupService = fs.userPrincipalLookupService
    override fun newWatchService(): WatchService = fs.newWatchService()
  }
}

internal val LOG: Logger = Logger.getInstance(MountsAwareFileSystemProvider::class.java)

/**
 * True when any attribute name starts with "posix:"; an empty array gives false.
 */
internal fun <T : FileAttribute<*>> Array<out T>.containsPosixAttribute(): Boolean {
  return any { it.name().startsWith("posix:") }
}

internal fun Path.isPosixSupported(): Boolean {
  try {
    // An IOException, such as for a path that does not exist, is logged at debug level and gives
    // false.
    return Files.getFileStore(this).supportsFileAttributeView("posix")
  }
  catch (e: IOException) {
    LOG.debug("Could not determine POSIX attribute support for $this"
      , e)
  }
  return false
}

internal fun convertToWindowsPath(path: String): String {
  // Uppercases the first character and puts a colon after it, e.g. "c/Users/x" becomes
  // "C:/Users/x"; slashes are left as they are, and an empty string throws.
  val driverLetter = path.substring(0, 1)
  val valueWithoutDriverLetter = path.substring(1, path.length)
  return "${driverLetter.uppercase()}:$valueWithoutDriverLetter"
}
