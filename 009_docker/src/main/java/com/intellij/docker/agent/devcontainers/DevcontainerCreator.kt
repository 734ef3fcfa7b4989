package com.intellij.docker.agent.devcontainers

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds only shared names and the logger; it has no other state.
 */
object DevcontainerCreator {
  val logger: Logger = LoggerFactory.getLogger(DevcontainerCreator::class.java)

  const val IDEA_PORT_LABEL: String = "IDEA_BACKEND_PORT"

  const val DEVCONTAINER_FILE_NAME: String = "devcontainer.json"

  const val DEFAULT_DEVCONTAINER_WORK_DIR: String = ".devcontainer"

}
