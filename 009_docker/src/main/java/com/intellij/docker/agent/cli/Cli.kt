package com.intellij.docker.agent.cli

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Runs command-line tools, their output going to a terminal pipe.
 */
class Cli {
  /**
   * Runs `git` with the command's words in [dir], with [env] added to this process's environment; the command line
   * and its output (standard output and error, as they come) go to [pipe]. Gives the exit code.
   */
  suspend fun git(command: String, dir: File, env: Map<String, String>, pipe: DockerTerminalPipe): Int = withContext(Dispatchers.IO) {
    val commandLine = listOf("git") + command.split(" ").filter { it.isNotEmpty() }
    pipe.printlnSystem(commandLine.joinToString(" "))
    val process = ProcessBuilder(commandLine).directory(dir).redirectErrorStream(true)
      .also { it.environment().putAll(env) }
      .start()
    process.outputStream.close()
    process.inputStream.bufferedReader().forEachLine { pipe.println(it) }
    process.waitFor()
  }

  /**
   * The exit code of a run that went well (0), else null.
   */
  fun Int.nullizeExitCode(): Int? = takeIf { it == 0 }
}
