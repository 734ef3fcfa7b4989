// Stand-in of the host IDE's API (not the IDE itself): java.nio over an environment's IJent file calls
// (URI scheme "ijent"; a file system per URI, made with newFileSystem(uri, newFileSystemMap(api))).
package com.intellij.platform.ijent.community.impl.nio

import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import com.intellij.platform.core.nio.fs.StringPath
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.fs.IjentFileInfo
import com.intellij.platform.ijent.fs.IjentFileSystemApi
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel
import java.io.IOException
import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.*
import java.nio.file.attribute.*
import java.nio.file.spi.FileSystemProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class IjentNioFileSystemProvider private constructor() : FileSystemProvider() {
  private val fileSystems = ConcurrentHashMap<URI, IjentNioFileSystem>()

  private fun Path.ijent(): AbsoluteIjentNioPath =
    (this as? AbsoluteIjentNioPath ?: throw ProviderMismatchException(toString()))

  private fun <T> call(path: Path, block: suspend IjentFileSystemApi.(EelPath) -> T): T {
    val ijentPath = path.ijent()
    return runBlocking { ijentPath.fileSystem.ijentFs.block(ijentPath.eelPath) }
  }

  private fun info(path: Path, vararg options: LinkOption): IjentFileInfo =
    call(path) { stat(it, LinkOption.NOFOLLOW_LINKS !in options) } ?: throw NoSuchFileException(path.toString())

  override fun getScheme(): String = "ijent"

  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem {
    val fs = IjentNioFileSystem(this, uri, env[API_KEY] as IjentFileSystemApi)
    if (fileSystems.putIfAbsent(uri, fs) != null) throw FileSystemAlreadyExistsException(uri.toString())
    return fs
  }

  override fun getFileSystem(uri: URI): FileSystem = fileSystems[uri] ?: throw FileSystemNotFoundException(uri.toString())
  override fun getPath(uri: URI): Path = getFileSystem(URI(uri.scheme, uri.authority, null, null, null)).getPath(uri.path)

  /**
   * A channel for writing starts empty and sends its bytes only when closed. So WRITE without
   * TRUNCATE_EXISTING replaces the whole file instead of keeping the bytes past those written, and
   * a missing file is made even without CREATE, unlike the default provider.
   */
  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel {
    val writing = StandardOpenOption.WRITE in options || StandardOpenOption.APPEND in options
    if (!writing) return SeekableInMemoryByteChannel(call(path) { readFile(it) })
    val append = StandardOpenOption.APPEND in options
    if (StandardOpenOption.CREATE_NEW in options && call(path) { stat(it, false) } != null) throw FileAlreadyExistsException(path.toString())
    return object : SeekableInMemoryByteChannel() {
      override fun close() {
        if (!isOpen) return
        super.close()
        call(path) { writeFile(it, array().copyOf(size().toInt()), append) }
      }
    }
  }

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> {
    val entries = call(dir) { listDirectory(it) }.map { dir.resolve(it) }.filter { filter.accept(it) }
    return object : DirectoryStream<Path> {
      /**
       * Gives a fresh iterator on each call, where a DirectoryStream allows only one.
       */
      override fun iterator(): MutableIterator<Path> = entries.toMutableList().iterator()
      override fun close() {}
    }
  }

  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = call(dir) { createDirectory(it) }
  override fun delete(path: Path) = call(path) { if (stat(it, false) == null) throw NoSuchFileException(path.toString()); delete(it) }
  /**
   * Ignores the options: the target is overwritten even without REPLACE_EXISTING, and only a
   * file's contents are copied.
   */
  override fun copy(source: Path, target: Path, vararg options: CopyOption) {
    val contents = call(source) { readFile(it) }
    call(target) { writeFile(it, contents, false) }
  }
  /**
   * A copy then a delete, not atomic, whatever the options.
   */
  override fun move(source: Path, target: Path, vararg options: CopyOption) {
    copy(source, target)
    delete(source)
  }
  /**
   * Compares the paths only, where the contract asks whether two different paths locate the same
   * file.
   */
  override fun isSameFile(path: Path, path2: Path): Boolean = path == path2
  override fun isHidden(path: Path): Boolean = path.fileName?.toString()?.startsWith(".") == true
  override fun getFileStore(path: Path): FileStore = throw UnsupportedOperationException("file stores of $path")
  /**
   * Only checks that the path exists; the access modes are ignored.
   */
  override fun checkAccess(path: Path, vararg modes: AccessMode) {
    info(path)
  }

  /**
   * Gives a POSIX view whatever type is asked, where the contract gives null for a type not
   * supported.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <V : FileAttributeView?> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V =
    object : PosixFileAttributeView {
      override fun name(): String = "posix"
      override fun readAttributes(): PosixFileAttributes = Attributes(info(path, *options))
      override fun setTimes(lastModifiedTime: FileTime?, lastAccessTime: FileTime?, createTime: FileTime?) = throw UnsupportedOperationException()
      override fun getOwner(): UserPrincipal = throw UnsupportedOperationException()
      override fun setOwner(owner: UserPrincipal?) = throw UnsupportedOperationException()
      override fun setPermissions(perms: MutableSet<PosixFilePermission>?) = throw UnsupportedOperationException()
      override fun setGroup(group: GroupPrincipal?) = throw UnsupportedOperationException()
    } as V

  @Suppress("UNCHECKED_CAST")
  override fun <A : BasicFileAttributes?> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    Attributes(info(path, *options)) as A

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> {
    val read = Attributes(info(path, *options))
    val all = mapOf("size" to read.size(), "lastModifiedTime" to read.lastModifiedTime(), "isDirectory" to read.isDirectory,
                    "isRegularFile" to read.isRegularFile, "isSymbolicLink" to read.isSymbolicLink, "isOther" to read.isOther,
                    "permissions" to read.permissions())
    val names = attributes.substringAfter(':').split(',')
    return if ("*" in names) all else all.filterKeys { it in names }
  }

  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) = throw UnsupportedOperationException(attribute)

  private class Attributes(private val info: IjentFileInfo) : PosixFileAttributes {
    override fun lastModifiedTime(): FileTime = FileTime.from(info.lastModifiedSeconds, TimeUnit.SECONDS)
    override fun lastAccessTime(): FileTime = lastModifiedTime()
    override fun creationTime(): FileTime = lastModifiedTime()
    override fun isRegularFile(): Boolean = info.type == IjentFileInfo.Type.Regular
    override fun isDirectory(): Boolean = info.type == IjentFileInfo.Type.Directory
    override fun isSymbolicLink(): Boolean = info.type == IjentFileInfo.Type.Symlink
    override fun isOther(): Boolean = info.type == IjentFileInfo.Type.Other
    override fun size(): Long = info.size
    override fun fileKey(): Any? = null
    override fun owner(): UserPrincipal = throw UnsupportedOperationException()
    override fun group(): GroupPrincipal = throw UnsupportedOperationException()
    override fun permissions(): Set<PosixFilePermission> =
      PosixFilePermission.values().filterIndexed { i, _ -> info.permissions and (1 shl (8 - i)) != 0 }.toSet()
  }

  companion object {
    private const val API_KEY = "ijentFs"
    private val instance = IjentNioFileSystemProvider()

    @JvmStatic
    fun getInstance(): IjentNioFileSystemProvider = instance

    @JvmStatic
    fun newFileSystemMap(ijentFs: IjentFileSystemApi): Map<String, Any> = mapOf(API_KEY to ijentFs)
  }
}

class IjentNioFileSystem(private val provider: IjentNioFileSystemProvider, val uri: URI, val ijentFs: IjentFileSystemApi) : FileSystem() {
  private val local: FileSystem get() = MultiRoutingFileSystemProvider.localFileSystem

  /** The environment the file system shows. */
  val descriptor: EelDescriptor get() = ijentFs.descriptor

  fun wrap(path: Path): Path = if (path.isAbsolute) AbsoluteIjentNioPath(this, path) else RelativeIjentNioPath(this, path)

  override fun provider(): FileSystemProvider = provider
  /**
   * Closing does nothing; the file system stays open.
   */
  override fun close() {}
  override fun isOpen(): Boolean = true
  override fun isReadOnly(): Boolean = false
  override fun getSeparator(): String = "/"
  override fun getRootDirectories(): Iterable<Path> = listOf(getPath("/"))
  override fun getFileStores(): Iterable<FileStore> = emptyList()
  override fun supportedFileAttributeViews(): Set<String> = setOf("basic", "posix")
  override fun getPath(first: String, vararg more: String): Path = wrap(local.getPath(first, *more))
  override fun getPathMatcher(syntaxAndPattern: String): PathMatcher = local.getPathMatcher(syntaxAndPattern)
  override fun getUserPrincipalLookupService(): UserPrincipalLookupService = throw UnsupportedOperationException()
  override fun newWatchService(): WatchService = throw UnsupportedOperationException()
}

class AbsoluteIjentNioPath(private val fs: IjentNioFileSystem, local: Path) : StringPath(local) {
  val eelPath: EelPath get() = EelPath.parse(local.toString(), fs.descriptor)

  override fun wrap(local: Path): Path = fs.wrap(local)
  override fun getFileSystem(): IjentNioFileSystem = fs
}

class RelativeIjentNioPath(private val fs: IjentNioFileSystem, local: Path) : StringPath(local) {
  override fun wrap(local: Path): Path = fs.wrap(local)
  override fun getFileSystem(): IjentNioFileSystem = fs
}
