/*
 * Builds the label-file option handler for DockerRunCliParser. Each file is parsed into key/value
 * pairs, which are merged into the labels already set on the container-create command. Only lines
 * containing '=' are kept, and each is trimmed and split on its first '='. Comment keys and empty
 * pairs are skipped. An empty key with a non-empty value, or a key containing whitespace, aborts
 * parsing with an option error.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import kotlin.streams.asSequence
import org.apache.commons.cli.Option
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

internal fun DockerRunCliParser.labelFile(option: Option): DockerRunCliParserBase<CreateContainerCmd>.LabelFileListHandler =
  object : DockerRunCliParserBase<CreateContainerCmd>.LabelFileListHandler(option) {
    override fun handleLabelsFile(optionValue: String, file: File) {
      // File labels override existing labels with the same key. Within one file, toMap keeps the
      // last value for a repeated key.
      val currentLabels = cmd.labels ?: emptyMap()

      // only checks that "=" is present and that the key is neither empty nor contains whitespace
      cmd.withLabels(currentLabels + parseLabels(file.toPath()))
    }

    private fun parseLabels(path: Path): Map<String, String> {
      return try {
        Files.lines(path).use { lines ->
          lines.asSequence()
            .filter { it.contains("=") }
            .map { it.trim().split("=", limit = 2) }
            .map { toPair(it) }
            .filterNot { (key, value) ->
              val isEmptyLine = key.isEmpty() && value.isEmpty()
              val keyIsNotSet = key.isEmpty() && value.isNotEmpty()
              val isComment = key.startsWith("#")
              // A line like 'name =x' yields the key 'name ' and is rejected here.
              val hasWhitespace = key.any { it.isWhitespace() }
              when {
                isComment || isEmptyLine -> true
                keyIsNotSet -> throw CliParserBase.IllegalOptionException("Failed to read label file '${path.fileName}': key cannot be empty for the value = '$value'")
                hasWhitespace -> throw CliParserBase.IllegalOptionException("Failed to read label file '${path.fileName}': key '${key.trimEnd()}' contains whitespaces")
                else -> false
              }
            }
            .toMap()
        }
      }
      catch (e: java.io.IOException) {
        throw CliParserBase.IllegalOptionException("Failed to read label file at '$path'")
      }
    }

    private fun toPair(elements: List<String>): Pair<String, String> {
      // The value keeps everything after the first '=', so 'a=b=c' gives key 'a' and value 'b=c'.
      return (elements.getOrElse(0) { "" } to elements.getOrElse(1) { "" })
    }
  }
