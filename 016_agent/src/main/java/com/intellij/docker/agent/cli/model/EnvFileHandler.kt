/*
 * Builds the env-file option handler for DockerRunCliParser. Each file is read line by line and
 * each line is trimmed. Blank lines and lines starting with '#' are dropped, and each remaining
 * line goes through resolveEnvFileLine. The results are appended to the environment of the
 * container-create command.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import kotlin.streams.asSequence
import org.apache.commons.cli.Option
import java.io.File
import java.io.IOException
import java.nio.file.Files

internal fun DockerRunCliParser.envFile(option: Option): DockerRunCliParserBase<CreateContainerCmd>.EnvFileListHandler =
  object : DockerRunCliParserBase<CreateContainerCmd>.EnvFileListHandler(option) {
    override fun handleEnvFile(optionValue: String, file: File) {
      val envVars: Array<String> = try {
        Files.lines(file.toPath()).use { lines ->
          lines
            .asSequence()
            .map { line -> line.trim() }
            .filter { line -> line.isNotEmpty() && !line.startsWith("#") }
            .map(DockerRunCliParser.Companion::resolveEnvFileLine)
            .toList()
            .toTypedArray()
        }
      }
      catch (e: IOException) {
        // A read failure becomes an option error that names the option and its value and keeps the
        // IOException as its cause.
        throw CliParserBase.IllegalOptionException(option, optionValue, e)
      }
      DockerRunCliParser.appendToCmdEnvironment(cmd, envVars)
    }
  }
