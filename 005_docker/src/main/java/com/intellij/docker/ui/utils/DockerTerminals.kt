package com.intellij.docker.ui.utils

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerImpl
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * A terminal view of the pipe, named by [name]: it shows the pipe's output from its start, a line at a time.
 */
fun createTerminal(pipe: DockerTerminalPipe, name: String, project: Project): LoggingHandlerImpl {
  val terminal = LoggingHandlerImpl(name)
  pipe.addView(object : OutputStream() {
    private val line = ByteArrayOutputStream()

    override fun write(b: Int) {
      if (b == '\n'.code) {
        terminal.print(line.toString(Charsets.UTF_8).replace(Regex("\u001b\\[[?0-9;]*[A-Za-z]|\r"), "") + "\n")
        line.reset()
      }
      else line.write(b)
    }
  })
  return terminal
}
