/*
 * Stores a devcontainer config as JSON in a file whose path comes from an environment variable.
 * The private constructor means tryCreateInstance is the only way to build the service, and it
 * checks that the file already exists. writeConfig encodes a Config (optional git settings and
 * forwarded ports) and overwrites the file on the IO dispatcher. readConfig reads the file there
 * and decodes it into a Config.
 */
package com.intellij.docker.agent.devcontainers

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Writes and reads the devcontainer config stored in the file given by the [CONFIG_PATH_ENV] environment variable.
 */
class DevcontainerHostService private constructor(private val file: File) {

  companion object {
    const val CONFIG_PATH_ENV: String = "DEVCONTAINER_CONFIG_PATH"
    private val logger: Logger = LoggerFactory.getLogger(DevcontainerHostService::class.java)

    /**
     * Returns null instead of throwing: an unset variable is logged at debug level, and a path to
     * a missing file is logged as an error.
     */
    fun tryCreateInstance(): DevcontainerHostService? {
      val filePath = System.getenv(CONFIG_PATH_ENV)
      if (filePath == null) {
        logger.debug("Cannot find $CONFIG_PATH_ENV environment variable")
        return null
      }
      val file = File(filePath)
      if (!file.exists()) {
        logger.error("$CONFIG_PATH_ENV environment variable is persist, but file doesn't exists")
        return null
      }
      return DevcontainerHostService(file)
    }
  }

  @Serializable
  data class Config(
    val gitConfig: GitConfig?,
    val forwardPorts: PortsForwardingConfig
  ) {
    companion object
  }

  @Serializable
  data class GitConfig(val url: String, val branch: String, val workingDirectory: String, val isInitialized: Boolean) {
    companion object
  }

  @Serializable
  data class PortsForwardingConfig(val ports: List<Int>) {
    companion object
  }

  suspend fun writeConfig(config: Config) {
    withContext(Dispatchers.IO) {
      file.writeText(Json.encodeToString(Config.serializer(), config))
    }
  }

  suspend fun readConfig(): Config {
    val data = withContext(Dispatchers.IO) {
      file.readText()
    }
    // Throws if the text is not valid JSON for Config, for example when the file is empty.
    return Json.decodeFromString(Config.serializer(), data)
  }
}
