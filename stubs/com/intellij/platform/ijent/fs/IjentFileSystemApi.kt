// Stand-in of the host IDE's API (not the IDE itself): the file calls into an environment through its IJent.
package com.intellij.platform.ijent.fs

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.path.EelPath

interface IjentFileSystemApi {
  /** The environment whose files these are. */
  val descriptor: EelDescriptor

  /** The names in the folder; an IOException when it is no folder or can't be read. */
  suspend fun listDirectory(path: EelPath): List<String>

  /** What the path is, or null when nothing is there. */
  suspend fun stat(path: EelPath, resolveSymlinks: Boolean): IjentFileInfo?

  suspend fun readFile(path: EelPath): ByteArray

  suspend fun writeFile(path: EelPath, contents: ByteArray, append: Boolean)

  suspend fun createDirectory(path: EelPath)

  suspend fun delete(path: EelPath)
}

class IjentFileInfo(val type: Type, val size: Long, val lastModifiedSeconds: Long, val permissions: Int) {
  enum class Type { Regular, Directory, Symlink, Other }
}
