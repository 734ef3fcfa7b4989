package com.intellij.docker

import org.jetbrains.annotations.Nls
import java.util.function.Supplier
import javax.swing.Icon

/**
 * A status shown for a Docker node: its icon and its text, looked up when read.
 */
interface DockerStatus {
  val icon: Icon
  val text: Supplier<@Nls String>

  /** What the view shows beside the node; none by default. */
  val description: Supplier<@Nls String>? get() = null
}

/**
 * True for any DockerTransitionStatus value: STOPPING, STARTING or DELETING.
 */
val DockerStatus.isTransition get() = this is DockerTransitionStatus
