package com.intellij.docker.agent.terminal.pipe

/**
 * A message of the IDE's own telling that a step went well: green, on a line of its own.
 */
fun DockerTerminalPipe.printlnSuccess(text: String) {
  println("\u001b[32m$text\u001b[0m")
}
