// Stand-in of the host IDE's API (not the IDE itself): the path operations of the host's own file systems, done on
// the JVM's file system's path of the same text and given back as a path of the file system at hand.
package com.intellij.platform.core.nio.fs

import java.net.URI
import java.nio.file.DirectoryStream
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService

abstract class StringPath(val local: Path) : Path {
  /** The path of this path's file system with the text of the given JVM path. */
  protected abstract fun wrap(local: Path): Path

  private fun localOf(other: Path): Path = local.fileSystem.getPath(other.toString())

  override fun isAbsolute(): Boolean = local.isAbsolute
  override fun getRoot(): Path? = local.root?.let(::wrap)
  override fun getFileName(): Path? = local.fileName?.let(::wrap)
  override fun getParent(): Path? = local.parent?.let(::wrap)
  override fun getNameCount(): Int = local.nameCount
  override fun getName(index: Int): Path = wrap(local.getName(index))
  override fun subpath(beginIndex: Int, endIndex: Int): Path = wrap(local.subpath(beginIndex, endIndex))
  override fun startsWith(other: Path): Boolean = other.fileSystem == fileSystem && local.startsWith(localOf(other))
  override fun endsWith(other: Path): Boolean = other.fileSystem == fileSystem && local.endsWith(localOf(other))
  override fun normalize(): Path = wrap(local.normalize())
  override fun resolve(other: Path): Path = wrap(local.resolve(localOf(other)))
  override fun relativize(other: Path): Path = wrap(local.relativize(localOf(other)))
  override fun toUri(): URI = URI(fileSystem.provider().scheme, null, toAbsolutePath().toString(), null)
  override fun toAbsolutePath(): Path = if (isAbsolute) this else wrap(local.toAbsolutePath())
  override fun toRealPath(vararg options: LinkOption): Path = toAbsolutePath().normalize()
  override fun register(watcher: WatchService, events: Array<out WatchEvent.Kind<*>>, vararg modifiers: WatchEvent.Modifier): WatchKey =
    throw UnsupportedOperationException("watching $this")
  override fun compareTo(other: Path): Int = local.compareTo(localOf(other))
  override fun equals(other: Any?): Boolean = other is StringPath && other.fileSystem == fileSystem && other.local == local
  override fun hashCode(): Int = local.hashCode()
  override fun toString(): String = local.toString()
}

/** The entries of a listing of [dir]'s delegate as paths under [dir] (by their names), those the filter takes. */
fun DirectoryStream<Path>.resolvedUnder(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> {
  val entries = this
  return object : DirectoryStream<Path> {
    override fun iterator(): MutableIterator<Path> =
      entries.asSequence().map { dir.resolve(it.fileName.toString()) }.filter { filter.accept(it) }.toMutableList().iterator()

    override fun close() = entries.close()
  }
}
