package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.HostConfig
import org.apache.commons.cli.Option

/**
 * Parses `docker run` options into a create-container command: the base's option handlers, then --env-file,
 * --label-file and -v.
 */
class DockerRunCliParser : DockerRunCliParserBase<CreateContainerCmd>() {
  override fun createHandlers(): List<CliParserBase.ListHandler<CreateContainerCmd>> =
    super.createHandlers() + listOf(envFile(Option.builder().longOpt("env-file").hasArg().build()),
                                    labelFile(Option.builder().longOpt("label-file").hasArg().build()),
                                    DockerRunCliParserVolume1(Option.builder("v").longOpt("volume").hasArg().build()))

  companion object {
    /**
     * A line "NAME" without "=" takes NAME's value from the environment, as docker does; a name the environment
     * lacks stays as it is.
     */
    fun resolveEnvFileLine(line: String): String =
      if (line.contains("=")) line else System.getenv(line)?.let { "$line=$it" } ?: line

    fun appendToCmdEnvironment(cmd: CreateContainerCmd, envVars: Array<String>) {
      cmd.withEnv(cmd.env.orEmpty().toList() + envVars)
    }

    fun findOrCreateHostConfig(cmd: CreateContainerCmd): HostConfig =
      cmd.hostConfig ?: HostConfig.newHostConfig().also { cmd.withHostConfig(it) }
  }
}
