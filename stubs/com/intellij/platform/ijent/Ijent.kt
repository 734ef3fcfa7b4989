// Stand-in of the host IDE's API (not the IDE itself): IJent, the IDE's agent inside an environment. No IJent binary
// can be had here: the stand-in's API runs POSIX shell commands (busybox) in the environment through the plug-in's
// deploying strategy instead.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPosixApi
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.fs.IjentFileInfo
import com.intellij.platform.ijent.fs.IjentFileSystemApi
import java.io.IOException
import java.util.Base64

/** How a plug-in reaches its environment. */
interface IjentDeployingStrategy {
  /** Runs the command in the environment and gives its standard output. */
  suspend fun execute(command: List<String>): ByteArray

  /** Ends what the strategy started. */
  suspend fun close()
}

interface IjentPosixApi : EelPosixApi {
  val isRunning: Boolean

  suspend fun close()
}

interface IjentSession<T : IjentPosixApi> {
  fun getIjentInstance(descriptor: EelDescriptor): T
}

object IjentDeployer {
  @JvmStatic
  suspend fun createIjentSession(strategy: IjentDeployingStrategy): IjentSession<IjentPosixApi> {
    strategy.execute(listOf("sh", "-c", "true"))
    return object : IjentSession<IjentPosixApi> {
      override fun getIjentInstance(descriptor: EelDescriptor): IjentPosixApi = ShellIjentPosixApi(strategy, descriptor)
    }
  }
}

private class ShellIjentPosixApi(private val strategy: IjentDeployingStrategy, override val descriptor: EelDescriptor) : IjentPosixApi, IjentFileSystemApi {
  @Volatile
  override var isRunning: Boolean = true

  override val fs: IjentFileSystemApi get() = this

  override suspend fun close() {
    isRunning = false
    strategy.close()
  }

  /** Runs the script with the arguments as $1, $2...; its exit status and standard output. */
  private suspend fun sh(script: String, vararg args: String): Pair<Int, ByteArray> {
    if (!isRunning) throw IOException("IJent of ${descriptor.machine.name} is closed")
    val output = strategy.execute(listOf("sh", "-c", "$script\nprintf '\\n%d' \$?", "sh") + args)
    val end = output.lastIndexOf('\n'.code.toByte())
    return String(output, end + 1, output.size - end - 1).trim().toInt() to output.copyOf(maxOf(end, 0))
  }

  private suspend fun shOrFail(path: EelPath, what: String, script: String, vararg args: String): ByteArray {
    val (status, output) = sh(script, path.toString(), *args)
    if (status != 0) throw IOException("Cannot $what $path (exit code $status)")
    return output
  }

  override suspend fun listDirectory(path: EelPath): List<String> =
    String(shOrFail(path, "list", "cd -- \"$1\" && ls -1A")).lines().filter(String::isNotEmpty)

  override suspend fun stat(path: EelPath, resolveSymlinks: Boolean): IjentFileInfo? {
    val (status, output) = sh("stat ${if (resolveSymlinks) "-L " else ""}-c '%F|%s|%Y|%a' -- \"$1\"", path.toString())
    if (status != 0) return null
    val (type, size, modified, mode) = String(output).trim().split('|')
    val kind = when (type) {
      "regular file", "regular empty file" -> IjentFileInfo.Type.Regular
      "directory" -> IjentFileInfo.Type.Directory
      "symbolic link" -> IjentFileInfo.Type.Symlink
      else -> IjentFileInfo.Type.Other
    }
    return IjentFileInfo(kind, size.toLong(), modified.toLong(), mode.toInt(8))
  }

  override suspend fun readFile(path: EelPath): ByteArray = shOrFail(path, "read", "[ -f \"$1\" ] && cat -- \"$1\"")

  override suspend fun writeFile(path: EelPath, contents: ByteArray, append: Boolean) {
    shOrFail(path, "write", "printf %s \"$2\" | base64 -d ${if (append) ">>" else ">"} \"$1\"", Base64.getEncoder().encodeToString(contents))
  }

  override suspend fun createDirectory(path: EelPath) {
    shOrFail(path, "create folder", "mkdir -- \"$1\"")
  }

  override suspend fun delete(path: EelPath) {
    shOrFail(path, "delete", "if [ -d \"$1\" ] && [ ! -L \"$1\" ]; then rmdir -- \"$1\"; else rm -- \"$1\"; fi")
  }
}
