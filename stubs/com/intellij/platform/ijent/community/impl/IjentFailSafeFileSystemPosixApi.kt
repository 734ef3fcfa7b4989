// Stand-in of the host IDE's API (not the IDE itself): the file calls of an environment, each through the IJent API
// its machine gives at the time of the call, so that a call after the environment came back reaches it again.
package com.intellij.platform.ijent.community.impl

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.fs.IjentFileInfo
import com.intellij.platform.ijent.fs.IjentFileSystemApi
import kotlinx.coroutines.CoroutineScope

class IjentFailSafeFileSystemPosixApi(private val coroutineScope: CoroutineScope, override val descriptor: EelDescriptor) : IjentFileSystemApi {
  private suspend fun fs(): IjentFileSystemApi = descriptor.machine.toEelApi(descriptor).fs

  override suspend fun listDirectory(path: EelPath): List<String> = fs().listDirectory(path)
  override suspend fun stat(path: EelPath, resolveSymlinks: Boolean): IjentFileInfo? = fs().stat(path, resolveSymlinks)
  override suspend fun readFile(path: EelPath): ByteArray = fs().readFile(path)
  override suspend fun writeFile(path: EelPath, contents: ByteArray, append: Boolean) = fs().writeFile(path, contents, append)
  override suspend fun createDirectory(path: EelPath) = fs().createDirectory(path)
  override suspend fun delete(path: EelPath) = fs().delete(path)
}
