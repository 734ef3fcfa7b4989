/*
 * Splits the values of one volume option into anonymous volumes, set on the create command, and
 * colon-separated binds, set on its host config.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.Volume
import com.intellij.docker.agent.fix.FixedBindParser
import org.apache.commons.cli.Option

class DockerRunCliParserVolume1(option: Option) : CliParserBase.ListHandler<CreateContainerCmd>(option) {

  override fun handleValueList(values: Array<out String>) {
    val volumes = mutableListOf<com.github.dockerjava.api.model.Volume>()
    val binds = mutableListOf<Bind>()

    for (value in values) {
      // Any colon marks a bind, so "/data" becomes a volume and "/host:/data" goes to the bind
      // parser.
      if (!value.contains(":")) {
        volumes.add(Volume(value))
      }
      else {
        val bind = FixedBindParser.parse(value)
        binds.add(bind)
      }
    }

    // Each setter runs only for a non-empty list.
    if (volumes.isNotEmpty()) {
      cmd.withVolumes(volumes)
    }

    if (binds.isNotEmpty()) {
      DockerRunCliParser.findOrCreateHostConfig(cmd).withBinds(binds)
    }
  }

}
