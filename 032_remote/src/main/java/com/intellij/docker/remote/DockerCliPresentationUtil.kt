/*
 * Builds the `docker run` option strings shown for container settings. Each kind of setting
 * becomes option text, and the settings' version decides whether links and extra hosts or the raw
 * runCliOptions text are included. The list is then re-split and grouped by option, falling back
 * to the unsplit list if parsing fails.
 */
@file:JvmName("DockerCliPresentationUtil")

package com.intellij.docker.remote

import com.intellij.docker.agent.cli.model.CliParserBase
import com.intellij.docker.agent.settings.DockerLink
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.cli.DockerRunCliSplitter
import com.intellij.docker.remote.settings.DockerExtraHost
import com.intellij.util.execution.ParametersListUtil
import org.apache.commons.cli.ParseException

private const val PUBLISH_ALL_PORTS_OPTION: String = "-P"
private const val PUBLISH_PORT_OPTION: String = "-p"
private const val VOLUME_OPTION: String = "-v"
private const val ENV_OPTION: String = "--env"
private const val ADD_HOST_OPTION: String = "--add-host"
private const val LINK_OPTION: String = "--link"

/**
 * Form a list of command-line options which are used for `docker run` command.
 */
fun DockerContainerSettings.toCliPresentationOptions(): List<String> {
  val options = mutableListOf<String>()
  // -P takes precedence, so individual port bindings are dropped whenever publish-all is set.
  if (isPublishAllPorts) {
    options.add(PUBLISH_ALL_PORTS_OPTION)
  }
  else if (portBindings.isNotEmpty()) {
    // All bindings share one list entry, such as "-p X -p Y" for two bindings.
    val portBindings = portBindings.joinToString(" ") { it.toCliPresentation() }
    options.add(portBindings)
  }
  if (version < 2) {
    options.addAll(links.map { it.toCliPresentation() })
    options.addAll(extraHosts.map { it.toCliPresentation() })
  }
  options.addAll(volumeBindings.map { it.toCliPresentation() })
  options.addAll(envVars.map {
    // Escaping keeps a value with spaces or quotes as one argument when the joined line is
    // re-split.
    val escapedEnvVariable = ParametersListUtil.escape("${it.name}=${it.value}")
    "$ENV_OPTION $escapedEnvVariable"
  })
  if (version >= 2) {
    runCliOptions?.let { options.add(it) }
  }
  return tryReformatDockerRunCliOptions(options)
}

private fun tryReformatDockerRunCliOptions(options: MutableList<String>): List<String> {
  // Entries are joined with spaces so the splitter parses them as one command line; on a parse or
  // illegal-option error the original entries are returned unchanged.
  val optionsLine = options.joinToString(" ")
  return try {
    val optionsByGroups = DockerRunCliSplitter().trySplitCliOptions(optionsLine).groupByOptions()
    optionsByGroups
  } catch (e: ParseException) {
    options
  } catch (e: CliParserBase.IllegalOptionException) {
    options
  }
}

private fun DockerPortBindingImpl.toCliPresentation(): String {
  return "$PUBLISH_PORT_OPTION ${toCommandLineString()}"
}

private fun DockerVolumeBindingImpl.toCliPresentation(): String {
  return "$VOLUME_OPTION ${toCommandLineString()}"
}

fun DockerExtraHost.toCliPresentation(): String {
  return "$ADD_HOST_OPTION=$hostname:$ip"
}

fun DockerLink.toCliPresentation(): String {
  return "$LINK_OPTION $name:$alias"
}
