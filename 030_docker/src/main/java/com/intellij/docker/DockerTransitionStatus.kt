/*
 * Lists the in-progress Docker states, each giving DockerStatus an animated icon and a localized
 * label.
 */
package com.intellij.docker

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.AnimatedIcon
import org.jetbrains.annotations.Nls
import java.util.function.Supplier
import javax.swing.Icon

/**
 * The label is a Supplier, so its bundle text is fetched when it is called rather than when the
 * constants are built.
 */
enum class DockerTransitionStatus(override val icon: Icon,
                                  override val text: Supplier<@Nls @NlsContexts.Label String>
                                  ) : DockerStatus {
  /**
   * All three states share one animated icon, so only their labels tell them apart.
   */
  STOPPING(AnimatedIcon.Default.INSTANCE, DockerBundle.messagePointer("DockerDeploymentStatus.stopping")),
  STARTING(AnimatedIcon.Default.INSTANCE, DockerBundle.messagePointer("DockerDeploymentStatus.starting")),
  DELETING(AnimatedIcon.Default.INSTANCE, DockerBundle.messagePointer("DockerDeploymentStatus.deleting"))
}
