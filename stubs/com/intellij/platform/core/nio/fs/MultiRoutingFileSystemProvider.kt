// Stand-in of the host IDE's API (not the IDE itself): the JVM's default file system provider when the JVM is
// started with -Djava.nio.file.spi.DefaultFileSystemProvider=com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
// (scripts/host, the tests). An absolute path goes to the file system that a backend of the plug-in's descriptor
// (multiRoutingFileSystemBackend) computes for it, other paths to the JVM's own file system.
package com.intellij.platform.core.nio.fs

import com.intellij.host.PluginDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.provider.MultiRoutingFileSystemBackend
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.file.*
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.attribute.UserPrincipalLookupService
import java.nio.file.spi.FileSystemProvider

/**
 * createLink and newAsynchronousFileChannel are not overridden, so the JDK's FileSystemProvider
 * defaults throw UnsupportedOperationException here, while the JVM's built-in provider, whose
 * place this one takes as the default, makes hard links and opens asynchronous channels.
 */
class MultiRoutingFileSystemProvider(localProvider: FileSystemProvider) : FileSystemProvider() {
  val theOnlyFileSystem: MultiRoutingFileSystem = MultiRoutingFileSystem(this, localProvider.getFileSystem(URI("file:///")))

  init {
    builtin = theOnlyFileSystem.localFS
  }

  private fun Path.delegate(): Path = (this as? MultiRoutingFsPath ?: throw ProviderMismatchException(toString())).initialDelegate

  private fun Path.provider(): FileSystemProvider = delegate().fileSystem.provider()

  override fun getScheme(): String = "file"
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = throw FileSystemAlreadyExistsException()
  override fun getFileSystem(uri: URI): FileSystem = theOnlyFileSystem
  override fun getPath(uri: URI): Path = theOnlyFileSystem.wrap(theOnlyFileSystem.localFS.provider().getPath(uri))
  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    path.provider().newByteChannel(path.delegate(), options, *attrs)
  override fun newFileChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): FileChannel =
    path.provider().newFileChannel(path.delegate(), options, *attrs)
  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> =
    dir.provider().newDirectoryStream(dir.delegate()) { true }.resolvedUnder(dir, filter)
  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = dir.provider().createDirectory(dir.delegate(), *attrs)
  override fun delete(path: Path) = path.provider().delete(path.delegate())
  override fun copy(source: Path, target: Path, vararg options: CopyOption) {
    if (source.provider() == target.provider()) source.provider().copy(source.delegate(), target.delegate(), *options)
    else Files.newInputStream(source).use { Files.copy(it, target, *options.filterIsInstance<StandardCopyOption>().toTypedArray()) }
  }
  override fun move(source: Path, target: Path, vararg options: CopyOption) = source.provider().move(source.delegate(), target.delegate(), *options)
  override fun isSameFile(path: Path, path2: Path): Boolean = path == path2 || path.provider().isSameFile(path.delegate(), path2.delegate())
  override fun isHidden(path: Path): Boolean = path.provider().isHidden(path.delegate())
  override fun getFileStore(path: Path): FileStore = path.provider().getFileStore(path.delegate())
  override fun checkAccess(path: Path, vararg modes: AccessMode) = path.provider().checkAccess(path.delegate(), *modes)
  override fun <V : FileAttributeView?> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V =
    path.provider().getFileAttributeView(path.delegate(), type, *options)
  override fun <A : BasicFileAttributes?> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    path.provider().readAttributes(path.delegate(), type, *options)
  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    path.provider().readAttributes(path.delegate(), attributes, *options)
  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    path.provider().setAttribute(path.delegate(), attribute, value, *options)
  override fun createSymbolicLink(link: Path, target: Path, vararg attrs: FileAttribute<*>) =
    link.provider().createSymbolicLink(link.delegate(), (target as? MultiRoutingFsPath)?.initialDelegate ?: target, *attrs)
  override fun readSymbolicLink(link: Path): Path = theOnlyFileSystem.wrap(theOnlyFileSystem.localFS.getPath(link.provider().readSymbolicLink(link.delegate()).toString()))

  companion object {
    @Volatile
    private var builtin: FileSystem? = null

    /** The JVM's own file system, which takes every path no backend takes. */
    @JvmStatic
    val localFileSystem: FileSystem get() = builtin ?: FileSystems.getDefault()
  }
}

