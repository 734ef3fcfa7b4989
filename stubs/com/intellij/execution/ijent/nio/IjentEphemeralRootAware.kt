// Stand-in of the host IDE's API (not the IDE itself): the paths under a local root (such as /docker-<id>) that show
// an environment's file system: "/docker-<id>/etc" is the environment's "/etc"; other paths stay local.
package com.intellij.execution.ijent.nio

import com.intellij.platform.core.nio.fs.DelegatingFileSystemProvider
import com.intellij.platform.core.nio.fs.StringPath
import com.intellij.platform.core.nio.fs.resolvedUnder
import java.net.URI
import java.nio.file.*
import java.nio.file.attribute.UserPrincipalLookupService
import java.nio.file.spi.FileSystemProvider

class IjentEphemeralRootAwareFileSystemProvider(
  private val localRoot: Path,
  private val ijentProvider: FileSystemProvider,
  localProvider: FileSystemProvider,
  caseSensitive: Boolean,
) : DelegatingFileSystemProvider(ijentProvider) {
  override fun getFileSystem(uri: URI): FileSystem = IjentEphemeralRootAwareFileSystem(this, ijentProvider.getFileSystem(uri), localRoot.toString())

  private fun Path.original(): Path = (this as? IjentEphemeralRootAwarePath ?: throw ProviderMismatchException(toString())).originalPath

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> =
    super.newDirectoryStream(dir.original()) { true }.resolvedUnder(dir, filter)

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: java.nio.file.attribute.FileAttribute<*>) =
    super.newByteChannel(path.original(), options, *attrs)
  override fun createDirectory(dir: Path, vararg attrs: java.nio.file.attribute.FileAttribute<*>) = super.createDirectory(dir.original(), *attrs)
  override fun delete(path: Path) = super.delete(path.original())
  override fun copy(source: Path, target: Path, vararg options: CopyOption) = super.copy(source.original(), target.original(), *options)
  override fun move(source: Path, target: Path, vararg options: CopyOption) = super.move(source.original(), target.original(), *options)
  /**
   * Only equal paths count as one file here, whereas the FileSystemProvider contract also returns
   * true for two different paths that locate the same file.
   */
  override fun isSameFile(path: Path, path2: Path): Boolean = path == path2
  override fun isHidden(path: Path): Boolean = super.isHidden(path.original())
  override fun checkAccess(path: Path, vararg modes: AccessMode) = super.checkAccess(path.original(), *modes)
  override fun <V : java.nio.file.attribute.FileAttributeView?> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V =
    super.getFileAttributeView(path.original(), type, *options)
  override fun <A : java.nio.file.attribute.BasicFileAttributes?> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    super.readAttributes(path.original(), type, *options)
  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    super.readAttributes(path.original(), attributes, *options)
}

class IjentEphemeralRootAwareFileSystem(
  private val provider: IjentEphemeralRootAwareFileSystemProvider,
  private val ijentFs: FileSystem,
  private val localRoot: String,
) : FileSystem() {
  private val local: FileSystem get() = com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider.localFileSystem

  fun wrap(path: Path): Path {
    val root = local.getPath(localRoot)
    val original = if (path.isAbsolute && path.startsWith(root)) ijentFs.getPath("/" + root.relativize(path).toString()) else path
    return IjentEphemeralRootAwarePath(this, path, original)
  }

  override fun provider(): FileSystemProvider = provider
  override fun close() {}
  override fun isOpen(): Boolean = true
  override fun isReadOnly(): Boolean = false
  override fun getSeparator(): String = "/"
  override fun getRootDirectories(): Iterable<Path> = listOf(getPath(localRoot))
  override fun getFileStores(): Iterable<FileStore> = ijentFs.fileStores
  override fun supportedFileAttributeViews(): Set<String> = ijentFs.supportedFileAttributeViews()
  override fun getPath(first: String, vararg more: String): Path = wrap(local.getPath(first, *more))
  override fun getPathMatcher(syntaxAndPattern: String): PathMatcher = local.getPathMatcher(syntaxAndPattern)
  override fun getUserPrincipalLookupService(): UserPrincipalLookupService = throw UnsupportedOperationException()
  override fun newWatchService(): WatchService = throw UnsupportedOperationException()
}

/** A path under the local root: its local text, and the environment's path it stands for. */
class IjentEphemeralRootAwarePath(private val fs: IjentEphemeralRootAwareFileSystem, local: Path, val originalPath: Path) : StringPath(local) {
  override fun wrap(local: Path): Path = fs.wrap(local)
  override fun getFileSystem(): FileSystem = fs
}
