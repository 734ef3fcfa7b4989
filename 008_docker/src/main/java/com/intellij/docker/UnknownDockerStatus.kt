package com.intellij.docker

import icons.DockerIcons
import java.util.function.Supplier
import javax.swing.Icon

/** The status of a node whose status is not known yet (or no longer). */
object UnknownDockerStatus : DockerStatus {
  override val icon: Icon get() = DockerIcons.Docker
  override val text: Supplier<String> = Supplier { "Unknown" }
}
