package com.intellij.docker.runtimes

import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteServer.agent.util.CloudAgentLogger

/**
 * The IDE's logger in the form the agent's pipes take.
 */
fun wrapIdeaLogger(logger: Logger): CloudAgentLogger = object : CloudAgentLogger {
  override fun debugEx(exception: Exception) = logger.debug(exception)

  override fun debug(message: String) = logger.debug(message)
}
