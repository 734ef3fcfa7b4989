/*
 * Statuses for Docker nodes that are mid-change: stopping, starting and deleting. Each pairs the
 * shared animated icon with a bundle message pointer, and DockerStatus.isTransition is true for
 * exactly these values.
 */
package com.intellij.docker

import com.intellij.docker.i18n.DockerBundle
import com.intellij.ui.AnimatedIcon
import java.util.function.Supplier
import javax.swing.Icon

enum class DockerTransitionStatus(override val icon: Icon, override val text: Supplier<String>) : DockerStatus {

  STOPPING(
    AnimatedIcon.Default.INSTANCE,
    DockerBundle.messagePointer("DockerDeploymentStatus.stopping")
  ),

  STARTING(
    AnimatedIcon.Default.INSTANCE,
    DockerBundle.messagePointer("DockerDeploymentStatus.starting")
  ),

  DELETING(
    AnimatedIcon.Default.INSTANCE,
    DockerBundle.messagePointer("DockerDeploymentStatus.deleting")
  )

}
