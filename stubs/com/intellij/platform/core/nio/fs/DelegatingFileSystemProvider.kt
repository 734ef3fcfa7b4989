// Stand-in of the host IDE's API (not the IDE itself): a file system provider that hands every call to another.
package com.intellij.platform.core.nio.fs

import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.*
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.spi.FileSystemProvider

/**
 * newFileChannel, createSymbolicLink and readSymbolicLink are not overridden here, so the JDK's
 * FileSystemProvider defaults throw UnsupportedOperationException, whereas the platform's
 * delegating provider hands these calls on as well.
 */
open class DelegatingFileSystemProvider(protected val delegate: FileSystemProvider) : FileSystemProvider() {
  private fun Path.provider(): FileSystemProvider = fileSystem.provider()

  override fun getScheme(): String = delegate.scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = delegate.newFileSystem(uri, env)
  override fun getFileSystem(uri: URI): FileSystem = delegate.getFileSystem(uri)
  override fun getPath(uri: URI): Path = delegate.getPath(uri)
  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    path.provider().newByteChannel(path, options, *attrs)
  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> =
    dir.provider().newDirectoryStream(dir, filter)
  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = dir.provider().createDirectory(dir, *attrs)
  override fun delete(path: Path) = path.provider().delete(path)
  override fun copy(source: Path, target: Path, vararg options: CopyOption) = source.provider().copy(source, target, *options)
  override fun move(source: Path, target: Path, vararg options: CopyOption) = source.provider().move(source, target, *options)
  override fun isSameFile(path: Path, path2: Path): Boolean = path.provider().isSameFile(path, path2)
  override fun isHidden(path: Path): Boolean = path.provider().isHidden(path)
  override fun getFileStore(path: Path): FileStore = path.provider().getFileStore(path)
  override fun checkAccess(path: Path, vararg modes: AccessMode) = path.provider().checkAccess(path, *modes)
  override fun <V : FileAttributeView?> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V =
    path.provider().getFileAttributeView(path, type, *options)
  override fun <A : BasicFileAttributes?> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    path.provider().readAttributes(path, type, *options)
  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    path.provider().readAttributes(path, attributes, *options)
  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    path.provider().setAttribute(path, attribute, value, *options)
}