class MultiRoutingFileSystem(private val provider: MultiRoutingFileSystemProvider, val localFS: FileSystem) : FileSystem() {
  private val backendsName = ExtensionPointName<MultiRoutingFileSystemBackend>("com.intellij.multiRoutingFileSystemBackend")

  @Volatile
  private var backends: List<MultiRoutingFileSystemBackend>? = null
  private val creatingBackends = ThreadLocal<Boolean>()

  /** The backends, once the plug-in's descriptor is read (paths are made while it is read and while they are made). */
  private fun backends(): List<MultiRoutingFileSystemBackend> {
    backends?.let { return it }
    if (!PluginDescriptor.isLoaded() || creatingBackends.get() == true) return emptyList()
    creatingBackends.set(true)
    try {
      return backendsName.extensionList.also { backends = it }
    }
    finally {
      creatingBackends.remove()
    }
  }

  /** The file system that takes the path: a backend's, else the JVM's own. */
  fun getBackend(sanitizedPath: String): FileSystem = backends().firstNotNullOfOrNull { it.compute(localFS, sanitizedPath) } ?: localFS

  fun wrap(local: Path): MultiRoutingFsPath {
    val backend = if (local.isAbsolute) getBackend(local.toString()) else localFS
    return MultiRoutingFsPath(this, local, if (backend === localFS) local else backend.getPath(local.toString()))
  }

  /** The custom root of a backend (such as /docker-<id>) that holds the path, if any. */
  fun customRootOf(local: Path): Path? =
    backends().flatMap { it.getCustomRoots() }.map { localFS.getPath(it) }.firstOrNull { local.isAbsolute && local.startsWith(it) }

  override fun provider(): MultiRoutingFileSystemProvider = provider
  override fun close() = throw UnsupportedOperationException()
  override fun isOpen(): Boolean = true
  override fun isReadOnly(): Boolean = false
  override fun getSeparator(): String = localFS.separator
  override fun getRootDirectories(): Iterable<Path> =
    localFS.rootDirectories.map(::wrap) + backends().flatMap { it.getCustomRoots() }.map { wrap(localFS.getPath(it)) }
  override fun getFileStores(): Iterable<FileStore> = localFS.fileStores + backends().flatMap { it.getCustomFileStores(localFS) }
  override fun supportedFileAttributeViews(): Set<String> = localFS.supportedFileAttributeViews()
  override fun getPath(first: String, vararg more: String): Path = wrap(localFS.getPath(first, *more))
  override fun getPathMatcher(syntaxAndPattern: String): PathMatcher = localFS.getPathMatcher(syntaxAndPattern)
  override fun getUserPrincipalLookupService(): UserPrincipalLookupService = localFS.userPrincipalLookupService
  override fun newWatchService(): WatchService = localFS.newWatchService()
}

/** A path of the default file system: its text, and the path of the file system that takes it. */
class MultiRoutingFsPath(private val fs: MultiRoutingFileSystem, local: Path, val initialDelegate: Path) : StringPath(local) {
  override fun wrap(local: Path): Path = fs.wrap(local)
  override fun getFileSystem(): FileSystem = fs
  override fun getRoot(): Path? = (if (initialDelegate === local) null else fs.customRootOf(local))?.let(fs::wrap) ?: super.getRoot()
  override fun toUri(): URI = local.toUri()
  /**
   * For a path a backend takes, this gives only the absolute, normalized text from StringPath,
   * with no check that the file exists and no following of links, unlike Path.toRealPath on the
   * JVM's own file system, which resolves links and throws NoSuchFileException for a missing file.
   */
  override fun toRealPath(vararg options: LinkOption): Path =
    if (initialDelegate === local) fs.wrap(local.toRealPath(*options)) else super.toRealPath(*options)
  override fun register(watcher: WatchService, events: Array<out WatchEvent.Kind<*>>, vararg modifiers: WatchEvent.Modifier): WatchKey =
    local.register(watcher, events, *modifiers)
}
